/*
 * Checks the settings screen end to end: a failing serial connection, edits to the channel,
 * address and port that survive recreation, their hand-back to the main screen, a working
 * connection to a RegisterStandIn listening on TCP, and the edited values read again by a newly
 * created application. The static helpers here are shared with BluetoothSettingsActivityTest.
 */
package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.fwupdater25.Register.app;
import static ru.obvonex.fwupdater25.Register.await;
import static ru.obvonex.fwupdater25.Register.dialogTexts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import register.RegisterStandIn;
import ru.obvonex.drivers10.fptr.R;
import ru.obvonex.fwupdater25.CustomApplication;
import ru.obvonex.fwupdater25.Register;
import ru.obvonex.fwupdater25.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The settings screen the main menu opens, with its rows laid out. */
    static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        // The menu item starts the settings screen for a result; its intent is taken from the
        // shadow and used to build the screen.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Idling the main looper lets the list lay out its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    static View row(ActivityController<SettingsActivity> settings, int position) {
        return row((ListView) settings.get().findViewById(R.id.list), position);
    }

    /** The row at the position, scrolled into view. */
    static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // The row is scrolled into view first, because a ListView has child views only for visible
        // rows.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Child views are indexed from the first visible row, not from the top of the list.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void type(View row, String text) {
        EditText edit = row.findViewById(R.id.edit);
        // Focus first, then the text, then Done, in the order a user would type it.
        edit.requestFocus();
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Back from the settings screen, its result handed to the main screen. */
    static void back(ActivityController<SettingsActivity> settings, MainActivity main) {
        settings.get().onBackPressed();
        // onBackPressed must have set RESULT_OK before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        // The result is delivered under the intent the main screen started, because Robolectric
        // does not deliver it by itself.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
    }

    @Test
    public void changedConnectionIsShownUsedAndKept() throws Exception {
        // listen(0) lets the system choose a free port and returns it.
        int port = new RegisterStandIn("00000000000025", false).listen(0);
        File missing = new File(folder.getRoot(), "no-such-tty");
        // Serial channel "0" with a device file that does not exist, so the first connection
        // fails.
        app().saveSettings("{\"Port\":\"0\",\"ComFile\":\"" + missing + "\"}");
        MainActivity main = ru.obvonex.fwupdater25.ui.MainActivityTest.startMain();
        await("connection error", () -> dialogTexts().contains("Ошибка подключения к ККТ"));
        // The error dialog names the missing file, and the attempt must not create that file.
        assertTrue(dialogTexts(), dialogTexts().contains(missing.getPath()));
        assertFalse(missing.exists());
        Register.tapAlertButton(DialogInterface.BUTTON_POSITIVE);

        ActivityController<SettingsActivity> settings = openSettings(main);
        ((Spinner) row(settings, 1).findViewById(R.id.spinner)).setSelection(1);
        // Rows 4 and 5 are IPAddress and IPPort; item 1 of row 1's spinner is TCP/IP, key "2".
        type(row(settings, 4), "127.0.0.1");
        type(row(settings, 5), String.valueOf(port));
        // Recreation checks that the unsaved edits survive through onSaveInstanceState.
        settings.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TCP/IP", ((TextView) ((Spinner) row(settings, 1).findViewById(R.id.spinner)).getSelectedView()).getText());
        back(settings, main);

        TextView connection = main.findViewById(R.id.text_settings);
        assertEquals("Канал связи - TCP/IP\nIP - 127.0.0.1:" + port, connection.getText().toString());
        TextView firmware = main.findViewById(R.id.text_firmware);
        // The firmware line filling shows that the driver connected with the new settings.
        await("device info", () -> firmware.length() > 0);

        // A second application on the same base context reloads what was saved, as after an app
        // restart.
        CustomApplication restarted = new CustomApplication() {
            {
                attachBaseContext(app());
            }
        };
        restarted.onCreate();
        // These values come back from storage, not from the screen.
        assertEquals("2", restarted.getDriver().getSingleSetting("Port"));
        assertEquals(String.valueOf(port), restarted.getDriver().getSingleSetting("IPPort"));
    }
}
