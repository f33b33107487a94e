package com.ellerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.ellerix.background.notification.DCoreService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of the app under Robolectric: MainActivity launched as the launcher would, the
 * real DCoreService bound as Android would bind it, Cordova's bridge opened as cordova.js opens
 * it, and the user's taps and answers. The console and the tests both drive the app through it.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<DCoreService> service = Robolectric.buildService(DCoreService.class).create();
    public final ActivityController<MainActivity> activity;
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbacks = 0;
    private final List<Result> unclaimed = new ArrayList<>();

    /** One plugin result as cordova.js receives it. */
    public static class Result {
        public final String callbackId;
        public final String status;
        public final boolean keep;
        public final String payload;

        Result(String callbackId, String status, boolean keep, String payload) {
            this.callbackId = callbackId;
            this.status = status;
            this.keep = keep;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return callbackId + " " + status + " keep=" + keep + " " + payload;
        }
    }

    public AppHost() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DCoreService.class),
                service.get().onBind(new Intent(app, DCoreService.class)));
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        WebView webView = activity.get().findViewById(100);
        String url = webView.getUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args); returns the callback id. */
    public String exec(String service, String action, String args) throws Exception {
        String callbackId = service + ++callbacks;
        unclaimed.addAll(decode(bridge.exec(secret, service, action, callbackId, args)));
        return callbackId;
    }

    /** Runs what waits on the main thread and takes the results that the bridge queued. */
    private void fetch() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        unclaimed.addAll(decode(bridge.retrieveJsMessages(secret, false)));
    }

    /** The results that arrived since the last call, oldest first. */
    public List<Result> poll() throws Exception {
        fetch();
        List<Result> results = new ArrayList<>(unclaimed);
        unclaimed.clear();
        return results;
    }

    /** The next result for the callback, waiting up to ten seconds; null if none came. */
    public Result await(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            fetch();
            for (Result result : unclaimed) {
                if (result.callbackId.equals(callbackId)) {
                    unclaimed.remove(result);
                    return result;
                }
            }
        }
        return null;
    }

    /** Cordova's packed messages: "LENGTH MESSAGE" repeated, each plugin result "S|F KEEP STATUS ID PAYLOAD". */
    private static List<Result> decode(String messages) {
        List<Result> results = new ArrayList<>();
        for (int at = 0; messages != null && at < messages.length(); ) {
            int space = messages.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            at = end;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            String status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, idStart - 1))].name();
            String payload = message.substring(idEnd + 1);
            switch (payload.charAt(0)) {
                case 's': case 'n': payload = payload.substring(1); break;
                case 't': payload = "true"; break;
                case 'f': payload = "false"; break;
                case 'N': payload = "null"; break;
                default: break;
            }
            results.add(new Result(message.substring(idStart, idEnd), status, message.charAt(1) == '1', payload));
        }
        return results;
    }

    /** The notifications the app shows, oldest first. */
    public List<StatusBarNotification> notifications() {
        StatusBarNotification[] active = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        List<StatusBarNotification> list = new ArrayList<>(Arrays.asList(active));
        list.sort(Comparator.comparingInt(StatusBarNotification::getId));
        return list;
    }

    /** Taps the newest notification: its content intent reaches the activity, and auto-cancel removes it. */
    public void tap() {
        List<StatusBarNotification> list = notifications();
        StatusBarNotification newest = list.get(list.size() - 1);
        activity.newIntent(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
        if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(newest.getTag(), newest.getId());
        }
    }

    /**
     * The user's answer to the last permission request, delivered as Android delivers it: one
     * answer a permission in order, or one for all. The system then holds the granted ones.
     */
    public void answerPermissions(boolean... grants) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        for (int index = 0; index < names.length; index++) {
            boolean grant = grants[grants.length == 1 ? 0 : index];
            results[index] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) {
                shadowOf(app).grantPermissions(names[index]);
            }
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }
}
