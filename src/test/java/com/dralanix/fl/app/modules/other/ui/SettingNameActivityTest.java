/*
 * Tests the rename screen opened from the BLE settings. A new name reaches both the scooter and
 * bleDeviceAction before the screen closes back to settings, and the edit field caps its input at
 * 20 bytes.
 */
package com.dralanix.fl.app.modules.other.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.modules.main.ui.MainActivity;
import com.dralanix.fl.app.stubs.Host;

import org.junit.Test;

public class SettingNameActivityTest extends Phone {

    private MainActivity openNameScreen() {
        // Connecting first lets the field start with the scooter's current name.
        MainActivity main = connect();
        openFromSettings(R.id.ble_normal_name_rl, SettingNameActivity.class);
        return main;
    }

    @Test
    public void renamesTheScooterAndReadsTheNameBack() {
        MainActivity main = openNameScreen();
        assertEquals("FL-Scooter", ((EditText) view(R.id.change_name_edit)).getText().toString());
        ((EditText) view(R.id.change_name_edit)).setText("FL-Renamed");
        click(R.id.change_name_btn);
        waitForNotice("Changed");
        assertEquals("FL-Renamed", scooter.name());
        assertEquals("FL-Renamed", main.bleDeviceAction.getBleName());
        Host.waitFor("closed", () -> Host.top() instanceof BleSettingActivity);
    }

    @Test
    public void keepsTheNameWithinTwentyBytes() {
        openNameScreen();
        EditText edit = view(R.id.change_name_edit);
        // 25 ASCII letters are cut to 20, one byte each. Nine Chinese characters are cut to six,
        // three bytes each in UTF-8 (6 × 3 = 18, a seventh would make 21). After "AB", append
        // keeps 2 + 6 × 3 = 20 bytes.
        edit.setText("ABCDEFGHIJKLMNOPQRSTUVWXY");
        assertEquals("ABCDEFGHIJKLMNOPQRST", edit.getText().toString());
        edit.setText("滑板车滑板车滑板车");
        assertEquals("滑板车滑板车", edit.getText().toString());
        edit.setText("AB");
        edit.append("平衡车平衡车平衡车");
        assertEquals("AB平衡车平衡车", edit.getText().toString());
    }
}
