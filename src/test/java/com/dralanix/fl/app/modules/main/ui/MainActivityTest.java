/*
 * Exercises the main screen against a Scooter object: the dashboard drawn from state packets, gear
 * and lock commands with their refusals, disconnect, and reconnects of a remembered scooter. It
 * also covers the permission and location-settings prompts and the weather panel fed by
 * Host.reportLocation. Tests change scooter fields and call update() to send a new state, then
 * poll with Host.waitFor until the screen matches, since effects arrive only as the looper is
 * stepped. The ReconnectDevice and ReconnectPwd preferences link the tests: connecting writes
 * them, disconnecting empties them, and writing them before launch makes the app reconnect by
 * itself.
 */
package com.dralanix.fl.app.modules.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.stubs.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends Phone {

    /**
     * Stores the address and password under the keys the app reads at launch, so the following
     * launch() reconnects without the scan screen.
     */
    private void rememberTheScooter() {
        SharedPreferenceUtil.getInstance().putString("ReconnectDevice", scooter.address);
        SharedPreferenceUtil.getInstance().putString("ReconnectPwd", scooter.password());
    }

    /**
     * Counts received packets whose byte 3 is 3 and byte 2 is 2; the hand-connection test below
     * expects two of them.
     */
    private int logins() {
        int logins = 0;
        for (byte[] packet : scooter.received) {
            logins += packet[3] == 3 && packet[2] == 2 ? 1 : 0;
        }
        return logins;
    }

    @Test
    public void opensUnconnectedWithTheDashboardAtZero() {
        // No connect() is made, so the screen is checked in its unconnected state with the default
        // readings.
        launch();
        assertEquals(View.VISIBLE, view(R.id.main_before_rl).getVisibility());
        assertEquals("0", text(R.id.main_speed_tv));
        assertEquals("Low gear", text(R.id.main_type_tv));
        assertEquals(R.drawable.home_subtract_2, drawableOf(view(R.id.main_down_iv)));
        assertEquals("Unlocked", text(R.id.main_lock_tv));
        assertFalse(view(R.id.main_lock_iv).isSelected());
    }

    @Test
    public void statePacketPaintsTheDashboard() {
        MainActivity main = connect();
        scooter.speed = 10;
        scooter.currentMile = 123;
        scooter.allMile = 4567;
        scooter.battery = 55;
        scooter.gear = 2;
        scooter.lock = 1;
        scooter.motorError = true;
        // One update() sends a state packet with every field set above; waiting for the speed text
        // marks its arrival before the other fields are checked together.
        scooter.update();
        Host.waitFor("speed 10", () -> text(R.id.main_speed_tv).equals("10"));
        // Speed 10 gives a first highlight arc that starts at 135 degrees and sweeps 135 degrees,
        // read straight from the activity's dbHighlights.
        assertEquals(135, main.dbHighlights.get(0).getStartAngle());
        assertEquals(135, main.dbHighlights.get(0).getSweepAngle());
        // Mileage is shown in tenths of a kilometre: currentMile 123 becomes 12.3km and allMile
        // 4567 becomes 456.7km.
        assertEquals("12.3km", text(R.id.main_current_mile_tv));
        assertEquals("456.7km", text(R.id.main_mile_tv));
        assertEquals("55%", text(R.id.main_current_battery_tv));
        // gear 2 reads as high gear, lock 1 as locked, and motorError turns the state into Fault
        // with its icon selected.
        assertEquals("High gear", text(R.id.main_type_tv));
        assertEquals(R.drawable.home_add_2, drawableOf(view(R.id.main_up_iv)));
        assertEquals("Locked", text(R.id.main_lock_tv));
        assertTrue(view(R.id.main_lock_iv).isSelected());
        assertEquals("Fault", text(R.id.main_state_tv));
        assertTrue(view(R.id.main_state_iv).isSelected());
    }

    @Test
    public void lowBatteryWarnsOncePerConnection() {
        connect();
        scooter.battery = 15;
        scooter.update();
        // 15% brings the low-battery notice; the 14% packet that follows must not open another, so
        // exactly one dialog starting with "Battery at" is showing.
        waitForNotice("Battery at 15%. Battery is low");
        scooter.battery = 14;
        scooter.update();
        Host.waitFor("battery 14", () -> text(R.id.main_current_battery_tv).equals("14%"));
        assertEquals(1, dialogsShowing("Battery at"));
    }

    @Test
    public void gearGoesUpAndDownAndIsRefusedWhileLocked() {
        connect();
        // Each wait needs both the scooter's gear and the label to change, so it proves the
        // command reached the scooter and the screen followed.
        click(R.id.main_up_iv);
        Host.waitFor("normal gear", () -> scooter.gear == 1 && text(R.id.main_type_tv).equals("Normal gear"));
        click(R.id.main_up_iv);
        Host.waitFor("high gear", () -> scooter.gear == 2 && text(R.id.main_type_tv).equals("High gear"));
        click(R.id.main_down_iv);
        Host.waitFor("normal gear again", () -> scooter.gear == 1 && text(R.id.main_type_tv).equals("Normal gear"));
        click(R.id.main_lock_iv);
        Host.waitFor("locked", () -> text(R.id.main_lock_tv).equals("Locked"));
        // While locked, the up tap only shows a notice, and 200 ms later the scooter is still in
        // gear 1.
        click(R.id.main_up_iv);
        waitForNotice("Unlock the scooter first");
        Host.run(200);
        assertEquals(1, scooter.gear);
    }

    @Test
    public void lockTogglesAndIsRefusedWhileBalancing() {
        connect();
        click(R.id.main_lock_iv);
        Host.waitFor("locked", () -> scooter.lock == 1 && text(R.id.main_lock_tv).equals("Locked"));
        click(R.id.main_lock_iv);
        Host.waitFor("unlocked", () -> scooter.lock == 0 && text(R.id.main_lock_tv).equals("Unlocked"));
        // autoBalance 1 goes out with a changed currentMile, whose 0.1km text proves the packet
        // arrived before the lock is tapped.
        scooter.autoBalance = 1;
        scooter.currentMile = 1;
        scooter.update();
        Host.waitFor("state with balance on", () -> text(R.id.main_current_mile_tv).equals("0.1km"));
        click(R.id.main_lock_iv);
        waitForNotice("Turn off auto-balance first");
        Host.run(200);
        assertEquals(0, scooter.lock);
    }

    @Test
    public void disconnectAfterConfirmForgetsTheScooter() {
        final MainActivity main = connect();
        click(R.id.main_title_disconnect_iv);
        // The confirmation dialog is read before confirming; nothing is disconnected until
        // confirmDialog().
        assertTrue(notice().contains("Disconnect from FL-Scooter?"));
        confirmDialog();
        Host.waitFor("disconnected", () -> !main.bleDeviceAction.isConnect && view(R.id.main_before_rl).getVisibility() == View.VISIBLE);
        // Both reconnect keys are emptied, and 3.5 s later the scooter is still not connected, so
        // no reconnect followed.
        assertEquals("", pref("ReconnectDevice"));
        assertEquals("", pref("ReconnectPwd"));
        Host.run(3500);
        assertFalse(scooter.isConnected());
    }

    @Test
    public void remembersTheScooterAndReconnectsOnLaunchAndAfterADrop() {
        // Remembering before launch makes MainActivity connect without the scan screen; after
        // drop() the panel appears and then hides again as the app reconnects by itself.
        rememberTheScooter();
        final MainActivity main = launch();
        Host.waitFor("reconnected on launch", () -> main.bleDeviceAction.isConnect && text(R.id.main_title_tv).equals("FL-Scooter")
                && view(R.id.main_before_rl).getVisibility() == View.GONE);
        scooter.drop();
        Host.waitFor("dropped", () -> view(R.id.main_before_rl).getVisibility() == View.VISIBLE);
        Host.waitFor("reconnected after the drop", () -> view(R.id.main_before_rl).getVisibility() == View.GONE);
    }

    @Test
    public void aHandConnectionThatTheLaunchReconnectClosesIsMadeAgain() {
        launch();
        // Waiting for two logins, not one, shows that the connection made by hand is logged in a
        // second time, as the test's name expects when the launch's reconnect closes the first
        // one.
        tapAndType(scan(scooter), scooter.password());
        Host.waitFor("logged in again after the launch's reconnect", () -> logins() == 2);
    }

    @Test
    public void closingTheAppWhileItReconnectsLeavesNoCrash() throws Exception {
        rememberTheScooter();
        // Powered off, the scooter leaves the launch's reconnect pending, so getIsConnecting()
        // holds when Host.stop() destroys every activity.
        scooter.poweredOn = false;
        final MainActivity main = launch();
        Host.waitFor("reconnecting", () -> main.bleDeviceAction.getIsConnecting());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is swapped for one that collects throwables, so a crash on another
        // thread during the 10.5 s wait is recorded; finally restores the previous handler for
        // later tests, and comparing with "[]" prints any crash on failure.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Host.stop();
            Thread.sleep(10500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void aRefusedPermissionIsAskedForOnce() {
        // Host answers each new permission request with a denial and counts it; the 300 ms run
        // leaves room for a second request that must not come.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        Host.run(300);
        assertEquals(1, Host.permissionDialogs);
    }

    @Test
    public void withLocationOffItsSettingsOpenOnce() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, Host counts each intent for another package as another app's
        // screen and resumes the top activity at once, so a count of 1 means one such screen was
        // opened.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        Host.run(300);
        assertEquals(1, Host.otherScreens);
    }

    @Test
    public void locationUpdatesStopWhileCoveredAndStartAgainOnReturn() {
        final MainActivity main = launch();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        scan();
        // While the scan screen covers main, no location listener is registered; after Back, a fix
        // still reaches the weather text, so updates resumed.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        Host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor("main screen", () -> Host.top() == main);
        Host.reportLocation(22.5, 114.1);
        Host.waitFor("weather", () -> text(R.id.main_weather_temperature_tv).equals("22℃ ~ 28℃"));
    }

    @Test
    public void weatherShowsTheRangeInCelsiusAndTheIconOfItsGroup() {
        launch();
        // Each row gives the coordinates to report, then the range text and the icon expected
        // back.
        Object[][] places = {
                {22.5, 114.1, "22℃ ~ 28℃", R.drawable.rainy},
                {39.9, 116.4, "-5℃ ~ 6℃", R.drawable.sunny},
                {45.8, 126.5, "-23℃ ~ -14℃", R.drawable.snowy},
                {31.2, 121.5, "8℃ ~ 13℃", R.drawable.cloudy},
                {29.6, 106.6, "10℃ ~ 15℃", R.drawable.sun_cloudy},
                {23.1, 113.3, "23℃ ~ 30℃", R.drawable.thunderstorm},
        };
        for (final Object[] place : places) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Host.reportLocation((Double) place[0], (Double) place[1]);
            Host.waitFor("weather " + place[2], () -> text(R.id.main_weather_temperature_tv).equals(place[2]));
            assertEquals(place[3], drawableOf(view(R.id.main_weather_iv)));
        }
    }

    @Test
    public void scooterErrorCodesShowTheirNotices() {
        connect();
        // At speed 5 the lock tap gets the running notice. Stopped with hardwareVersion 1, one
        // gear step up succeeds, but the second gets the unsupported-hardware notice and gear
        // stays 1.
        scooter.speed = 5;
        scooter.update();
        Host.waitFor("riding", () -> text(R.id.main_speed_tv).equals("5"));
        click(R.id.main_lock_iv);
        waitForNotice("Not allowed while the scooter is running");
        scooter.speed = 0;
        scooter.hardwareVersion = 1;
        scooter.update();
        Host.waitFor("stopped", () -> text(R.id.main_speed_tv).equals("0"));
        click(R.id.main_up_iv);
        Host.waitFor("normal gear", () -> scooter.gear == 1);
        click(R.id.main_up_iv);
        waitForNotice("The scooter's hardware does not support this");
        assertEquals(1, scooter.gear);
    }
}
