package ru.obvonex.fwupdater25;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.obvonex.fwupdater25.ui.MainActivity;

/**
 * Starts the app under Robolectric as the launcher would, grants the storage permission it asks
 * for, waits for the device info, prints what the main screen and its dialog show and writes a
 * PNG of the screen. The driver's settings point at the register stand-in (127.0.0.1:5555 unless
 * -Dsettings='{"IPPort":"..."}' is given). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String settings = System.getProperty("settings", "");
        if (!settings.isEmpty()) {
            Register.app().saveSettings(settings);
        }
        Intent launcher = Register.app().getPackageManager().getLaunchIntentForPackage(Register.app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(Register.app()).grantPermissions(storage);
        activity.onRequestPermissionsResult(3, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        TextView firmware = activity.findViewById(R.id.text_firmware);
        Register.await("the device info or an error", () -> firmware.length() > 0
                || Register.dialogTexts().contains("Понятно"));

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Main screen ==\n" + Register.texts(screen));
        String dialog = Register.dialogTexts();
        if (!dialog.isEmpty()) {
            System.out.println("== Dialog ==\n" + dialog);
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
