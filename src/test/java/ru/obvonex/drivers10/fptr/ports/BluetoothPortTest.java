/*
 * Checks that with Port "3" and a MAC address the main screen reads the firmware version over
 * Bluetooth. Robolectric's Bluetooth shadows supply an enabled adapter and a bonded device, and a
 * RegisterStandIn on a second thread answers on the socket's streams.
 */
package ru.obvonex.drivers10.fptr.ports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.fwupdater25.Register.app;
import static ru.obvonex.fwupdater25.Register.await;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import register.RegisterStandIn;
import ru.obvonex.drivers10.fptr.R;
import ru.obvonex.fwupdater25.ui.MainActivity;
import ru.obvonex.fwupdater25.ui.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPortTest {

    @Test
    public void deviceInfoIsReadOverBluetooth() throws Exception {
        // Both Bluetooth permissions are granted before any adapter call.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // the socket the port will open, with the register behind it
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // serve blocks for as long as the socket lives, so it runs on its own thread while the
        // test drives the main screen; an IOException ends that thread.
        new Thread(() -> {
            try {
                // What the port writes reaches serve through the output sink, and serve's replies
                // reach the port through the input feeder.
                new RegisterStandIn("00000000000025", false)
                        .serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            } catch (IOException ignored) {
                // the port closed the socket
            }
        }).start();
        // Port "3" is the Bluetooth entry of the settings screen's channel list; the address
        // matches the device above.
        app().saveSettings("{\"Port\":\"3\",\"MACAddress\":\"00:11:22:33:44:55\"}");

        MainActivity main = MainActivityTest.startMain();
        TextView firmware = main.findViewById(R.id.text_firmware);
        // The firmware line fills only after a successful exchange with the register.
        await("device info", () -> firmware.length() > 0);
        assertEquals("Версия прошивки: 5.7.0-7201", firmware.getText().toString());
    }
}
