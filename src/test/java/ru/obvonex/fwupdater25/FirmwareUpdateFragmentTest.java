/*
 * Drives single steps of FirmwareUpdateFragment's update task against the register on a loopback
 * port. It covers how the firmware is cut into blocks, the lock-mode check before writing,
 * following the block number the register asks for, and stopping a table read once the link is
 * gone. The tests call the task's steps directly, so each test sets their order itself.
 */
package ru.obvonex.fwupdater25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.obvonex.fwupdater25.ui.UpdaterActivity;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateFragmentTest {
    private FirmwareUpdateFragment.FirmwareUpdateTask task;

    @Before
    public void connect() throws Exception {
        // the update the screen starts is held back: its steps are called one by one
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // The shift is closed, so lock mode and block writes are allowed to go ahead.
        Register.start(false);
        UpdaterActivity updater = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        // A fresh inner task of the fragment that the update screen added under this tag.
        task = ((FirmwareUpdateFragment) updater.getSupportFragmentManager().findFragmentByTag("UPDATER_FRAGMENT"))
                .new FirmwareUpdateTask();
        // An open result of 0 means the link is up, and every step below relies on it.
        assertEquals(0, Register.app().getDriver().open());
    }

    static List<Integer> sizes(List<byte[]> blocks) {
        List<Integer> sizes = new ArrayList<>();
        blocks.forEach(block -> sizes.add(block.length));
        return sizes;
    }

    @Test
    public void blocksCountFeAndFdAsTwoBytes() {
        // Zero bytes cost one each, so the 473 bytes split as 236 + 236 + 1.
        assertEquals(Arrays.asList(236, 236, 1), sizes(task.splitFirmwareBlocks(new byte[473])));
        byte[] escaped = new byte[300];
        Arrays.fill(escaped, 0, 150, (byte) 0xFE);
        Arrays.fill(escaped, 150, 300, (byte) 0xFD);
        // 0xFE and 0xFD cost two each, so a block holds 118 of them: 118 + 118 + 64 = 300.
        assertEquals(Arrays.asList(118, 118, 64), sizes(task.splitFirmwareBlocks(escaped)));
        assertEquals(0, task.splitFirmwareBlocks(new byte[0]).size());
    }

    @Test
    public void lockModeAndBlockOrderFollowTheRegister() throws Exception {
        // Writing before lock mode is refused with code 01, and the message gives the reason.
        FirmwareException unlocked = assertThrows(FirmwareException.class, () -> task.beginFirmwareWrite(3));
        assertEquals("Не удалось начать запись прошивки [01]\n- некорректный режим", unlocked.getMessage());
        task.enterLockMode();
        // already locked (0x08): the update carries on
        task.enterLockMode();
        task.beginFirmwareWrite(3);
        // the register asks for block 0 again (0x20)
        assertEquals(0, task.writeBlock((short) 2, new byte[]{1}));
        // Block 0 is the one the register wants, so this write returns 1, where block 2 returned
        // 0.
        assertEquals(1, task.writeBlock((short) 0, new byte[]{1}));
    }

    @Test
    public void tableReadStopsOnOtherErrors() {
        // With the link closed the read gives up and reports error code 1.
        Register.app().getDriver().close();
        assertEquals(1, assertThrows(FirmwareException.class, () -> task.readTables(0)).getErrorCode());
    }
}
