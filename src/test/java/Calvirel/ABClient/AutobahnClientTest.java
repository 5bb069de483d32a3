/*
 * Tests the AutobahnClient Cordova plugin end to end: setUp loads the plugin entries from
 * plugin.xml into a real CordovaWebViewImpl whose sendPluginResult is overridden to queue each
 * result, gives Robolectric's SensorManager an accelerometer, and launches a StandInServer on a
 * free loopback port. Each test calls actions through exec, which waits for one queued result, and
 * checks server-side connections with await, since those open and close on other threads. The
 * tests expect getStatus to report "1" after start, "2" once an accelerometer event arrives, and
 * "0" after stop or onDestroy.
 */
package Calvirel.ABClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abserver.StandInServer;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Xml;

import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.xmlpull.v1.XmlPullParser;

/**
 * Drives the plugin as a Cordova app does: the plugin entry comes from plugin.xml, and the calls go
 * through the WebView's PluginManager. Only the page is stood in for: results are collected.
 */
@RunWith(RobolectricTestRunner.class)
public class AutobahnClientTest
{
    /**
     * Filled from whatever thread the plugin answers on; exec clears it before each call, so a
     * late result from an earlier call is dropped rather than read as the next answer.
     */
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    private CordovaWebViewImpl webView;
    private SensorManager sensorManager;
    private StandInServer server;
    /**
     * Incremented on every exec so each call has its own callback id; results are matched by
     * order, not by id.
     */
    private int callbackId;

