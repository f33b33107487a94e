/*
 * Bridges a Cordova JavaScript layer to DCoreService, a background service in this app reached
 * through an AIDL binder. execute runs each action on Cordova's thread pool. login stores the JSON
 * parameters and restarts and binds the service. When the binder arrives, onServiceReady pushes
 * the cached project and logger server and posts the actual login call. Replies come back later
 * from the IDCoreListener installed on the service, which answers the pending login and logout
 * callbacks and the callbacks registered through the register actions; dcoreService is the shared
 * handle that most methods test before calling the service.
 */
package com.ellerix.background.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each callback field holds at most one JavaScript callback, so registering the same kind again
 * replaces the earlier one, which then receives nothing more.
 */
public class ServiceController extends CordovaPlugin {
    private final String TAG = "ServiceController";

    /**
     * Raw JSON string from the most recent login action; onServiceReady parses it and adds
     * DeviceToken before handing it to the service.
     */
    private String loginInfo = null;

    /**
     * Binder proxy to the service, non-null only from onServiceConnected until unBindService.
     */
    private IDCoreServiceInterface dcoreService = null;
    /**
     * Pending login reply; answered and cleared by the first onLoginSuccess, onLoginFail or
     * onConnectionClose.
     */
    private CallbackContext loginCallback = null;
    /**
     * Pending logout reply; completed with "Logout success" either by onConnectionClose or by the
     * next startService, and then cleared.
     */
    private CallbackContext logoutCallback;
    private CallbackContext clickNotificationCallback = null;
    private CallbackContext signatureUpdatedCallback = null;
    /**
     * connectionReadyCallback and disconnectCallback are one-shot: each is nulled after its first
     * event, so the page must register again to hear the next one.
     */
    private CallbackContext connectionReadyCallback = null;
    private CallbackContext disconnectCallback = null;
    /**
     * project and loggerServer are cached so values set before the binder exists can still be
     * pushed in onServiceReady.
     */
    private String project;
    private String loggerServer;

