/*
 * Walks MainActivity's licence flows through the screens, against the register on a loopback port
 * whose serial is 25. The flows are typing a code, picking an XML licence file from external
 * storage, and handing a bad or missing licence on to the update screen. The register refuses both
 * the typed code and the file code, so the tests look for the refusal dialog and for the update's
 * error text.
 */
package ru.obvonex.fwupdater25.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.fwupdater25.Register.await;
import static ru.obvonex.fwupdater25.Register.dialogTexts;
import static ru.obvonex.fwupdater25.ui.MainActivityTest.startMain;
import static ru.obvonex.fwupdater25.ui.MainActivityTest.text;
import static ru.obvonex.fwupdater25.ui.UpdateTest.progressText;
import static ru.obvonex.fwupdater25.ui.UpdateTest.runUpdate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.obvonex.fwupdater25.R;
import ru.obvonex.fwupdater25.Register;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /** A licence list in the external storage with licence 10 for the serial number. */
    static void licenseFile(String name, String serial, String key) throws Exception {
        // The file goes into the storage root so that chooseFile can pick it by name. It holds one
        // device with a single licence, id 10.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(),
                ("<devices><device sn=\"" + serial + "\"><licenses><license id=\"10\">" + key
                        + "</license></licenses></device></devices>").getBytes(StandardCharsets.UTF_8));
    }

    static MainActivity startWithDeviceInfo() throws Exception {
        Register.start(false);
        MainActivity main = startMain();
        // An empty firmware field means the device info read has not finished yet.
        await("device info", () -> !text(main, R.id.text_firmware).isEmpty());
        return main;
    }

    @Test
    public void registerRefusesTypedAndFileLicenses() throws Exception {
        MainActivity main = startWithDeviceInfo();
        main.findViewById(R.id.btn_enter_license).performClick();
        // Index 1 is the typed code.
        Register.chooseLicenseSource(1);
        Register.typeCode("1234567890123456");
        await("the licence check", () -> dialogTexts().contains("Ошибка проверки лицензии"));
        for (String shown : new String[]{"Неверный код защиты", "Ввести вручную", "Отмена"}) {
            assertTrue(shown, dialogTexts().contains(shown));
        }
        // Dismisses the refusal before the file source is tried.
        Register.tapAlertButton(DialogInterface.BUTTON_NEGATIVE);

        // Serial "25" matches the register's "00000000000025" as a number, so the parser finds
        // this key.
        licenseFile("licenses.xml", "25", "1234567890123456");
        TextView enterLicense = main.findViewById(R.id.title_enter_license);
        ((Spanned) enterLicense.getText()).getSpans(0, enterLicense.length(), ClickableSpan.class)[0].onClick(enterLicense);
        Register.chooseLicenseSource(0);
        Register.chooseFile("licenses.xml");
        await("the licence check", () -> dialogTexts().contains("Ошибка проверки лицензии"));
        assertTrue(dialogTexts().contains("Неверный код защиты"));
    }

    @Test
    public void updateStopsOnAWrongOrMissingLicenseInTheFile() throws Exception {
        MainActivity main = startWithDeviceInfo();
        // A 15-digit key, one digit short of the typed codes used elsewhere.
        licenseFile("short.xml", "25", "123456789012345");
        main.findViewById(R.id.btn_update).performClick();
        await("licence search", () -> dialogTexts().contains("Ошибка проверки лицензии"));
        // The positive button leads on to choosing a licence source.
        Register.tapAlertButton(DialogInterface.BUTTON_POSITIVE);
        Register.chooseLicenseSource(0);
        Register.chooseFile("short.xml");
        // MainActivity hands the chosen file to the update screen through this intent, and running
        // that intent shows the key error.
        Intent update = shadowOf(main).getNextStartedActivityForResult().intent;
        UpdaterActivity updater = runUpdate(update);
        assertTrue(progressText(updater).startsWith("Ошибка: Ключ защиты не корректен."));

        // This licence is for serial 26 only, so nothing in the file belongs to this register.
        licenseFile("other.xml", "26", "1234567890123456");
        // Reusing the intent with another path shows that the file is read from this extra.
        update.putExtra("EXTRA_CUSTOM_LICENSE_FILE", new File(Environment.getExternalStorageDirectory(), "other.xml").getPath());
        UpdaterActivity other = runUpdate(update);
        assertEquals(0, progressText(other).indexOf("Ошибка: Ключ защиты не установлен."));
    }
}
