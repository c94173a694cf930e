/*
 * Drives the scan screen on top of a launched MainActivity and a Scooter object. It checks which
 * found devices the list keeps, which RSSI icon each signal band gets, how often the permission
 * prompt appears, and the password connection with its success and failure notices. Each test
 * starts from launch() or connect(). It then advances the phone with Host.waitFor or Host.run,
 * which step the main looper in 10 ms slices against real time.
 */
package com.dralanix.fl.app.modules.ble.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.modules.main.ui.MainActivity;
import com.dralanix.fl.app.stubs.Host;
import com.dralanix.fl.app.stubs.Scooter;

import org.junit.Test;

public class ScanActivityTest extends Phone {

    /**
     * Builds the row straight from the adapter with no recycled view, so the assertions read what
     * the adapter produces even before the ListView lays the row out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsEachNamedScooterOnceAndEmptiesWhenLeft() {
        MainActivity main = launch();
        Scooter second = new Scooter("FL-Two", "00:11:22:33:44:66", "111111", -80);
        Scooter nameless = new Scooter(null, "00:11:22:33:44:77", "222222", -50);
        Scooter sameName = new Scooter("FL-Scooter", "00:11:22:33:44:88", "333333", -50);
        // sameName has a new address but the name "FL-Scooter" that row 0 shows, and nameless has
        // a null name, so a count of 2 means devices without a name are dropped and a repeated
        // name is listed once.
        final ListView list = scan(scooter, second, nameless, sameName);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("FL-Scooter", ((TextView) row(list, 0).findViewById(R.id.device_name)).getText().toString());
        assertEquals("FL-Two", ((TextView) row(list, 1).findViewById(R.id.device_name)).getText().toString());
        // Back goes straight to the top activity; Host.step then pops it once it is finishing and
        // resumes the one below, which the waitFor checks by identity.
        Host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor("main screen", () -> Host.top() == main);
        // The adapter is the same object read before leaving, so a count of 0 shows the list is
        // emptied when the scan screen closes, not just hidden.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aRefusedLocationPermissionIsAskedForOnce() {
        launch();
        // Coarse location is denied only after launch, so it is the scan that meets the refusal;
        // Host answers each new request with PERMISSION_DENIED and counts it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scan();
        // 300 ms of real time leaves room for a second request after the refusal; a count of 1
        // shows none came.
        Host.run(300);
        assertEquals(1, Host.permissionDialogs);
    }

    @Test
    public void signalStrengthPicksTheIconOfItsBand() {
        launch();
        // Each pair straddles a band edge: -55 still gets ble_rssi4 while -56 drops to ble_rssi3,
        // and -75/-76, -85/-86 and -95/-96 each step down one icon, ending at ble_rssi0.
        int[] rssi = {-55, -56, -75, -76, -85, -86, -95, -96};
        int[] icons = {R.drawable.ble_rssi4, R.drawable.ble_rssi3, R.drawable.ble_rssi3, R.drawable.ble_rssi2,
                R.drawable.ble_rssi2, R.drawable.ble_rssi1, R.drawable.ble_rssi1, R.drawable.ble_rssi0};
        Scooter[] scooters = new Scooter[rssi.length];
        for (int i = 0; i < rssi.length; i++) {
            // Distinct names keep all eight rows, and the check below relies on row i showing
            // scooters[i].
            scooters[i] = new Scooter("FL-" + i, "00:11:22:33:55:0" + i, "123456", rssi[i]);
        }
        ListView list = scan(scooters);
        for (int i = 0; i < rssi.length; i++) {
            assertEquals("rssi " + rssi[i], icons[i], drawableOf(row(list, i).findViewById(R.id.device_rssi)));
        }
    }

    @Test
    public void connectsWithThePasswordClosesAndShowsTheName() {
        // connect() must leave the main screen on top with the unconnected panel gone and the
        // address and 123456 stored under the reconnect keys.
        MainActivity main = connect();
        assertSame(main, Host.top());
        assertEquals(View.GONE, view(R.id.main_before_rl).getVisibility());
        assertEquals(scooter.address, pref("ReconnectDevice"));
        assertEquals("123456", pref("ReconnectPwd"));
    }

    @Test
    public void shortAndWrongPasswordsShowTheirMessages() {
        launch();
        ListView list = scan(scooter);
        // Five digits are refused with the length notice, then six digits that are not the
        // password give the wrong-password notice; the empty ReconnectDevice shows neither attempt
        // was stored.
        tapAndType(list, "12345");
        waitForNotice("The password has 6 digits");
        tapAndType(list, "654321");
        waitForNotice("Wrong password");
        assertEquals("", pref("ReconnectDevice"));
    }

    @Test
    public void failedConnectionShowsItsMessage() {
        launch();
        // With brokenGattServer the connection fails; the 1500 ms run then checks that no later
        // disconnect notice takes the failure message's place.
        scooter.brokenGattServer = true;
        tapAndType(scan(scooter), "123456");
        waitForNotice("Connection failed");
        Host.run(1500);
        assertEquals(false, notice().contains("disconnected"));
    }

    @Test
    public void timedOutConnectionShowsItsMessage() {
        launch();
        ListView list = scan(scooter);
        // Power goes off after the scooter is listed, so the row is there to tap but the
        // connection attempt ends in the timeout notice.
        scooter.poweredOn = false;
        tapAndType(list, "123456");
        waitForNotice("Connection timed out");
    }
}