    /**
     * Always returns true, even for unknown actions, because the real reply is sent later from the
     * thread pool; an unknown action gets an ERROR "Invalid command" result instead.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

        // Any exception thrown inside, including a JSONException from a missing or mistyped
        // argument, is reported by the catch below as JSON_EXCEPTION with the exception's message.
        cordova.getThreadPool().execute(() -> {
            try {
                switch (action) {
                    case "login":
                        String param = args.getString(0);
                        loginCallback = callbackContext;
                        PluginResult ret = login(param);
                        // login always returns NO_RESULT, so the callback is kept open and the
                        // real outcome arrives later from the service listener.
                        if (ret.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                            ret.setKeepCallback(true);
                        }
                        loginCallback.sendPluginResult(ret);
                        break;
                    case "logout":
                        logoutCallback = callbackContext;
                        PluginResult result = logout();
                        // Kept open for the same reason; when the service isn't connected no
                        // logout call is made, and the callback waits for onConnectionClose or the
                        // next login to complete it.
                        if (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                            result.setKeepCallback(true);
                        }
                        callbackContext.sendPluginResult(result);
                        break;
                    case "getDeviceId":
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, getDeviceId()));
                        break;
                    case "registerClickNotification":
                        clickNotificationCallback = callbackContext;
                        PluginResult clickNotificationResult = new PluginResult(PluginResult.Status.NO_RESULT);
                        // NO_RESULT with keepCallback makes Cordova hold the JavaScript callback
                        // so later events can be delivered on it; the other register actions below
                        // work the same way.
                        clickNotificationResult.setKeepCallback(true);
                        clickNotificationCallback.sendPluginResult(clickNotificationResult);
                        break;
                    case "registerSignatureUpdated":
                        signatureUpdatedCallback = callbackContext;
                        PluginResult signatureUpdatedResult = new PluginResult(PluginResult.Status.NO_RESULT);
                        signatureUpdatedResult.setKeepCallback(true);
                        signatureUpdatedCallback.sendPluginResult(signatureUpdatedResult);
                        break;
                    case "registerConnectionReady":
                        connectionReadyCallback = callbackContext;
                        PluginResult connectionReadyResult = new PluginResult(PluginResult.Status.NO_RESULT);
                        connectionReadyResult.setKeepCallback(true);
                        connectionReadyCallback.sendPluginResult(connectionReadyResult);
                        break;
                    case "registerDisconnected":
                        disconnectCallback = callbackContext;
                        PluginResult disconnectResult = new PluginResult(PluginResult.Status.NO_RESULT);
                        disconnectResult.setKeepCallback(true);
                        disconnectCallback.sendPluginResult(disconnectResult);
                        break;
                    case "isSupportTokenLogin":
                        // Answers OK with no payload and without checking anything.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                        break;
                    case "isConnected":
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isConnected()));
                        break;
                    case "setProject":
                        project = args.getString(0);
                        // Only while bound is the project written to the default preferences, with
                        // a synchronous commit, and sent to the service; otherwise the field alone
                        // keeps it for onServiceReady.
                        if(dcoreService != null && project != null){
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity()).edit();
                            editor.putString("project",project);
                            editor.commit();
                            dcoreService.setProject(project);
                        }
                        // Replies with the current connection state, not with the stored value.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isConnected()));
                        break;
                    case "setLoggerServer":
                        loggerServer = args.getString(0);
                        // Unlike the project, the logger server is not written to preferences.
                        if(dcoreService != null && loggerServer != null){
                            dcoreService.setLoggerServer(loggerServer);
                        }
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isConnected()));
                        break;
                    case "setBadge":
                        // -1 marks an unusable argument. Only a value the JSONArray holds as an
                        // Integer is accepted: [5] sets 5, while ["5"], [5.5] or [] leave -1 and
                        // get the ERROR reply, and an explicit -1 is rejected the same way.
                        int count = -1;
                        if(args.length() > 0) {
                            if(args.get(0) instanceof Integer) {
                                count = args.getInt(0);
                            }
                        }
                        if(count != -1) {
                            setBadge(count);
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                        } else {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Arguments is invalid"));
                        }
                        break;
                    default:
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"Invalid command"));
                        break;
                }

            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            }
        });
        return true;
    }

    /**
     * Sends a BADGE_COUNT_UPDATE broadcast naming this package and its launcher activity. When no
     * launcher activity is found it returns without broadcasting or cancelling anything, yet the
     * action still replies OK.
     */
    private void setBadge(int count) {
        Context context = cordova.getActivity();
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        // A count of 0 also cancels all of this app's notifications before the zero badge is
        // broadcast.
        if(count == 0){
            NotificationManager notifyMgr = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if(notifyMgr != null) {
                notifyMgr.cancelAll();
            }else{
                Log.e(TAG, "Cannot find notify manager.");
            }
        }
        context.sendBroadcast(intent);
    }

