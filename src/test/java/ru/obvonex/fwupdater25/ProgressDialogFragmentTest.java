/*
 * Checks that ProgressDialogFragment rebuilds its ProgressDialog with the title and message from
 * its arguments after the activity is recreated.
 */
package ru.obvonex.fwupdater25;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {

    @Test
    public void recreatedDialogKeepsTitleAndMessage() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Bundle params = new Bundle();
        params.putString("title", "Обновление");
        params.putString("message", "Подождите...");
        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance();
        fragment.setArguments(params);
        // Shown through the fragment manager, so recreation restores the fragment under the same
        // tag.
        fragment.show(controller.get().getSupportFragmentManager(), "TAG_PROGRESS_FRAGMENT");
        // Idling the main looper lets the pending show transaction run.
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored fragment is found by its tag. Its dialog is built anew, so the title and
        // message must come from the saved arguments.
        ProgressDialog dialog = (ProgressDialog) ((ProgressDialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("TAG_PROGRESS_FRAGMENT")).getDialog();
        assertEquals("Обновление", shadowOf(dialog).getTitle());
        assertEquals("Подождите...", shadowOf(dialog).getMessage());
    }
}
