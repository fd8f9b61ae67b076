/*
 * Tests the tracking manager against a MockWebServer. Each test clears the singleton by
 * reflection, sets identifiers (the oaid system property, Android ID, IMEI), calls init with the
 * server's base URL and checks the JSON bodies that are posted. The dispatcher answers
 * /app/activate.tracking with activateAnswer and every other path with a bare success. Requests
 * queue on the server in arrival order, so a test must take the activation request before it
 * checks later events.
 */
package com.galdano.tracking;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingMgrTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final because failedActivationLeavesDeviceIdZero swaps it per case; the dispatcher reads
     * it on each request, so a change applies to the next activation.
     */
    private MockResponse activateAnswer = new MockResponse().setBody("{\"ret\":0,\"data\":{\"device_id\":42}}");

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so no init state or held events carry over from an earlier test.
        reset();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/app/activate.tracking")
                        ? activateAnswer : new MockResponse().setBody("{\"ret\":0}");
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Without this, an OAID set by one test would leak into the next, and
        // withoutOaidActivationWaitsFifteenChecksAndOmitsUnsetIds depends on none being set.
        System.clearProperty("oaid");
        server.shutdown();
    }

    private void init(int channelId) {
        TrackingMgr.getInst().init(app, 5, channelId, server.url("").toString().replaceAll("/$", ""));
    }

    /** Takes the next n requests, keyed by path and event name. */
    private Map<String, JSONObject> take(int n) throws Exception {
        Map<String, JSONObject> got = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Returns null after five seconds, so a request that never comes fails on the next
            // line instead of hanging.
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            JSONObject body = new JSONObject(r.getBody().readUtf8());
            // Activation has no event_name, so optString gives an empty string and its key is the
            // bare path; two requests with the same key keep only the later one.
            got.put(r.getPath() + body.optString("event_name"), body);
        }
        return got;
    }

    private JSONObject eventAfterActivation() throws Exception {
        // Gives the activation response time to be handled so the event carries whatever device_id
        // was stored.
        Thread.sleep(1000);
        TrackingMgr.getInst().customEvent(3, "later", null);
        return take(1).get("/app/custom_event.trackinglater");
    }

    @Test
    public void initActivatesWithIdentifiersAndKeepsDeviceId() throws Exception {
        System.setProperty("oaid", "OA-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "AID-1");
        // Without READ_PHONE_STATE the IMEI set on the shadow TelephonyManager could not be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("IMEI-1");
        init(9);
        JSONObject activation = take(1).get("/app/activate.tracking");
        assertEquals(5, activation.getInt("app_id"));
        assertEquals(9, activation.getInt("channel_id"));
        assertEquals("android", activation.getString("device_os"));
        assertEquals("IMEI-1", activation.getString("imei"));
        assertEquals("AID-1", activation.getString("android_id"));
        assertEquals("OA-1", activation.getString("oaid"));
        // 42 comes from activateAnswer, so the id returned by activation appears in later events.
        assertEquals(42, eventAfterActivation().getLong("device_id"));
    }

    @Test
    public void eventsBeforeInitAreHeldThenSent() throws Exception {
        TrackingMgr.getInst().customEvent(1, "with", new JSONObject().put("k", "v"));
        TrackingMgr.getInst().customEvent(2, "without", null);
        // Nothing arrives within 300 ms, so events before init stay held.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        System.setProperty("oaid", "OA-2");
        init(9);
        // Three requests, activation plus the two held events, in no fixed order, hence the map.
        Map<String, JSONObject> got = take(3);
        JSONObject with = got.get("/app/custom_event.trackingwith");
        assertEquals(5, with.getInt("app_id"));
        // The OAID was set only after the event was logged, so identifiers are added when held
        // events are sent.
        assertEquals("OA-2", with.getString("oaid"));
        assertEquals(1, with.getInt("event_type"));
        assertEquals("v", with.getJSONObject("params").getString("k"));
        assertFalse(got.get("/app/custom_event.trackingwithout").has("params"));
        assertTrue(got.containsKey("/app/activate.tracking"));
    }

    @Test
    public void withoutOaidActivationWaitsFifteenChecksAndOmitsUnsetIds() throws Exception {
        init(0);
        // No activation by 2900 ms of looper time, but one by 3000 ms; with fifteen checks that is
        // one every 200 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject activation = take(1).get("/app/activate.tracking");
        assertFalse(activation.has("oaid"));
        // Channel 0 leaves channel_id out of the body.
        assertFalse(activation.has("channel_id"));
    }

    @Test
    public void failedActivationLeavesDeviceIdZero() throws Exception {
        // One answer fails on ret and the other on HTTP status, each still carrying an id of 42,
        // so either check alone must leave device_id at 0.
        MockResponse[] failures = {
                new MockResponse().setBody("{\"ret\":1,\"data\":{\"device_id\":42}}"),
                new MockResponse().setResponseCode(500).setBody("{\"ret\":0,\"data\":{\"device_id\":42}}")};
        for (MockResponse failure : failures) {
            reset();
            activateAnswer = failure;
            System.setProperty("oaid", "OA-3");
            init(9);
            // Drains the activation request so eventAfterActivation's take(1) gets the event.
            take(1);
            assertEquals(0, eventAfterActivation().getLong("device_id"));
        }
    }

    @Test
    public void errorResponseIsClosed() throws Exception {
        // A bare loopback socket on a system-chosen port lets the test see when the client closes
        // the connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("oaid", "OA-4");
            TrackingMgr.getInst().init(app, 5, 9, "http://127.0.0.1:" + listener.getLocalPort());
            Socket socket = listener.accept();
            socket.setSoTimeout(3000);
            InputStream in = socket.getInputStream();
            in.read(new byte[8192]);
            socket.getOutputStream().write(
                    "HTTP/1.1 500 Error\r\nContent-Length: 5\r\nConnection: close\r\n\r\nerror".getBytes());
            // Returns only at end of stream; if the client never closes, the three-second timeout
            // throws and the test fails.
            while (in.read() != -1) { } // the client closes the connection once it is done
        }
    }

    private void reset() throws Exception {
        // Must match the singleton field's name in TrackingMgr, or every test fails with
        // NoSuchFieldException.
        java.lang.reflect.Field inst = TrackingMgr.class.getDeclaredField("_inst");
        inst.setAccessible(true);
        inst.set(null, null);
    }
}
