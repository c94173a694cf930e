/*
 * Checks the BLE settings screen opened from the main screen. Each sensitivity row and the
 * auto-balance switch send a command the Scooter object applies, and the check marks and switch
 * follow. Calibration runs only when the scooter allows it. Waits test both the scooter's field
 * and the view, so the command and the screen update are each confirmed.
 */
package com.dralanix.fl.app.modules.other.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.stubs.Host;

import org.junit.Test;

public class BleSettingActivityTest extends Phone {

    @Test
    public void eachRowSendsItsCommand() {
        connect();
        openFromSettings(0, BleSettingActivity.class);
        click(R.id.ble_normal_sensibility_height_rl);
        // Picking a row shows its own check mark and hides the others', as the normal-row wait
        // shows for the high mark.
        Host.waitFor("high sensitivity", () -> scooter.sensitivity == 2
                && view(R.id.ble_normal_sensibility_height_iv).getVisibility() == View.VISIBLE);
        click(R.id.ble_normal_sensibility_normal_rl);
        Host.waitFor("normal sensitivity", () -> scooter.sensitivity == 1
                && view(R.id.ble_normal_sensibility_normal_iv).getVisibility() == View.VISIBLE
                && view(R.id.ble_normal_sensibility_height_iv).getVisibility() == View.GONE);
        click(R.id.ble_normal_sensibility_low_rl);
        Host.waitFor("low sensitivity", () -> scooter.sensitivity == 0
                && view(R.id.ble_normal_sensibility_low_iv).getVisibility() == View.VISIBLE);
        click(R.id.ble_normal_balance_iv);
        Host.waitFor("auto-balance on", () -> scooter.autoBalance == 1 && view(R.id.ble_normal_balance_iv).isSelected());
        // With auto-balance on, confirming calibration brings the running refusal; once it is off,
        // the same two steps raise calibrations to 1.
        click(R.id.ble_setting_balance_btn);
        confirmDialog();
        waitForNotice("Not allowed while the scooter is running");
        click(R.id.ble_normal_balance_iv);
        Host.waitFor("auto-balance off", () -> scooter.autoBalance == 0 && !view(R.id.ble_normal_balance_iv).isSelected());
        click(R.id.ble_setting_balance_btn);
        confirmDialog();
        Host.waitFor("calibrated", () -> scooter.calibrations == 1);
    }

    @Test
    public void whileLockedTheSwitchTipsAndTheScooterRefusesCalibration() {
        connect();
        // The lock is set from the main screen before settings open. There, the switch only shows
        // a tip, and calibration is refused with the locked notice. autoBalance and calibrations
        // stay 0 and the switch stays unselected.
        click(R.id.main_lock_iv);
        Host.waitFor("locked", () -> text(R.id.main_lock_tv).equals("Locked"));
        openFromSettings(0, BleSettingActivity.class);
        click(R.id.ble_normal_balance_iv);
        waitForNotice("Unlock the scooter to change auto-balance");
        click(R.id.ble_setting_balance_btn);
        confirmDialog();
        waitForNotice("Not allowed while the scooter is locked");
        assertEquals(0, scooter.autoBalance);
        assertEquals(0, scooter.calibrations);
        assertFalse(view(R.id.ble_normal_balance_iv).isSelected());
    }
}
