package ru.obvonex.fwupdater25.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.obvonex.fwupdater25.Register.await;
import static ru.obvonex.fwupdater25.ui.UpdateTest.progressText;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.obvonex.fwupdater25.R;
import ru.obvonex.fwupdater25.Register;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {

    @Test
    public void recreatedScreenFollowsTheUpdateToItsEnd() throws Exception {
        Register.start(false);
        Intent intent = new Intent(Register.app(), UpdaterActivity.class)
                .putExtra("EXTRA_CUSTOM_LICENSE_TEXT", "1234567890123456");
        ActivityController<UpdaterActivity> controller = Robolectric.buildActivity(UpdaterActivity.class, intent).setup();
        // the device reboots for a few seconds: the screen turns meanwhile
        await("the reboot", () -> progressText(controller.get()).equals("Перезагружаемся..."));
        controller.recreate();
        UpdaterActivity recreated = controller.get();
        assertEquals("Перезагружаемся...", progressText(recreated));

        await("the update", () -> progressText(recreated).matches("Ошибка.*|Обновление завершено"));
        assertEquals("Обновление завершено", progressText(recreated));
        controller.recreate();
        UpdaterActivity afterwards = controller.get();
        assertEquals("Обновление завершено", progressText(afterwards));
        afterwards.findViewById(R.id.fab_update_progress).performClick();
        assertTrue(afterwards.isFinishing());
    }
}
