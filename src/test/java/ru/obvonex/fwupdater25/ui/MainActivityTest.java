/*
 * Checks MainActivity from launch onward. It covers the device info read from the register, that
 * the progress and error dialogs do not outlive a recreated screen or a back press, that refusing
 * storage finishes the screen, and that collapsing the app bar hides the buttons. Each test first
 * points the driver settings at a loopback port, then starts the screen and runs the main looper
 * until the firmware field fills or a dialog shows.
 */
package ru.obvonex.fwupdater25.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.fwupdater25.Register.app;
import static ru.obvonex.fwupdater25.Register.await;
import static ru.obvonex.fwupdater25.Register.dialogTexts;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import register.RegisterStandIn;

import ru.obvonex.fwupdater25.R;
import ru.obvonex.fwupdater25.Register;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> launch() {
        // Both permissions are granted up front, so the screen goes straight to reading the device
        // instead of asking for them.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher intent starts the screen as a plain app launch, without the run-update
        // extra.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    public static MainActivity startMain() {
        return launch().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsDeviceInfo() throws Exception {
        Register.start(false);
        MainActivity activity = startMain();
        await("device info", () -> !text(activity, R.id.text_firmware).isEmpty());
        assertEquals("Версия прошивки: 5.7.0-7201", text(activity, R.id.text_firmware));
        assertEquals("Лицензия 10: не установлен", text(activity, R.id.text_license_10));
        // Only the prefix is checked, because a free port is picked on each run.
        assertTrue(text(activity, R.id.text_settings).startsWith("Канал связи - TCP/IP\nIP - 127.0.0.1:"));
    }

    @Test
    public void screenTurnedDuringSlowReadEndsWithInfoAndNoDialog() throws Exception {
        // Each answer is held back 500 ms, so the connection dialog is still up when the screen is
        // recreated.
        RegisterStandIn slow = new RegisterStandIn("00000000000025", false) {
            @Override
            public byte[] handle(byte[] command) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.handle(command);
            }
        };
        Register.connectTo(slow.listen(0));
        ActivityController<MainActivity> controller = launch();
        await("the progress dialog", () -> dialogTexts().contains("Подождите. Идет подключение к ККТ..."));
        // Recreating mid-read: the new screen must still get the info and must not leave the old
        // dialog showing.
        controller.recreate();
        MainActivity recreated = controller.get();
        await("device info", () -> !text(recreated, R.id.text_firmware).isEmpty());
        // One more idle lets any dismiss posted along with the result run before the dialogs are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void connectionErrorClosedWithBackLeavesNoDialog() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket gives a loopback port where nothing listens, so
        // the connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Register.connectTo(closedPort);
        startMain();
        await("connection error", () -> dialogTexts().contains("Ошибка подключения к ККТ"));
        // Back cancels the error dialog, and no other dialog may stay behind.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void refusingStorageClosesTheScreen() throws Exception {
        Register.start(false);
        // Built without granted permissions, so the screen asks for them with request code 3.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // The device info is still read while the screen is finishing.
        await("device info", () -> !text(activity, R.id.text_firmware).isEmpty());
    }

    @Test
    public void collapsedAppBarHidesTheButtons() throws Exception {
        Register.start(false);
        MainActivity activity = startMain();
        await("device info", () -> !text(activity, R.id.text_firmware).isEmpty());
        AppBarLayout appBar = (AppBarLayout) activity.findViewById(R.id.toolbar).getParent();
        View buttons = (View) activity.findViewById(R.id.btn_update).getParent();

        // Collapsing without animation takes effect once the looper idles.
        appBar.setExpanded(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, buttons.getVisibility());

        appBar.setExpanded(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }
}
