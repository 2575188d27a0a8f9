/*
 * Shows a feedback form as a dialog fragment and fills every label, hint and button text through
 * StringResources. The body, subject and a category are sent through PostRequestTask, with the
 * fragment itself as the ResultListener. onTaskResult dismisses postDialog, so showProgressDialog
 * must have run before it. A response matching the expected string shows a success alert, and any
 * other string shows a failure alert. In both cases the form closes.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class FeedbackDialog extends DialogFragment implements ResultListener {

    private AlertDialog postDialog;
    /**
     * Captured in onCreateView from getActivity and used by the click handler and both listener
     * callbacks, which all run later. It is null until the view has been created.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored in the field because the click listener and the task callbacks run after this
        // method has returned.
        context=getActivity();
        View view = inflater.inflate(R.layout.fizzaccompaniedallegedcurrent, container, false);

        TextView titleView =  view.findViewById(R.id.wishesconductedturkeypoliticalcorruption);
        titleView.setText(StringResources.getLocalizedString(context, R.string.RestrictionBulgariaAcknowledgeTelephone));
        TextView messageView =  view.findViewById(R.id.officerspersonnelinterestingly);
        messageView.setText(StringResources.getLocalizedString(context, R.string.CareersViewingMusicalKiev));
        TextView nameHeader =  view.findViewById(R.id.technologyconsistentincurredusuallyvicinity);
        nameHeader.setText(StringResources.getLocalizedString(context, R.string.PressChannelCostumesRegardingDelayed));
        RadioButton privacyCheckbox =  view.findViewById(R.id.whoseeuropeennecopyoutside);
        privacyCheckbox.setText(StringResources.getLocalizedString(context, R.string.StageFreshConceivedInternationallyPress));
        final RadioButton bugCheckbox =  view.findViewById(R.id.listagainstseveralwin);
        bugCheckbox.setText(StringResources.getLocalizedString(context, R.string.OccurItalianWannaFifteenArea));
        final Button cancelButton =  view.findViewById(R.id.utcelicitedjohnnyhoc);
        cancelButton.setSingleLine();
        cancelButton.setText(StringResources.getLocalizedString(context, R.string.RevealedCityzenIndividualsMerits));
        final Button postButton =  view.findViewById(R.id.preselectiononebothperceptionrehearsalsstores);
        postButton.setSingleLine();
        postButton.setText(StringResources.getLocalizedString(context, R.string.SwedensHuljicCited));
        final EditText subjectEditText =  view.findViewById(R.id.georgecoordinateencouragedjointnames);
        subjectEditText.setHint(StringResources.getLocalizedString(context, R.string.TownContestantsFlagThan));
        subjectEditText.requestFocus();
        final EditText bodyEditText =  view.findViewById(R.id.hopedprestigewestern);
        bodyEditText.setHint(StringResources.getLocalizedString(context, R.string.EnglishNeedOppositionExcept));
        // The no-title feature is requested here, before the returned view is set as the dialog's
        // content; window features cannot be requested after content is set.
        if(getDialog().getWindow() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields are trimmed, but only the body is length-checked; an empty subject
                // is still sent.
                String subject = subjectEditText.getText().toString().trim();
                String body = bodyEditText.getText().toString().trim();


                // Bodies of two characters or fewer after trimming are refused with a snackbar.
                // For example, " ok " trims to "ok" (length 2) and is rejected, while "bad" is
                // posted.
                if (body.length()<=2) {
                    AppUtils.showSnackbar(getView(), StringResources.getLocalizedString(context, R.string.ScoreboardinHowVenueSpain), 0,null,null);
                } else {
                    // Arguments go in the order category, body, subject. The category is "2" when
                    // the bug option is checked and "1" otherwise, so the privacy option and no
                    // choice both send "1".
                    new PostRequestTask(context, FeedbackDialog.this).execute(bugCheckbox.isChecked() ? "2" : "1", body, subject);
                }
            }
        });



        return view;
    }

    @Override
    public void showProgressDialog() {

        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(StringResources.getLocalizedString(context, R.string.SummaryElaborateToandMeyerlandrutCliff));
        // Not cancelable and given no buttons, so the progress dialog stays up until onTaskResult
        // dismisses it.
        builder.setCancelable(false);
        postDialog = builder.create();
        postDialog.show();

    }

    @Override
    public void onTaskResult(Object result) {
        // Results that are not Strings are ignored entirely: the progress dialog and the form both
        // stay open.
        if (result instanceof String) {

            String response = (String) result;
            // Both sides are trimmed and compared ignoring case, so surrounding whitespace or
            // letter case in the response does not matter.
            if (response.trim().equalsIgnoreCase(StringResources.getLocalizedString(context, R.string.MaltaMindsInsteadAndFlowers).trim())) {
                postDialog.dismiss();

                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setTitle(StringResources.getLocalizedString(context, R.string.ParticipantReadyAppliedHours));
                builder.setMessage(StringResources.getLocalizedString(context, R.string.SangAlwaysTwentyfifth));
                builder.setPositiveButton(StringResources.getLocalizedString(context, R.string.TenCountingTranslatedEuropean),null);
                AlertDialog feedbackAlertDialog = builder.create();
                feedbackAlertDialog.show();
            } else {
                postDialog.dismiss();

                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setTitle(StringResources.getLocalizedString(context, R.string.StandardDutchExisting));
                builder.setMessage(StringResources.getLocalizedString(context, R.string.PackagesAlexanderMidsPerfected));
                builder.setPositiveButton(StringResources.getLocalizedString(context, R.string.TenCountingTranslatedEuropean),null);
                AlertDialog feedbackAlertDialog = builder.create();
                feedbackAlertDialog.show();
            }
            // Closes the form after the result alert is shown; the alert was built on the activity
            // context, so it stays visible.
            dismiss();

        }
    }

}
