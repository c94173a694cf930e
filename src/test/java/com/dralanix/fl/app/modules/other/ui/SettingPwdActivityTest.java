/*
 * Tests the password-change screen. A valid change updates the scooter, the ReconnectPwd
 * preference and bleDeviceAction, then closes back to settings. A wrong old password, an unchanged
 * one and a mismatched confirmation each get their own notice and leave the scooter's password as
 * it was.
 */
package com.dralanix.fl.app.modules.other.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.modules.main.ui.MainActivity;
import com.dralanix.fl.app.stubs.Host;

import org.junit.Test;

public class SettingPwdActivityTest extends Phone {

    private MainActivity openPasswordScreen() {
        MainActivity main = connect();
        openFromSettings(R.id.ble_normal_pwd_rl, SettingPwdActivity.class);
        return main;
    }

    /**
     * Fills all three fields before tapping, so each call submits one complete attempt.
     */
    private static void type(String old, String changed, String confirm) {
        ((EditText) view(R.id.change_pwd_old_edit)).setText(old);
        ((EditText) view(R.id.change_pwd_new_edit)).setText(changed);
        ((EditText) view(R.id.change_pwd_confirm_edit)).setText(confirm);
        click(R.id.change_pwd_btn);
    }

    @Test
    public void changesThePasswordOnTheScooterAndStoresIt() {
        MainActivity main = openPasswordScreen();
        type("123456", "654321", "654321");
        waitForNotice("Changed");
        assertEquals("654321", scooter.password());
        assertEquals("654321", pref("ReconnectPwd"));
        assertEquals("654321", main.bleDeviceAction.getPwd());
        Host.waitFor("closed", () -> Host.top() instanceof BleSettingActivity);
    }

    @Test
    public void refusesAWrongOldOneASameNewOneAndAMismatch() {
        openPasswordScreen();
        // Each attempt breaks one rule at a time: wrong old password, new equal to old, then
        // confirmation differing in the last digit.
        type("111111", "654321", "654321");
        waitForNotice("The old password is wrong");
        type("123456", "123456", "123456");
        waitForNotice("The new password is the same as the old one");
        type("123456", "654321", "654322");
        waitForNotice("The two new passwords differ");
        ((EditText) view(R.id.change_pwd_confirm_edit)).setText("65432");
        assertFalse(view(R.id.change_pwd_btn).isEnabled());
        assertEquals("123456", scooter.password());
    }
}
