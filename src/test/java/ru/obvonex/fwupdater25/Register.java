package ru.obvonex.fwupdater25;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import register.RegisterStandIn;

/** Test helpers: a register stand-in the app's driver is set to, waiting, reading screens. */
public final class Register {
    private Register() {
    }

    public static CustomApplication app() {
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }

    /** A register stand-in on a free loopback port, saved into the driver's settings. */
    public static RegisterStandIn start(boolean shiftOpen) throws Exception {
        RegisterStandIn register = new RegisterStandIn("00000000000025", shiftOpen);
        connectTo(register.listen(0));
        return register;
    }

    /** Saves TCP/IP to the loopback port into the driver's settings. */
    public static void connectTo(int port) {
        app().saveSettings("{\"Port\":\"2\",\"IPAddress\":\"127.0.0.1\",\"IPPort\":\"" + port + "\"}");
    }

    /** Runs the main looper until the condition holds, while the app's tasks run in the background. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text shown under the view, one per line. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The texts of the dialog shown last, or "" when none shows. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Taps a button of the alert shown last. */
    public static void tapAlertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the licence source: 0 the XML file, 1 the typed code. */
    public static void chooseLicenseSource(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        items.findViewHolderForAdapterPosition(index).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the licence code into the input dialog and confirms it. */
    public static void typeCode(String code) {
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText(code);
        input.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a file by name in the file chooser's dialog. */
    public static void chooseFile(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf(name));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