    @Before
    public void setUp() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer, getDefaultSensor in accelerometerEvent would return
        // null and the plugin could not register for events.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        XmlPullParser pluginXml = Xml.newPullParser();
        // The path is relative, so the tests must run with the project root as working directory.
        pluginXml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(pluginXml);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, new CordovaPreferences()))
        {
            // Takes the place of the page: every result the plugin sends is queued, whatever its
            // callback id.
            @Override
            public void sendPluginResult(PluginResult result, String callbackId)
            {
                results.add(result);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), new CordovaPreferences());
        server = StandInServer.launch(0);
    }

    @After
    public void tearDown() throws Exception
    {
        // Stops the plugin so its connection and sensor listener do not carry into the next test;
        // in startSwitchesToAnotherUrlAndDestroyStops this is its second call.
        webView.getPluginManager().onDestroy();
        server.stop();
    }

    private PluginResult exec(String action, Object... args) throws Exception
    {
        results.clear();
        webView.getPluginManager().exec("AutobahnClient", action, "AutobahnClient" + ++callbackId, new JSONArray(args).toString());
        // Returns null if no result comes within 20 seconds, so a missing answer fails the caller
        // with a NullPointerException.
        return results.poll(20, TimeUnit.SECONDS);
    }

    private String url(StandInServer s)
    {
        return "ws://127.0.0.1:" + s.getPort();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Retries up to 100 times, 50 ms apart, so the condition gets about five seconds before
        // the assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void accelerometerEvent()
    {
        // A zero-valued event is enough, as the tests only need the plugin's listener to run.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[3]).build());
    }

    /**
     * Parses the error JSON from the result's string message; the assertion message carries the
     * full ErrorMessage, so a failed contains check shows what the plugin actually said.
     */
    private static void assertError(PluginResult result, String method, String errorMessage) throws Exception
    {
        JSONObject error = new JSONObject(result.getStrMessage());
        assertEquals("Error", error.getString("message"));
        assertEquals(method, error.getString("Method"));
        assertTrue(error.getString("ErrorMessage"), error.getString("ErrorMessage").contains(errorMessage));
    }

    @Test
    public void plainActions() throws Exception
    {
        assertEquals("TEST OK", exec("test").getStrMessage());
        // getStatus gives the status as an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("setTimeout", "1500").getStatus());
        assertEquals(1500f, Float.parseFloat(exec("getTimeout").getMessage()), 0f);
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("setTimeout", "abc").getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("nosuchaction").getStatus());
    }

    @Test
    public void startSwitchesToAnotherUrlAndDestroyStops() throws Exception
    {
        StandInServer other = StandInServer.launch(0);
        try
        {
            exec("start", url(server));
            await(() -> server.getConnections().size() == 1);
            exec("start", url(other));
            // A second start must close the first connection before it opens the new one.
            await(() -> server.getConnections().isEmpty() && other.getConnections().size() == 1);
            webView.getPluginManager().onDestroy();
            await(() -> other.getConnections().isEmpty());
            assertEquals("0", exec("getStatus").getMessage());
        }
        finally
        {
            other.stop();
        }
    }

    @Test
    public void statusFollowsStartAccelerometerAndStop() throws Exception
    {
        assertEquals("1", exec("start", url(server)).getMessage());
        assertEquals("1", exec("getStatus").getMessage());
        accelerometerEvent();
        assertEquals("2", exec("getStatus").getMessage());
        await(() -> server.getConnections().size() == 1);
        exec("stop");
        assertEquals("0", exec("getStatus").getMessage());
        await(() -> server.getConnections().isEmpty());
        // Stop must also unregister the accelerometer listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void accelerometerStopsThePluginAfterTimeoutWithoutCalls() throws Exception
    {
        exec("setTimeout", "300");
        exec("start", url(server));
        await(() -> server.getConnections().size() == 1);
        // Sleeping 400 ms with a 300 ms timeout means the next sensor event arrives after the
        // timeout has run out with no calls in between.
        Thread.sleep(400);
        accelerometerEvent();
        await(() -> server.getConnections().isEmpty());
        assertEquals("0", exec("getStatus").getMessage());
    }

    @Test
    public void sendShortMessageAndListenForTheReply() throws Exception
    {
        exec("setTimeout", "2000");
        exec("start", url(server));
        String message = "{\"msg\":\"hello\",\"userID\":\"u1\"}";
        // The server echoes a message under 1000 chars as it is, so listen must return the sent
        // text unchanged.
        assertEquals("0", exec("send", message).getMessage());
        assertEquals(message, exec("listen").getStrMessage());
    }

    @Test
    public void sendLongMessageInPartsAndListenForTheInflatedReply() throws Exception
    {
        exec("setTimeout", "2000");
        exec("start", url(server));
        // A fixed seed keeps the generated text, and so the number of loop rounds, the same on
        // every run; the cred value holds a quote and a backslash to exercise JSON escaping in the
        // parts.
        Random random = new Random(1);
        StringBuilder text = new StringBuilder();
        String message;
        // several parts, the encoded data filling the last one exactly
        do
        {
            text.append(Integer.toString(random.nextInt(36), 36));
            message = new JSONObject().put("tbl", "notes").put("cred", "pa\"ss\\word").put("clientID", "c1")
                    .put("userID", "u1").put("text", text.toString()).toString();
        }
        while (text.length() < 3000 || MemZip.Deflate(message, 0).length() % 1001 != 0);
        assertEquals("0", exec("send", message).getMessage());
        // The server answers this long text deflated and in Base64 pieces, so this checks that
        // listen joins and inflates the reply.
        assertEquals(message, exec("listen").getStrMessage());
    }

    @Test
    public void listenWithNothingToComeTimesOut() throws Exception
    {
        exec("setTimeout", "400");
        PluginResult result = exec("listen");
        // A listen timeout is reported with OK status and an error body, unlike send, whose
        // failures come with ERROR status.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertError(result, "AutobahnClient.Listen", "Timeout expired");
    }

    @Test
    public void sendFails() throws Exception
    {
        exec("setTimeout", "400");
        PluginResult result;
        // a server that takes the connection and never answers the handshake
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The socket has a backlog of 1 and never calls accept, so the TCP connection is made
            // but the WebSocket handshake never finishes within the 400 ms timeout.
            exec("start", "ws://127.0.0.1:" + silent.getLocalPort());
            result = exec("send", "{\"msg\":\"hello\"}");
        }
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertError(result, "AutobahnClient.Send", "failed");

        exec("start", url(server));
        await(() -> server.getConnections().size() == 1);
        // After a good start, the 1500 chars of plain text must make send fail with an error
        // containing "ERROR".
        result = exec("send", "x".repeat(1500));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertError(result, "AutobahnClient.Send", "ERROR");
    }
}
