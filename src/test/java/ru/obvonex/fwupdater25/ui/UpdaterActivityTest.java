/*
 * Checks that UpdaterActivity's update keeps running, and keeps its result, across screen
 * recreations. The update starts with a typed licence code taken from the intent. The FAB must not
 * close the screen while the update runs, and must close it once the update has finished.
 */
package ru.obvonex.fwupdater25.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvonex.fwupdater25.Register.await;
import static ru.obvonex.fwupdater25.ui.UpdateTest.progressText;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import register.RegisterStandIn;
import ru.obvonex.fwupdater25.R;
import ru.obvonex.fwupdater25.Register;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {

    static ActivityController<UpdaterActivity> startUpdate() {
        Intent intent = new Intent(Register.app(), UpdaterActivity.class)
                .putExtra("EXTRA_CUSTOM_LICENSE_TEXT", "1234567890123456");
        return Robolectric.buildActivity(UpdaterActivity.class, intent).setup();
    }

    @Test
    public void updateGoesOnWhileTheScreenTurns() throws Exception {
        RegisterStandIn register = Register.start(false);
        ActivityController<UpdaterActivity> controller = startUpdate();
        // Waiting for the table read puts the recreations below in the middle of the update.
        await("the table read", () -> progressText(controller.get()).startsWith("Чтение таблицы"));
        for (int turn = 0; turn < 10; turn++) {
            controller.recreate();
            // Pressing the FAB mid-update is ignored, so the screen stays open.
            controller.get().findViewById(R.id.fab_update_progress).performClick();
            assertFalse(controller.get().isFinishing());
            // The pause and the idle let the background update move on between turns.
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
        UpdaterActivity recreated = controller.get();
        await("the update", () -> progressText(recreated).matches("Ошибка.*|Обновление завершено"));
        assertEquals("Обновление завершено", progressText(recreated));
        try (InputStream firmware = recreated.getResources().openRawResource(R.raw.firmware)) {
            assertArrayEquals(firmware.readAllBytes(), register.firmware());
        }

        // After completion, a recreated screen shows the finished state, and the FAB now closes
        // it.
        controller.recreate();
        UpdaterActivity afterwards = controller.get();
        assertEquals("Обновление завершено", progressText(afterwards));
        afterwards.findViewById(R.id.fab_update_progress).performClick();
        assertTrue(afterwards.isFinishing());
    }

    @Test
    public void failedUpdateStaysFailedWhenTheScreenTurns() throws Exception {
        // The shift is open, so the update fails at the shift check.
        Register.start(true);
        ActivityController<UpdaterActivity> controller = startUpdate();
        await("the shift check", () -> progressText(controller.get()).startsWith("Ошибка"));
        // The recreated screen keeps the same error text.
        controller.recreate();
        assertEquals("Ошибка: Смена открыта. Закройте смену для продолжения работы.", progressText(controller.get()));
    }
}
