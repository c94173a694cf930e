/*
 * Robolectric base for end-to-end tests. Before each test it starts the host app, the version and
 * weather stubs at the app's own configured URLs, and one scooter stub. After each test it stops
 * the host and clears the static dialog and notice holders, so nothing shown in one test carries
 * into the next. The helpers drive the real UI: scan, tapAndType and connect chain into a
 * connected main screen, while the rest read views, dialogs and preferences of whichever activity
 * Host reports on top.
 */
package com.dralanix.fl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dralanix.fl.app.common.util.SharedPreferenceUtil;
import com.dralanix.fl.app.common.view.SVProgress.SVProgressHUD;
import com.dralanix.fl.app.common.view.Dialog;
import com.dralanix.fl.app.modules.ble.ui.ScanActivity;
import com.dralanix.fl.app.modules.main.ui.MainActivity;
import com.dralanix.fl.app.modules.other.ui.BleSettingActivity;
import com.dralanix.fl.app.stubs.Host;
import com.dralanix.fl.app.stubs.Scooter;
import com.dralanix.fl.app.stubs.VersionServer;
import com.dralanix.fl.app.stubs.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** A phone with the app installed, the servers up and one scooter nearby. */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

    protected Application app;
    protected Scooter scooter;

    @Before
    public void setUpPhone() throws Exception {
        app = Host.start();
        VersionServer.start(app.getString(R.string.version_server_url));
        WeatherServer.start(app.getString(R.string.weather_server_url));
        // connect types this password and waits for the main title to equal this name, so both
        // must match what the app shows.
        scooter = new Scooter("FL-Scooter", "00:11:22:33:44:55", "123456", -60);
    }

    @After
    public void tearDownPhone() {
        Host.stop();
        // The Dialog and SVProgressHUD holders are static and outlive each test's activities, so
        // they are cleared explicitly.
        Dialog.DismissMyDialog();
        SVProgressHUD.dismiss(null);
    }

    protected static MainActivity launch() {
        // The cast assumes the app's launch screen is MainActivity.
        return (MainActivity) Host.launch();
    }

    /** Opens the scan screen from the main screen and lets the given scooters answer its scan. */
    protected static ListView scan(Scooter... scooters) {
        click(R.id.main_toscan_tv);
        Host.waitFor("scan screen", () -> Host.top() instanceof ScanActivity);
        // The scooters advertise only once the scan screen is on top, so their advertising reaches
        // that screen's scan.
        for (Scooter s : scooters) {
            s.advertise();
        }
        ListView list = view(R.id.scan_lv);
        Host.run(50);
        return list;
    }

    /** Taps the first listed scooter and types the password. */
    protected static void tapAndType(ListView list, String password) {
        shadowOf(list).performItemClick(0);
        // The item click opens the password input dialog, and find returns the first EditText in
        // its view tree.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Launches the app and connects to the scooter through the scan screen. */
    protected MainActivity connect() {
        final MainActivity main = launch();
        // A rider takes a few seconds to reach the scan screen: the launch's reconnect check passes first.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tapAndType(scan(scooter), scooter.password());
        // All three must hold: main back on top, its connection flag set, and the title showing
        // the scooter's name.
        Host.waitFor("connected main screen", () -> Host.top() == main && main.bleDeviceAction.isConnect
                && text(R.id.main_title_tv).equals(scooter.name()));
        return main;
    }

    /** Opens the settings screen from the main screen, then the screen of one of its rows. */
    protected static void openFromSettings(int row, final Class<?> screen) {
        click(R.id.main_title_set_iv);
        Host.waitFor("settings screen", () -> Host.top() instanceof BleSettingActivity);
        // Row 0 stops at the settings screen without opening a further screen.
        if (row != 0) {
            click(row);
            Host.waitFor(screen.getSimpleName(), () -> screen.isInstance(Host.top()));
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(int id) {
        // Unchecked cast: a view of the wrong type fails with ClassCastException at the caller's
        // use, and an id missing from the top screen yields null.
        return (T) Host.top().findViewById(id);
    }

    protected static String text(int id) {
        return ((android.widget.TextView) view(id)).getText().toString();
    }

    /** Taps a view, then lets the tap's debounce pass. */
    protected static void click(int id) {
        view(id).performClick();
        Host.run(30);
    }

    /** What the latest dialog or notice shows. */
    protected static String notice() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown, so contains checks simply fail
        // instead of throwing.
        return dialog == null ? "" : Host.texts(dialog.getWindow().getDecorView()).toString();
    }

    protected static void waitForNotice(final String text) {
        Host.waitFor("notice " + text, () -> notice().contains(text));
    }

    protected static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(30);
    }

    protected static int dialogsShowing(String text) {
        int count = 0;
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (android.app.Dialog dialog : shown) {
            // Counts every shown dialog whose texts contain the given text, which lets a test tell
            // one dialog from duplicates.
            if (Host.texts(dialog.getWindow().getDecorView()).toString().contains(text)) {
                count++;
            }
        }
        return count;
    }

    protected static String pref(String key) {
        // A missing key reads as the empty string.
        return SharedPreferenceUtil.getInstance().getString(key, "");
    }

    protected static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Depth-first search that returns the first match in child order, or null when the tree holds
     * none.
     */
    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