    /**
     * Lists every activity that handles MAIN with the LAUNCHER category and returns the first one
     * from this package, compared case-insensitively; null when none matches.
     */
    private String getLauncherClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }
    /**
     * Only stores the parameter and restarts the service; the login itself is sent later in
     * onServiceReady, and the listener supplies the real reply.
     */
    private PluginResult login(String param) {
        this.loginInfo = param;
        Log.i(TAG, "Save login parameter");
        startService();

        return new PluginResult(PluginResult.Status.NO_RESULT);
    }

    /**
     * Calls the service only when isConnected is true; a RemoteException is printed and the
     * callback stays pending.
     */
    private PluginResult logout() {
        Log.i(TAG, "Call service logout");

        if (isConnected()) {
            try {
                dcoreService.logout();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return new PluginResult(PluginResult.Status.NO_RESULT);
    }

    /**
     * False when unbound or when the remote call throws; otherwise the service's own answer.
     */
    private boolean isConnected() {
        try {
            boolean isConnected = dcoreService != null && dcoreService.isConnected();
            Log.d(TAG, "mService is connected: " + isConnected);
            return isConnected;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Announces the teardown with a "DCoreServiceDestroyed" broadcast. A bound service is unbound
     * and, as it was also started, keeps running.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "cordova plugin is destroyed");
        super.onDestroy();
        unBindService();
        // Sent after unbinding, so dcoreService is already null when the broadcast goes out.
        Intent intent = new Intent("DCoreServiceDestroyed");
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        Activity activity = cordova.getActivity();
        activity.sendBroadcast(intent);
    }

    /**
     * Finds DCoreService among running services by class name. Returns false when the
     * ActivityManager is missing, when the list is null, or when getRunningServices throws a
     * NullPointerException.
     */
    private boolean isServiceRunning() {
        Activity activity = cordova.getActivity();
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = null;
        if (manager != null) {
            try {
                runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (runningServices == null) return false;

        for (ActivityManager.RunningServiceInfo service : runningServices) {
            String className = service.service.getClassName();
            if (DCoreService.class.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private void startService() {
        // A new login completes any logout still waiting before the service is restarted.
        if(logoutCallback != null){
            logoutCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(){{
                try {
                    put("Message", "Logout success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }}));
            logoutCallback = null;
        }
        Activity activity = cordova.getActivity();
        Intent intent = new Intent(activity, DCoreService.class);
        intent.setPackage(activity.getPackageName());
        // Tagged with type=manualLogin; the same intent is used to stop, start and bind.
        intent.putExtra("type", "manualLogin");

        // Unbinding first releases this plugin's binding, which would otherwise keep the service
        // alive through stopService.
        if (isServiceRunning()) {
            Log.i(TAG, "Service is running");

            unBindService();

            // stop original service
            activity.stopService(intent);

        } else {
            Log.i(TAG, "Service isn't running");
        }
        Log.i(TAG, "Start new service");
        activity.startService(intent);

        try {
            Log.i(TAG, "Bind service");
            
            // After unBindService above, dcoreService is null whenever the service was running, so
            // that path always rebinds. Binding leads to onServiceConnected, which calls
            // onServiceReady; the else branch reuses the held binder directly.
            if (dcoreService == null) {
                Log.i(TAG, "Original service doesn't exist");
                activity.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
            } else {
                Log.i(TAG, "Original service is exist");
                onServiceReady();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Does nothing while no binder is held, as a connection that was never bound can't be unbound.
     */
    private void unBindService() {
        if (dcoreService == null) { return; }
        Log.i(TAG, "Unbind service");
        Activity activity = cordova.getActivity();
        activity.unbindService(serviceConn);
        dcoreService = null;
    }

    /**
     * Wraps the binder, installs the listener that routes service events to the stored callbacks,
     * then starts the login through onServiceReady.
     */
    private ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "Service is connected");

            dcoreService = IDCoreServiceInterface.Stub.asInterface(binder);
            
            try {
                // Each listener method answers whichever callbacks are set at that moment and
                // nulls the one-shot ones, so a callback registered after an event never sees that
                // event.
                dcoreService.setListener(new IDCoreListener.Stub() {
                    @Override public void updateSignature(String signature) {
                        Log.i(TAG, signature);

                        if (signatureUpdatedCallback != null) {
                            // Kept open, so every later signature reaches the same callback.
                            PluginResult signatureResult = new PluginResult(PluginResult.Status.OK, signature);
                            signatureResult.setKeepCallback(true);
                            signatureUpdatedCallback.sendPluginResult(signatureResult);
                        }
                    }
                    // The login callback gets Code, Message (the dcAccount value) and Token (the
                    // signature); connectionReady gets host (the drmToken value) and token (the
                    // signature).
                    @Override public void onLoginSuccess(final int code, final String dcAccount, final String drmToken, final String signature) {
                        Log.i(TAG, "Service connection is login success: " + dcAccount);

                        if (loginCallback != null) {
                            loginCallback.sendPluginResult(
                                    new PluginResult(PluginResult.Status.OK, new JSONObject(){{
                                        try {
                                            put("Code", code);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            put("Message", dcAccount);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            put("Token", signature);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }}));
                            loginCallback = null;
                        }

                        if (connectionReadyCallback != null){
                            connectionReadyCallback.sendPluginResult(
                                    new PluginResult(PluginResult.Status.OK, new JSONObject(){{
                                        try {
                                            put("host", drmToken);
                                            put("token", signature);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }}));
                            connectionReadyCallback = null;
                        }
                    }
                    // Fails the login callback with ERROR but sends OK to the disconnect callback,
                    // both carrying Code and Message.
                    @Override public void onLoginFail(final int code, final String message) {
                        Log.i(TAG, "Service connection is login fail: " + message);

                        if (loginCallback != null) {
                            loginCallback.sendPluginResult(
                                    new PluginResult(PluginResult.Status.ERROR, new JSONObject(){{
                                        try {
                                            put("Code", code);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            put("Message", message);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }}));
                            loginCallback = null;
                        }

                        if (disconnectCallback != null) {
                            disconnectCallback.sendPluginResult(
                                    new PluginResult(PluginResult.Status.OK, new JSONObject(){{
                                        try {
                                            put("Code", code);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            put("Message", message);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }}));
                            disconnectCallback = null;
                        }
                    }
                    // Same replies as onLoginFail, and also completes a pending logout, finishing
                    // the logout action begun in execute.
                    @Override
                    public void onConnectionClose(final int code, final String message) {
                        Log.i(TAG, "Service connection is closed: " + message);

                        if (loginCallback != null) {
                            loginCallback.sendPluginResult(
                                    new PluginResult(PluginResult.Status.ERROR, new JSONObject(){{
                                        try {
                                            put("Code", code);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            put("Message", message);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }}));
                            loginCallback = null;
                        }

                        if (disconnectCallback != null) {
                            disconnectCallback.sendPluginResult(
                                    new PluginResult(PluginResult.Status.OK, new JSONObject(){{
                                        try {
                                            put("Code", code);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            put("Message", message);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }}));
                            disconnectCallback = null;
                        }

                        if(logoutCallback != null) {
                            logoutCallback.sendPluginResult(
                                    new PluginResult(PluginResult.Status.OK, new JSONObject(){{
                                        try {
                                            put("Message", "Logout success");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }}));
                            logoutCallback = null;
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Runs even if installing the listener threw, so the login is still sent.
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, String.format("PID=%d, Service disconnected.", android.os.Process.myPid()));
        }
    };

    /**
     * ANDROID_ID, also sent by onServiceReady as DeviceToken.
     */
    private String getDeviceId()
    {
        return Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Holds the login still waiting on the handler; the runnable clears it after running.
     */
    private Runnable loginRunnable = null;
    /**
     * Built with the no-argument constructor, so posted runnables run on the looper of the thread
     * that created the plugin.
     */
    private Handler handler = new Handler();

    /**
     * Needs a non-null dcoreService; it is called only from startService's bound branch and from
     * onServiceConnected right after the binder is assigned.
     */
    private void onServiceReady() {
        try {
            // Result unused; a RemoteException here skips everything below, including the login.
            dcoreService.isConnected();

            // For example, a loginInfo of {"user":"a"} becomes
            // {"user":"a","DeviceToken":<ANDROID_ID>}; a string that isn't a JSON object throws
            // JSONException and no login is posted.
            JSONObject jsonObject = new JSONObject(loginInfo);
            jsonObject.put("DeviceToken", getDeviceId());

            // Both values are set synchronously before the login is queued, so the service already
            // has them when the login runs.
            if(project != null){
                dcoreService.setProject(project);
            }

            if(loggerServer != null){
                dcoreService.setLoggerServer(loggerServer);
            }

            // Drops a login posted by an earlier call that hasn't run yet, so two quick logins
            // send only the later one.
            handler.removeCallbacks(loginRunnable);
            loginRunnable = null;

            // The JSON is captured now. A later login() that changes loginInfo does not alter a
            // runnable already posted; it removes one still pending and posts its own.
            loginRunnable = () -> {
                try {
                    Log.i(TAG, "Start to login");
                    dcoreService.login(jsonObject.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                loginRunnable = null;
            };

            handler.post(loginRunnable);

        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the bound service the app left the foreground; skipped while unbound, and onResume
     * sends true the same way.
     */
    @Override
    public void onPause(boolean multitasking) {
        if (dcoreService != null) {
            try {
                dcoreService.setForegroundStatus(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        if (dcoreService != null) {
            try {
                dcoreService.setForegroundStatus(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When a click callback is registered and the new intent carries a "param" extra holding a
     * JSON object, that object is sent with the callback kept open. Intents without the extra, or
     * with invalid JSON, are dropped.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (clickNotificationCallback != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                if(bundle.containsKey("param")) {
                    try {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(bundle.getString("param")));
                        result.setKeepCallback(true);
                        clickNotificationCallback.sendPluginResult(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
