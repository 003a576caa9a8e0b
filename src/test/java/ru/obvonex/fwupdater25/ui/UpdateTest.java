/*
 * Runs whole updates from MainActivity and UpdaterActivity against the register on a loopback
 * port. It checks what reaches the register: the firmware, the licence key in table 10, row 10,
 * field 1, and the rest of the tables. It also covers the stops that come before any firmware is
 * written: an open shift, a key that is not a number, and a key write that the register refuses.
 */
package ru.obvonex.fwupdater25.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.fwupdater25.Register.await;
import static ru.obvonex.fwupdater25.Register.dialogTexts;
import static ru.obvonex.fwupdater25.ui.MainActivityTest.startMain;
import static ru.obvonex.fwupdater25.ui.MainActivityTest.text;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import register.RegisterStandIn;
import ru.obvonex.fwupdater25.R;
import ru.obvonex.fwupdater25.Register;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    static String progressText(Activity updater) {
        return ((TextView) updater.findViewById(R.id.progress_text)).getText().toString();
    }

    /** The update screen the intent starts, once the update has ended. */
    static UpdaterActivity runUpdate(Intent intent) {
        UpdaterActivity updater = Robolectric.buildActivity(UpdaterActivity.class, intent).setup().get();
        // An update has ended once the progress text shows either an error or the completion
        // message.
        await("the update", () -> progressText(updater).matches("Ошибка.*|Обновление завершено"));
        return updater;
    }

    @Test
    public void updateWithTypedCodeWritesFirmwareTablesAndKey() throws Exception {
        RegisterStandIn register = Register.start(false);
        // Table values read before the update, for comparison with those after it.
        Map<String, byte[]> tables = register.tables();
        MainActivity main = startMain();
        await("device info", () -> !text(main, R.id.text_firmware).isEmpty());

        main.findViewById(R.id.btn_update).performClick();
        await("licence search", () -> dialogTexts().contains("Ошибка проверки лицензии"));
        // The register has no key yet, so the update is held until a licence is given.
        assertTrue(dialogTexts().contains("Ключ защиты не установлен."));
        Register.tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        Register.chooseLicenseSource(1);
        Register.typeCode("1234567890123456");

        // MainActivity starts the update screen for a result, and the test runs that intent by
        // hand.
        Intent update = shadowOf(main).getNextStartedActivityForResult().intent;
        UpdaterActivity updater = runUpdate(update);
        assertEquals("Обновление завершено", progressText(updater));

        try (InputStream firmware = main.getResources().openRawResource(R.raw.firmware)) {
            // The register received the same bytes as the firmware bundled as a raw resource.
            assertArrayEquals(firmware.readAllBytes(), register.firmware());
        }
        byte[] key = register.tables().get("10/10/1");
        // The 16 digits are packed two to a byte, each byte reading as its digit pair in hex: "12"
        // becomes 0x12 and "90" becomes (byte) 0x90.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12, 0x34, 0x56}, key);
        // Every field other than the key must keep the value it had before the update.
        tables.forEach((field, value) -> {
            if (!field.equals("10/10/1")) {
                assertArrayEquals(field, value, register.tables().get(field));
            }
        });

        // Once the update has finished, the FAB closes the update screen.
        updater.findViewById(R.id.fab_update_progress).performClick();
        assertTrue(updater.isFinishing());
        ((TextView) main.findViewById(R.id.text_firmware)).setText("");
        shadowOf(main).receiveResult(update, Activity.RESULT_OK, null);
        await("device info read again", () -> !text(main, R.id.text_firmware).isEmpty());
    }

    @Test
    public void openShiftStopsTheUpdateStartedAtLaunch() throws Exception {
        Register.start(true);
        // The run-update extra starts the update right at launch, and the open shift stops it.
        Intent launch = new Intent(Register.app(), MainActivity.class).putExtra("run-update", true);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        await("shift check", () -> dialogTexts().contains("Смена открыта. Закройте смену для продолжения работы."));
    }

    @Test
    public void keyThatIsNotANumberStopsBeforeTheFirmware() throws Exception {
        RegisterStandIn register = Register.start(false);
        // The last character is a dot, so the key is not a number.
        UpdaterActivity updater = runUpdate(new Intent(Register.app(), UpdaterActivity.class)
                .putExtra("EXTRA_CUSTOM_LICENSE_TEXT", "123456789012345."));
        assertTrue(progressText(updater).startsWith("Ошибка"));
        // The register holds no firmware, which shows the update stopped before any block was
        // written.
        assertEquals(0, register.firmware().length);
    }

    @Test
    public void refusedKeyFailsTheUpdate() throws Exception {
        RegisterStandIn register = new RegisterStandIn("00000000000025", false) {
            @Override
            public byte[] handle(byte[] command) {
                // table 10, row 10, field 1, where the key goes, is refused as an unknown command
                if (Arrays.equals(Arrays.copyOf(command, 6), new byte[]{(byte) 0xEC, 0x06, 10, 0, 10, 1})) {
                    return super.handle(new byte[]{(byte) 0xEC, 0x7F});
                }
                return super.handle(command);
            }
        };
        Register.connectTo(register.listen(0));
        UpdaterActivity updater = runUpdate(new Intent(Register.app(), UpdaterActivity.class)
                .putExtra("EXTRA_CUSTOM_LICENSE_TEXT", "1234567890123456"));
        // The refused key write ends the whole update with this error.
        assertEquals("Ошибка: Команда обновления не выполнена", progressText(updater));
    }
}
