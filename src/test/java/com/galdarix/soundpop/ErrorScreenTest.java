/*
 * Builds ErrorActivity directly from an intent carrying an "error" extra. It checks that the
 * AlertDialog the activity shows uses that text as its message, and that pressing the dialog's
 * positive button, followed by a main-looper pump, leaves the activity finishing.
 */
package com.galdarix.soundpop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    @Test
    public void theErrorScreenShowsItsErrorAndClosesWithItsButton() throws Exception {
        // the intent of a failed download's notification (DownloadWorker.showErrorNotification)
        Intent intent = new Intent(Phone.app(), ErrorActivity.class).putExtra("error", "Connection reset");
        // setup() takes the activity through create, start and resume, so its dialog is already
        // showing when getLatestDialog reads it.
        Activity screen = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection reset", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pump();
        assertTrue(screen.isFinishing());
    }
}
