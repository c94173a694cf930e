/*
 * Tests the firmware update. After connect() a version check stores DownloadVersion, DownloadUrl
 * and DownloadInfo and prompts once. The update screen then downloads the file and sends it to the
 * Scooter object in packets while showing progress. A failed download, low battery and
 * auto-balance each stop it with a notice. The scooter starts at version 11 and the check offers
 * 12, so scooter.version tells whether an update went through.
 */
package com.dralanix.fl.app.modules.other.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.stubs.Host;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UpdateActivityTest extends Phone {

    /** Connects, waits for the version check, and opens the update screen from the settings. */
    private void openUpdateFromSettings() {
        connect();
        Host.waitFor("version check", () -> pref("DownloadVersion").equals("12"));
        openFromSettings(R.id.ble_setting_update_rl, UpdateActivity.class);
    }

    @Test
    public void versionCheckPromptsOnceAndItsButtonOpensTheUpdate() {
        connect();
        Host.waitFor("version check", () -> pref("DownloadVersion").equals("12"));
        assertTrue(pref("DownloadUrl").endsWith("/firmware/app_motor_control.bin"));
        assertEquals("Smoother start from standstill and a longer range in low gear.", pref("DownloadInfo"));
        scooter.speed = 5;
        scooter.update();
        waitForNotice("A new firmware is available");
        // A second state packet follows the prompt; exactly one such dialog still showing proves
        // the prompt is not repeated per packet.
        scooter.currentMile = 1;
        scooter.update();
        Host.waitFor("next state", () -> text(R.id.main_current_mile_tv).equals("0.1km"));
        assertEquals(1, dialogsShowing("A new firmware is available"));
        confirmDialog();
        Host.waitFor("update screen", () -> Host.top() instanceof UpdateActivity);
        // The wheels turn, so the scooter refuses to set the update up.
        waitForNotice("The firmware update could not be set up");
        assertEquals(11, scooter.version);
    }

    @Test
    public void downloadsTheFirmwareAndSendsItInPacketsWithProgress() {
        openUpdateFromSettings();
        assertEquals("Current version: 11", text(R.id.update_version_tv));
        click(R.id.part_title_bar_right_text);
        confirmDialog();
        final List<Integer> progress = new ArrayList<>();
        // The condition runs on every step, so it also samples: each percentage shown while the
        // state reads Updating is recorded until the finished notice appears.
        Host.waitFor("update finished", () -> {
            String shown = text(R.id.update_progress_num_tv);
            if (text(R.id.update_progress_state_tv).equals("Updating") && !shown.isEmpty()) {
                progress.add(Integer.valueOf(shown.replace("%", "")));
            }
            return notice().contains("Update finished");
        });
        assertTrue(notice().contains("The firmware was updated. New version: 12"));
        assertEquals(12, scooter.version);
        // Counts received packets whose byte 3 is 2 and byte 2 is 3; the firmware must produce 25
        // of them.
        int packets = 0;
        for (byte[] packet : scooter.received) {
            packets += packet[3] == 2 && packet[2] == 3 ? 1 : 0;
        }
        assertEquals(25, packets);
        // Progress may repeat a value but never goes back, and it must end at 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i - 1) <= progress.get(i));
        }
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void failedDownloadShowsItsDialog() {
        openUpdateFromSettings();
        // "-gone" is added to the stored file name before the start tap, so the download fails.
        // After its dialog is confirmed, the start panel is back and the version is still 11.
        SharedPreferenceUtil.getInstance().putString("DownloadUrl", pref("DownloadUrl").replace(".bin", "-gone.bin"));
        click(R.id.part_title_bar_right_text);
        confirmDialog();
        waitForNotice("The firmware could not be downloaded");
        confirmDialog();
        assertEquals(View.VISIBLE, view(R.id.update_start_rl).getVisibility());
        assertEquals(11, scooter.version);
    }

    @Test
    public void lowBatteryAndAutoBalanceRefuseTheUpdate() {
        connect();
        // Battery 9 arrives before the screen opens, so the first start tap is refused at once.
        // The later packet with battery 50 and autoBalance 1 gets 300 ms to arrive before the
        // second tap.
        scooter.battery = 9;
        scooter.update();
        Host.waitFor("battery 9", () -> text(R.id.main_current_battery_tv).equals("9%"));
        openFromSettings(R.id.ble_setting_update_rl, UpdateActivity.class);
        click(R.id.part_title_bar_right_text);
        waitForNotice("Battery too low");
        scooter.battery = 50;
        scooter.autoBalance = 1;
        scooter.update();
        Host.run(300);
        click(R.id.part_title_bar_right_text);
        waitForNotice("Turn off auto-balance before updating.");
        assertEquals(View.VISIBLE, view(R.id.update_start_rl).getVisibility());
    }
}
