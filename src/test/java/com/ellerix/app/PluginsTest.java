/*
 * Drives ServiceController and DeviceInfo through AppHost's bridge as the page would, with a new
 * DCoreServer and AppHost for each test. Each test checks both the plugin results and the requests
 * the server received. Lines the server hands to record are searched by recorded; tests look in
 * them for a path, its parameters and "-> status". Asynchronous outcomes are read with await or
 * waitFor, each bounded to about ten seconds.
 */
package com.ellerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ellerix.background.notification.DCoreService;
import com.ellerix.background.notification.IDCoreServiceInterface;
import com.ellerix.background.notification.request.RequestUtility;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.DCoreServer;

/** The page's calls to both plugins, through the bridge, against the DCore server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Synchronized because server threads add lines while the test thread reads them.
     */
    private final List<String> record = Collections.synchronizedList(new ArrayList<>());
    private DCoreServer server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        // The only listed account is alice with password secret; the wrong-password test relies on
        // this.
        server = new DCoreServer(0, Collections.singletonList("alice:secret"), record::add);
        host = new AppHost();
    }

    @After
    public void stop() {
        // Destroying the service shuts its executor down, so polling stops before the server goes
        // away.
        host.service.destroy();
        server.stop();
    }

    /**
     * Args become a JSON array; for example, call(..., "setBadge", 3) sends "[3]". The result is
     * null if none came within ten seconds.
     */
    private AppHost.Result call(String service, String action, Object... args) throws Exception {
        return host.await(host.exec(service, action, new JSONArray(Arrays.asList(args)).toString()));
    }

    /**
     * Only sends the action and returns its callback id. Later results are claimed by await or
     * dropped by poll.
     */
    private String register(String action) throws Exception {
        return host.exec("ServiceController", action, "[]");
    }

    private String loginJson(String password) throws Exception {
        return new JSONObject().put("Server", server.url()).put("Account", "alice").put("Password", password).toString();
    }

    /**
     * The login JSON is sent as one string element of the args array, so the plugin receives JSON
     * text, not an object.
     */
    private String login(String password) throws Exception {
        return host.exec("ServiceController", "login", new JSONArray().put(loginJson(password)).toString());
    }

    /** The server operator's call for alice's sessions. */
    private void operator(String path, String... pairs) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Account", "alice");
        for (int index = 0; index < pairs.length; index += 2) {
            params.put(pairs[index], pairs[index + 1]);
        }
        assertEquals(200, new RequestUtility().sendPost(server.url() + path, params).getCode());
    }

    private boolean recorded(String... parts) {
        // A synchronized list must be locked by hand while it is streamed, since the server may
        // add lines meanwhile.
        synchronized (record) {
            return record.stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 500 times at 20 ms each, about ten seconds. The final assert fails the
        // test if the condition never held.
        for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean noResultFor(String callbackId) throws Exception {
        // host.poll drains every pending result, so results for other callbacks are discarded too.
        return host.poll().stream().noneMatch(result -> result.callbackId.equals(callbackId));
    }

    @Test
    public void loginAnswersWithTheSessionAndReportsTheConnectionReady() throws Exception {
        // The ANDROID_ID set here is expected to reach the login request as DeviceToken.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        String ready = register("registerConnectionReady");
        String disconnected = register("registerDisconnected");
        AppHost.Result login = host.await(login("secret"));
        assertEquals("OK", login.status);
        JSONObject answer = new JSONObject(login.payload);
        assertEquals(0, answer.getInt("Code"));
        assertEquals("alice", answer.getString("Message"));
        // The connection-ready result must carry the same token that the login answered with.
        JSONObject connection = new JSONObject(host.await(ready).payload);
        assertEquals(answer.getString("Token"), connection.getString("token"));
        assertTrue(recorded("/login", "Account=alice", "DeviceToken=device-1", "-> 200"));
        waitFor(() -> recorded("/poll", "Token=" + connection.optString("host"), "-> 200"));
        // While polling goes on, isConnected answers true and the disconnected callback stays
        // silent.
        assertEquals("true", call("ServiceController", "isConnected").payload);
        assertTrue(noResultFor(disconnected));
    }

    @Test
    public void wrongPasswordRejectsLoginAndReportsDisconnected() throws Exception {
        String ready = register("registerConnectionReady");
        String disconnected = register("registerDisconnected");
        AppHost.Result login = host.await(login("wrong"));
        String failure = "{\"Code\":401,\"Message\":\"Wrong account or password\"}";
        assertEquals("ERROR", login.status);
        assertEquals(failure, login.payload);
        AppHost.Result disconnect = host.await(disconnected);
        assertEquals("OK", disconnect.status);
        assertEquals(failure, disconnect.payload);
        assertEquals("false", call("ServiceController", "isConnected").payload);
        assertTrue(noResultFor(ready));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        host.await(login("secret"));
        AppHost.Result logout = call("ServiceController", "logout");
        assertEquals("OK", logout.status);
        assertEquals("{\"Message\":\"Logout success\"}", logout.payload);
        // The server must have seen the logout answered with 200, and isConnected must then be
        // false.
        assertTrue(recorded("/logout", "-> 200"));
        assertEquals("false", call("ServiceController", "isConnected").payload);
    }

    @Test
    public void logoutWhileNotConnectedIsAnsweredByTheNextLogin() throws Exception {
        String logout = register("logout");
        Thread.sleep(300);
        assertTrue(noResultFor(logout));
        String login = login("secret");
        AppHost.Result answer = host.await(logout);
        assertEquals("OK", answer.status);
        assertEquals("{\"Message\":\"Logout success\"}", answer.payload);
        assertEquals("OK", host.await(login).status);
    }

    @Test
    public void closedConnectionReportsDisconnected() throws Exception {
        String disconnected = register("registerDisconnected");
        host.await(login("secret"));
        // The test expects the next poll after /kick to fail. DCoreService.poll then ends the
        // session and passes the code and error text, here 401 and "Session closed", to the
        // disconnected callback.
        operator("/kick");
        AppHost.Result disconnect = host.await(disconnected);
        assertEquals("OK", disconnect.status);
        assertEquals("{\"Code\":401,\"Message\":\"Session closed\"}", disconnect.payload);
        assertEquals("false", call("ServiceController", "isConnected").payload);
    }

    @Test
    public void tapOnANotificationDeliversItsParam() throws Exception {
        String click = register("registerClickNotification");
        host.await(login("secret"));
        // The next poll returns the sent notification, and showNotification posts it with its
        // Param as the extra.
        operator("/send", "Title", "Hello", "Text", "News", "Param", "{\"id\":7}");
        waitFor(() -> !host.notifications().isEmpty());
        Notification shown = host.notifications().get(0).getNotification();
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap delivers the content intent to the activity. Its Param comes back on the click
        // callback, which is kept for further taps, and auto-cancel removes the notification.
        host.tap();
        AppHost.Result tapped = host.await(click);
        assertEquals("OK", tapped.status);
        assertEquals("{\"id\":7}", tapped.payload);
        assertTrue(tapped.keep);
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void everyNewSignatureIsReported() throws Exception {
        // poll reports only a changed signature, so each /sign is awaited as one more result on
        // the same kept callback.
        String updated = register("registerSignatureUpdated");
        String first = new JSONObject(host.await(login("secret")).payload).getString("Token");
        operator("/sign");
        AppHost.Result second = host.await(updated);
        operator("/sign");
        AppHost.Result third = host.await(updated);
        assertEquals("OK", third.status);
        // The first update is compared with the token the login answered with.
        assertNotEquals(first, second.payload);
        assertNotEquals(second.payload, third.payload);
    }

    @Test
    public void simpleActionsAnswerAtOnce() throws Exception {
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // getDeviceId must answer the ANDROID_ID, and an unknown action must be rejected with
        // "Invalid command".
        assertEquals("device-1", call("ServiceController", "getDeviceId").payload);
        assertEquals("OK", call("ServiceController", "isSupportTokenLogin").status);
        AppHost.Result unknown = call("ServiceController", "nope");
        assertEquals("ERROR", unknown.status);
        assertEquals("Invalid command", unknown.payload);
    }

    @Test
    public void projectIsKeptUntilBindingThenSavedAndLogged() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Set before the service is bound, the project is not yet saved to preferences, yet it
        // still reaches the login as Project=early.
        call("ServiceController", "setProject", "early");
        assertNull(preferences.getString("project", null));
        host.await(login("secret"));
        assertTrue(recorded("/login", "Project=early"));
        // Once bound, setProject also saves the project.
        call("ServiceController", "setProject", "late");
        assertEquals("late", preferences.getString("project", null));
        call("ServiceController", "setLoggerServer", server.url() + "/log");
        operator("/kick");
        // params() reads the project anew for each log post, so the close logged after /kick
        // carries late.
        waitFor(() -> recorded("/log", "Message=Connection closed: 401 Session closed", "Project=late"));

        // A new service reads "project" in onCreate, so its login carries late without any
        // setProject call. asInterface returns the Stub itself here, in the same process.
        ServiceController<DCoreService> restarted = Robolectric.buildService(DCoreService.class).create();
        IDCoreServiceInterface.Stub.asInterface(restarted.get().onBind(new Intent())).login(loginJson("secret"));
        waitFor(() -> recorded("/login", "Project=late"));
        restarted.destroy();
    }

    @Test
    public void setBadgeBroadcastsTheCountAndZeroClearsNotifications() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted beforehand, which setBadge 0 must clear.
        notifications.notify(1, new Notification.Builder(host.app, "dcore").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals("OK", call("ServiceController", "setBadge", 3).status);
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // The badge broadcast must be the last one sent.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals("com.ellerix.app", badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertFalse(host.notifications().isEmpty());
        assertEquals("OK", call("ServiceController", "setBadge", 0).status);
        assertTrue(host.notifications().isEmpty());
        // A string, a fraction and a negative count are each rejected.
        for (Object invalid : new Object[] {"2", 2.5, -1}) {
            AppHost.Result result = call("ServiceController", "setBadge", invalid);
            assertEquals("ERROR", result.status);
            assertEquals("Arguments is invalid", result.payload);
        }
    }

    @Test
    public void lifecycleReachesTheServiceAndTheServer() throws Exception {
        host.await(login("secret"));
        host.activity.pause();
        // Pausing must reach the service, so a later poll sends Foreground=false.
        waitFor(() -> recorded("/poll", "Foreground=false"));
        // Dropping the earlier lines makes the next wait match only polls sent after resume.
        record.clear();
        host.activity.resume();
        waitFor(() -> recorded("/poll", "Foreground=true"));
        host.activity.pause().stop().destroy();
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // Destroying the activity must end with a "DCoreServiceDestroyed" broadcast.
        assertEquals("DCoreServiceDestroyed", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void deviceInfoAnswersTheDeviceFacts() throws Exception {
        AppHost.Result info = call("DeviceInfo", "getDeviceInfo");
        assertEquals("OK", info.status);
        JSONObject facts = new JSONObject(info.payload);
        // Off Wi-Fi the address comes from the device's interfaces, never Wi-Fi's unset 0.0.0.0.
        assertNotEquals("0.0.0.0", facts.optString("LocalIP"));
        assertTrue(facts.has("SerialNumber") && facts.has("MacAddress"));
        // PhoneNumber must be absent here, since no phone permission has been granted yet.
        assertFalse(facts.has("PhoneNumber"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(host.app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // Once the Wi-Fi connection info has an address, LocalIP reports it.
        assertEquals("192.168.1.20", new JSONObject(call("DeviceInfo", "getDeviceInfo").payload).getString("LocalIP"));
        assertEquals("INVALID_ACTION", call("DeviceInfo", "nope").status);
    }

    @Test
    public void permissionRequestNamesTheFirstDeniedOrGrantsAll() throws Exception {
        String partly = host.exec("DeviceInfo", "requestPermission", "[]");
        // The seven answers follow the requested permissions in order. The first denied one, the
        // third, is expected to be ACCESS_WIFI_STATE, and only it is named.
        host.answerPermissions(true, true, false, false, false, false, false);
        AppHost.Result denied = host.await(partly);
        assertEquals("ERROR", denied.status);
        assertEquals("{\"message\":\"Cannot get permission: android.permission.ACCESS_WIFI_STATE\"}", denied.payload);

        String granted = host.exec("DeviceInfo", "requestPermission", "[]");
        // A single answer covers every requested permission; afterwards the system holds
        // READ_PHONE_STATE as granted.
        host.answerPermissions(true);
        assertEquals("OK", host.await(granted).status);
        assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission("android.permission.READ_PHONE_STATE"));
    }
}
