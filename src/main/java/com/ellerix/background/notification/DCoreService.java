/*
 * Runs a bound service whose binder calls either set volatile fields at once or queue a login or
 * logout on a single-thread executor. A successful login schedules poll on that same executor, so
 * login, logout, polling and endSession never overlap, and the non-volatile signature and polling
 * fields are only touched on that thread. Each poll sends the token and foreground flag, reports a
 * changed signature and posts the notifications it returns. Any non-200 poll clears the token,
 * which is what isConnected reports. All listener calls and log posts also happen on the executor
 * thread.
 */
package com.ellerix.background.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ellerix.background.notification.request.RequestUtility;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the session with the DCore server for ServiceController. Every request runs on one
 * background executor, and the results reach the page through the IDCoreListener.
 */
public class DCoreService extends Service {
    private final String TAG = "DCoreService";
    private static final String CHANNEL_ID = "dcore";
    /**
     * Used both as the delay before the first poll and as the gap between the end of one poll and
     * the start of the next.
     */
    private static final int POLL_SECONDS = 2;

    /**
     * One thread, so queued logins, logouts and polls run strictly one after another, in the order
     * they were submitted.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final RequestUtility requestUtility = new RequestUtility();
    /**
     * Cancelled and cleared by endSession, and doLogin calls endSession before it schedules again,
     * so at most one polling schedule exists.
     */
    private ScheduledFuture<?> polling;
    /**
     * Gives each posted notification its own id and PendingIntent request code; it restarts at 0
     * with the service, so the first notification gets 1.
     */
    private int notificationId = 0;

    /**
     * Written on binder threads and read on the executor, hence volatile; only setListener
     * replaces it.
     */
    private volatile IDCoreListener listener = new IDCoreListener.Default();
    /**
     * The project, logger server and foreground flag are set by binder calls on other threads and
     * read by the executor, so they are volatile.
     */
    private volatile String project;
    private volatile String loggerServer;
    private volatile boolean foreground = true;
    /**
     * Base URL taken from the last login's Server key; "/login", "/poll" and "/logout" are
     * appended to it.
     */
    private volatile String server;
    // The DrmToken of the session; null while the service holds none.
    private volatile String token;
    /**
     * The last signature seen, read and written only on the executor; poll compares each new one
     * against it.
     */
    private String signature;

    /**
     * Setters take effect at once on the calling binder thread, while login and logout only queue
     * work, so a remote caller returns before any HTTP request is made.
     */
    private final IDCoreServiceInterface.Stub binder = new IDCoreServiceInterface.Stub() {
        @Override public void setListener(IDCoreListener newListener) { listener = newListener; }

        @Override public void login(String loginInfo) { executor.execute(() -> doLogin(loginInfo)); }

        @Override public void logout() { executor.execute(DCoreService.this::doLogout); }

        // True from a 200 login until logout, a failed poll or the start of the next login
        // attempt.
        @Override public boolean isConnected() { return token != null; }

        @Override public void setProject(String newProject) { project = newProject; }

        @Override public void setLoggerServer(String newLoggerServer) { loggerServer = newLoggerServer; }

        @Override public void setForegroundStatus(boolean isForeground) { foreground = isForeground; }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Restores the project saved under "project", so a recreated service logs in with it
        // before any setProject call; it is null if nothing was saved.
        project = PreferenceManager.getDefaultSharedPreferences(this).getString("project", null);
        // From Android O a notification must name an existing channel, and showNotification posts
        // to this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "DCore", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cancels the polling schedule and any queued login or logout, and interrupts a request
        // already running.
        executor.shutdownNow();
        super.onDestroy();
    }

