/*
 * Supplies the rows of a settings list as a BaseAdapter over a fixed array of localized labels.
 * getView builds every row in code. Each row is a card holding a progress bar, then a line with a
 * label and three buttons, then a divider. Its colours and progress drawable come from AppUtils,
 * resolved for that row's position. The buttons are not clickable, so a tap lands on the card. The
 * card's tag holds the row position, and onClick passes it to
 * SettingsActivity.saveIndexAndListState.
 */
package com.galdarix.soundpop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public class OptionsAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Filled once in the constructor with 17 entries. Its length fixes getCount and therefore the
     * range of positions passed to getView and the colour lookups.
     */
    private final String[] labels;
    private final Context context;


    OptionsAdapter(Context context) {

        this.context=context;
        this.labels=new String[]{StringResources.getLocalizedString(context, R.string.SaveGroupShawLawNonparticipation),StringResources.getLocalizedString(context, R.string.CallTwoAssemblyTower),StringResources.getLocalizedString(context, R.string.CameraShowedWhereuponHits),StringResources.getLocalizedString(context, R.string.SpecificDressMeyerlandrutFourth),StringResources.getLocalizedString(context, R.string.OutstandingLogoCessationNew),StringResources.getLocalizedString(context, R.string.ForcedFranceStandProfessional),StringResources.getLocalizedString(context, R.string.ConductedSideGrand),StringResources.getLocalizedString(context, R.string.PerformanceRefusalOccasionally),StringResources.getLocalizedString(context, R.string.ProjectScreenGreen),StringResources.getLocalizedString(context, R.string.WishReferSpotlightChairman),StringResources.getLocalizedString(context, R.string.PopulationsFirsttimeDeferredCompletely),StringResources.getLocalizedString(context, R.string.SalvadorTimeestoniaAreHitsContrasting),StringResources.getLocalizedString(context, R.string.ChosenVocalsPermitted),StringResources.getLocalizedString(context, R.string.KaupersinEnglishtheCompeteManyPeriods),StringResources.getLocalizedString(context, R.string.AnnouncementIndependentAttemptLatvia),StringResources.getLocalizedString(context, R.string.HocGrahamSingIso),StringResources.getLocalizedString(context, R.string.ExperimentNowLotFlag)};
    }

    public int getCount() {
        return labels.length;
    }

    public Object getItem(int i) {
        return labels[i];
    }

    public long getItemId(int i) {
        // The id is simply the position, so positions and ids coincide.
        return i;
    }


    /**
     * A new view tree is built on every call; the recycled view argument is not read.
     */
    public View getView(int i, View view, ViewGroup viewgroup) {

        AppUtils.dpToPx(context, 10);

        final CardView slot = new CardView(context);
        slot.setRadius(10.0F);
        slot.setClickable(true);

        // Create the default linear layout for the custom view
        final LinearLayout mainLayout = new LinearLayout(context);
        // Every row is a fixed 80dp tall, while the width follows the parent.
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 80)));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(android.view.Gravity.CENTER);

        final LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(android.view.Gravity.CENTER);

        // Create a text view
        final TextView titleLabel = new TextView(context);
        titleLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleLabel.setGravity(android.view.Gravity.CENTER);
        // setWidth pins the label to 50dp in pixels despite its wrap-content layout params, so
        // long labels wrap inside that width.
        titleLabel.setWidth(AppUtils.dpToPx(context, 50));

        int buttonHeight= AppUtils.dpToPx(context, 42);

        final AppCompatButton editButton = new AppCompatButton(context);
        editButton.setHeight(buttonHeight);
        editButton.setTypeface(AppState.typeface);
        editButton.setText(StringResources.getLocalizedString(context, R.string.BackingDetailedPositionsfromYear));
        // A non-clickable button does not consume touches. Taps on it therefore fall through to
        // the clickable card and reach onClick with the card's position tag.
        editButton.setClickable(false);

        final AppCompatButton shareButton = new AppCompatButton(context);
        shareButton.setHeight(buttonHeight);
        shareButton.setTypeface(AppState.typeface);
        shareButton.setText(StringResources.getLocalizedString(context, R.string.MentionedSemifinalThanGlamHead));
        shareButton.setClickable(false);


        final AppCompatButton deleteButton = new AppCompatButton(context);
        deleteButton.setHeight(buttonHeight);
        deleteButton.setTypeface(AppState.typeface);
        deleteButton.setText(StringResources.getLocalizedString(context, R.string.DestinationGuaranteedExceptTennis));
        deleteButton.setClickable(false);

        // Create a progress bar
        final ProgressBar progressBar = new ProgressBar(context, null, 0, R.style.Widget_AppCompat_ProgressBar_Horizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 10)));
        // Determinate mode, so the fixed progress value set below is what gets drawn.
        progressBar.setIndeterminate(false);

        // Create a divider
        final View verticalDivider = new View(context);
        verticalDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 10)));


        // Assemble the row layout
        mainLayout.addView(progressBar);
        mainLayout.addView(buttonLayout);
        mainLayout.addView(verticalDivider);

        buttonLayout.addView(titleLabel);
        buttonLayout.addView(editButton);
        buttonLayout.addView(shareButton);
        buttonLayout.addView(deleteButton);

        // Add the LinearLayout to the CardView
        slot.addView(mainLayout);


        final int white = ContextCompat.getColor(context, android.R.color.white);
        final int black = ContextCompat.getColor(context, android.R.color.black);

        // These two arrays are parallel, with seven entries each. The result is read by the same
        // index: 1 (colorPrimaryDark) tints the edit and delete buttons, 3 (colorAccent) colours
        // the divider, and 4 (customAttrColorPrimaryLight) tints the share button.
        int[] attributes = new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark, android.R.attr.textColorPrimary,R.attr.colorAccent,R.attr.customAttrColorPrimaryLight,R.attr.customAttrBtnMP3QueuedColor, R.attr.customAttrBtnMP3DownloadedColor};
        int[] defaultColors = new int[]{android.R.color.white,android.R.color.white,android.R.color.white, android.R.color.white,android.R.color.white,android.R.color.white,android.R.color.white};

        // Passing the position i makes the resolved colours specific to this row, the same
        // position also used for the progress drawable.
        int[] themeColors = AppUtils.resolveColors(context, attributes, defaultColors, i);

        progressBar.setProgressDrawable(AppUtils.getProgressDrawable(context, i));
        progressBar.setMax(100);
        // A fixed 50 out of 100 shows the bar half filled, so the row's progress drawable is
        // visible at both its filled and empty parts.
        progressBar.setProgress(50);

        titleLabel.setBackgroundColor(white);
        titleLabel.setTextColor(black);
        slot.setCardBackgroundColor(white);

        verticalDivider.setBackgroundColor(themeColors[3]);

        // A single attribute with one fallback colour resource; element 0 becomes the card's
        // foreground.
        int[] foregroundColors = AppUtils.resolveColors(context, new int[]{android.R.attr.textColorPrimary}, new int[]{R.color.customColorPrimary}, i);
        slot.setForeground(AppUtils.createForeground(foregroundColors[0]));

        ViewCompat.setBackgroundTintList(editButton, ColorStateList.valueOf(themeColors[1]));
        ViewCompat.setBackgroundTintList(shareButton, ColorStateList.valueOf(themeColors[4]));
        ViewCompat.setBackgroundTintList(deleteButton, ColorStateList.valueOf(themeColors[1]));

        editButton.setTextColor(white);
        shareButton.setTextColor(black);
        deleteButton.setTextColor(white);

        // The Integer tag is the contract with onClick, which reads it back as the selected
        // position.
        slot.setTag(i);
        titleLabel.setText(labels[i]);

        // Set the OnCLickListener for the Item Row
        slot.setOnClickListener(this);
        slot.setTag(i);



        // Return the view
        return slot;
    }

    @Override
    public void onClick(View view) {
        // instanceof already rejects a null tag. Casting the context to SettingsActivity requires
        // the adapter to be built with that activity, because the card was created with the
        // adapter's context.
        if (view.getTag() != null && view.getTag() instanceof Integer) {
            ((SettingsActivity) view.getContext()).saveIndexAndListState((Integer) view.getTag());
        }
    }
}
