/*
 * Inflates a status screen, reads a name from the fragment arguments and passes it to a
 * UrlResolveTask, whose callback writes progress, result or failure text into two text views. A
 * successful result also keeps the screen on. The task is created in onCreateView and cancelled in
 * onDestroyView, which the fragment lifecycle calls afterwards, so the field is set before it is
 * used.
 */
package com.galdarix.soundpop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the status and result of a UrlResolveTask
 *
 */
public class ProgressFragment extends Fragment {

    /**
     * A new task is created each time the view is inflated.
     */
    private UrlResolveTask mTask;

    @Override
    public void onDestroyView() {
        // The task is stopped here, when the views its callback writes to go away.
        mTask.cancel(true);
        // getActivity returns null once the fragment is detached.
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.continueregardingbookings, container, false);
        // The argument key is itself a localized string, so the caller must store the name under
        // the same key.
        String name = getArguments().getString(StringResources.getLocalizedString(AppUtils.getAppContext(), R.string.WhatsBelgiumSemifinalHosting));
        final TextView tViewStatus = mView.findViewById(R.id.nortonsentfestivaltend);
        final TextView tViewArtist = mView.findViewById(R.id.veryukrainesreasonsqualifiedvoting);

        mTask = new UrlResolveTask(new UrlResolveTask.Callback() {
            @Override
            public void onStart() {
                tViewStatus.setText(StringResources.getLocalizedString(getContext(), R.string.TrainedPersonnelAdditionHotelGoing));
            }

            @Override
            public void onResult(String query, String response) {
                try {
                    tViewStatus.setText(response);
                    tViewArtist.setText(query);
                    // Keep-screen-on is set only after a successful result and is cleared in
                    // onDestroyView.
                    if (getActivity() != null) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                try {
                    tViewStatus.setText(StringResources.getLocalizedString(getContext(), R.string.NominatesTheHas));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mTask.execute(name);

        // These padding values are raw pixels, not dp.
        mView.setPadding(10, 10, 10, 20);
        return mView;
    }

}
