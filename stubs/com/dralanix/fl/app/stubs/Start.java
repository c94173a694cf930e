package com.dralanix.fl.app.stubs;

import android.app.Activity;
import android.app.Application;

import com.dralanix.fl.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the app's Android. It creates the application, the host does its
 * part, the stand-ins come up (version server, weather service, one scooter advertising as
 * FL-Scooter with password 123456), the launcher activity opens, the phone reports where it is,
 * and after two seconds what the main screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = Host.start();
        VersionServer.start(app.getString(R.string.version_server_url));
        WeatherServer.start(app.getString(R.string.weather_server_url));
        new Scooter("FL-Scooter", "00:11:22:33:44:55", "123456", -60);
        Activity main = Host.launch();
        Host.reportLocation(22.54, 114.06);
        Host.run(2000);
        System.out.println("Main screen: " + Host.texts(main.getWindow().getDecorView()));
    }
}