    /** The request parameters every call starts with: the project, when one is set. */
    private HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        // Without a project the key is left out, not sent empty.
        if (project != null) {
            params.put("Project", project);
        }
        return params;
    }

    /** The error body's text, or a short message when the server never answered. */
    private static String errorText(RequestUtility.Response response) {
        return response.getError() != null ? response.getError().getText() : "No response from server";
    }

    /**
     * Posts every key of the login JSON but Server, which names the server's base URL. A 200
     * starts the session and its polling; anything else is reported as a failed login.
     */
    private void doLogin(String loginInfo) {
        try {
            JSONObject info = new JSONObject(loginInfo);
            HashMap<String, String> params = params();
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Server is the target, not a parameter. A key named Project in the login JSON
                // overrides the one that params() put in.
                if (!key.equals("Server")) {
                    params.put(key, info.getString(key));
                }
            }
            // The current session is stopped before the server is replaced, so a failed login
            // leaves the service disconnected and the old polling never posts to the new server.
            endSession();
            // A missing Server key, or input that is not JSON, lands in the JSONException branch
            // and is reported as a login failure with code -1.
            server = info.getString("Server");
            RequestUtility.Response response = requestUtility.sendPost(server + "/login", params);
            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                loginFail(response.getCode(), errorText(response));
                return;
            }
            JSONObject result = new JSONObject(response.getResult().getText());
            signature = result.getString("Signature");
            token = result.getString("DrmToken");
            // Scheduled only after the token and signature are set, so the first poll, two seconds
            // later, already sends the new token.
            polling = executor.scheduleWithFixedDelay(this::poll, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
            log("Login success: " + result.getString("Account"));
            listener.onLoginSuccess(result.getInt("Code"), result.getString("Account"), token, signature);
        } catch (JSONException e) {
            loginFail(-1, e.getMessage());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void loginFail(int code, String message) {
        log("Login fail: " + code + " " + message);
        try {
            listener.onLoginFail(code, message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the foreground status and takes the new signature and notifications. Any answer
     * but 200 ends the session.
     */
    private void poll() {
        // With no session held, nothing is sent.
        if (token == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Token", token);
        // Sent as "true" or "false", whichever setForegroundStatus last set.
        params.put("Foreground", String.valueOf(foreground));
        RequestUtility.Response response = requestUtility.sendPost(server + "/poll", params);
        try {
            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                // The session ends before the listener is told, so isConnected already answers
                // false when it hears, for example, onConnectionClose(401, error text).
                endSession();
                log("Connection closed: " + response.getCode() + " " + errorText(response));
                listener.onConnectionClose(response.getCode(), errorText(response));
                return;
            }
            JSONObject result = new JSONObject(response.getResult().getText());
            String newSignature = result.getString("Signature");
            // Only a changed signature is reported; an unchanged one costs no listener call.
            if (!newSignature.equals(signature)) {
                signature = newSignature;
                listener.updateSignature(signature);
            }
            JSONArray notifications = result.getJSONArray("Notifications");
            // Notifications are shown in array order. An entry missing Param, Title or Text throws
            // and skips the entries after it in this poll.
            for (int index = 0; index < notifications.length(); index++) {
                showNotification(notifications.getJSONObject(index));
            }
        } catch (JSONException | RemoteException e) {
            Log.e(TAG, "Poll fail", e);
        }
    }

    private void doLogout() {
        // Without a session no request is made and the listener hears nothing.
        if (token == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Token", token);
        // The answer is not checked; the session ends locally whatever the server replies.
        requestUtility.sendPost(server + "/logout", params);
        endSession();
        log("Logout");
        try {
            // Code 0 with "Logout" marks a close the page asked for, whereas a poll failure
            // carries the server's code.
            listener.onConnectionClose(0, "Logout");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void endSession() {
        if (polling != null) {
            // false means a running poll is not interrupted. endSession runs on the executor
            // itself, so no other poll can be running.
            polling.cancel(false);
            polling = null;
        }
        token = null;
    }

    /** A tap opens the app's launch activity with the notification's Param in the extra "param". */
    private void showNotification(JSONObject notification) throws JSONException {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The extra carries the Param object serialized as JSON text.
        intent.putExtra("param", notification.getJSONObject("Param").toString());
        // Incremented first, so ids start at 1. A distinct request code keeps each PendingIntent
        // separate; otherwise FLAG_UPDATE_CURRENT would rewrite the extra of an earlier one whose
        // intent differs only in extras.
        notificationId++;
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.getString("Title"))
                .setContentText(notification.getString("Text"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
    }

    /** Writes the line to Log and, when a logger server is set, posts it there with the project. */
    private void log(String message) {
        Log.i(TAG, message);
        // Each message goes through params(), so a line sent after setProject carries the new
        // project.
        if (loggerServer != null) {
            HashMap<String, String> params = params();
            params.put("Message", message);
            requestUtility.sendPost(loggerServer, params);
        }
    }
}
