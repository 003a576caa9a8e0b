/*
 * Drives BluetoothSettingsActivity under Robolectric's Bluetooth shadows, both on its own and from
 * the settings screen's device row. The helpers of SettingsActivityTest open the settings, reach
 * rows and hand results back to the main screen, so the whole round trip from a tap to the main
 * screen's text is checked. Results pass between activities by hand through receiveResult, because
 * Robolectric does not start or finish the next activity by itself.
 */
package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.drivers10.fptr.settings.SettingsActivityTest.back;
import static ru.obvonex.drivers10.fptr.settings.SettingsActivityTest.openSettings;
import static ru.obvonex.drivers10.fptr.settings.SettingsActivityTest.row;
import static ru.obvonex.fwupdater25.Register.app;
import static ru.obvonex.fwupdater25.Register.await;
import static ru.obvonex.fwupdater25.Register.dialogTexts;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.obvonex.drivers10.fptr.R;
import ru.obvonex.fwupdater25.Register;
import ru.obvonex.fwupdater25.ui.MainActivity;
import ru.obvonex.fwupdater25.ui.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingsActivityTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void grantBluetooth() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Builds and sets up the picker with both flags as extras, the same way the settings screen
     * passes them.
     */
    static ActivityController<BluetoothSettingsActivity> open(boolean autoEnable, boolean autoDisable) {
        Intent intent = new Intent(app(), BluetoothSettingsActivity.class)
                .putExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTOENABLE, autoEnable)
                .putExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTODISABLE, autoDisable);
        return Robolectric.buildActivity(BluetoothSettingsActivity.class, intent).setup();
    }

    @Test
    public void bondedDeviceChosenFromTheDeviceRowIsTheConnection() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ККТ");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Bluetooth is chosen but no MAC address is stored, so the first connection fails with an
        // error dialog, which is dismissed before going on.
        app().saveSettings("{\"Port\":\"3\"}");
        MainActivity main = MainActivityTest.startMain();
        await("connection error", () -> dialogTexts().contains("Ошибка подключения к ККТ"));
        Register.tapAlertButton(DialogInterface.BUTTON_POSITIVE);

        ActivityController<SettingsActivity> settings = openSettings(main);
        ListView options = settings.get().findViewById(R.id.list);
        // Row 6 is the device row of the settings list.
        options.performItemClick(row(options, 6), 6, 6);
        // The intent that the settings screen started is reused, so the picker gets the same flags
        // it would get in the app.
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        ActivityController<BluetoothSettingsActivity> bluetooth =
                Robolectric.buildActivity(BluetoothSettingsActivity.class, pick).setup();
        ListView devices = bluetooth.get().findViewById(R.id.list_devices);
        // Row 1 shows the bonded device as its name, a line break and its address.
        assertEquals("ККТ\n00:11:22:33:44:55", ((TextView) row(devices, 1)).getText().toString());
        devices.performItemClick(row(devices, 1), 1, 1);
        assertTrue(bluetooth.get().isFinishing());
        // The picker's result goes to the settings screen's onActivityResult, which puts the
        // address into the device row.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(bluetooth.get()).getResultIntent());
        back(settings, main);

        TextView connection = main.findViewById(R.id.text_settings);
        // The main screen shows the channel and the chosen address.
        assertEquals("Канал связи - Bluetooth\nMAC - 00:11:22:33:44:55", connection.getText().toString());
        // the device is listed but not paired
        await("connection error", () -> dialogTexts().contains("Нет сопряжения с устройством"));
    }

    @Test
    public void refusedBluetoothClosesTheScreen() {
        shadowOf(adapter).setEnabled(false);
        // Auto-enable with the adapter off makes the picker ask the system to turn Bluetooth on.
        ActivityController<BluetoothSettingsActivity> bluetooth = open(true, false);
        Intent request = shadowOf(bluetooth.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing that request finishes the screen and shows a toast.
        shadowOf(bluetooth.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(bluetooth.get().isFinishing());
        assertEquals("Не удалось включить модуль Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedCheckboxSurvivesRotationAndBack() {
        shadowOf(adapter).setEnabled(true);
        ActivityController<BluetoothSettingsActivity> bluetooth = open(true, false);
        ListView options = bluetooth.get().findViewById(R.id.list);
        // Auto-disable starts false; both flags read true afterwards, so this tap turned
        // auto-disable on and left auto-enable as it was.
        options.performItemClick(row(options, 1), 1, 1);
        // Recreating before back checks that the tapped state outlives recreation, since the
        // launch extras still carry false for auto-disable.
        bluetooth.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        bluetooth.get().onBackPressed();
        Intent result = shadowOf(bluetooth.get()).getResultIntent();
        assertTrue(result.getBooleanExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTOENABLE, false));
        assertTrue(result.getBooleanExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTODISABLE, false));
    }
}
