/*
 * Drives the tracking library by hand against a running tracking server: an event is logged before
 * init, init then activates the device, the main looper is run forward so delayed work fires, and
 * a second event follows once activation has had time to finish.
 */
package com.galdano.tracking;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part: run with the tracking server stand-in up, as
 * mvn -q test -Dtest=Example -Dhost=http://127.0.0.1:8080 [-Doaid=SOME-ID]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Routes Android log output to the console so the library's logs show during the run.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        // Logged before init, so it has to be held until init supplies the app id and server
        // address.
        TrackingMgr.getInst().customEvent(1, "app_start", null);
        TrackingMgr.getInst().init(application, 1001, 7, System.getProperty("host"));
        // Robolectric's main looper does not run on its own, so callbacks posted with delays of up
        // to four seconds run only here; Thread.sleep alone would never run them.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(1000);
        TrackingMgr.getInst().customEvent(2, "level_up", new JSONObject().put("level", 3));
        Thread.sleep(1000);
    }
}
