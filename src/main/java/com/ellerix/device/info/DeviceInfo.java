/*
 * Cordova plugin that gives JavaScript two actions: one reports device identifiers and one
 * requests a fixed set of runtime permissions. getDeviceInfo collects the local IP, serial number,
 * Wi-Fi MAC and phone number into one JSON object and sends it as OK. The permission flow spans
 * two calls: execute sends a kept NO_RESULT, permissionCheck stores the callback under a random
 * request code, and onRequestPermissionResult removes it and sends OK or an ERROR naming the first
 * denied permission. An unknown action returns false, and any exception inside an action is sent
 * back as JSON_EXCEPTION.
 */
package com.ellerix.device.info;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends CordovaPlugin {

  private final String TAG = "DeviceInfo";
  /**
   * Holds the pending permission callbacks, keyed by the request code as a decimal string; each
   * entry is removed when its result arrives.
   */
  private HashMap<String, CallbackContext> reqPermissionMap = new HashMap<>();

  @Override
  public boolean execute(final String action, final JSONArray arr, CallbackContext context) {
    try {
      switch (action) {
        case "getDeviceInfo":
          getDeviceInfo(context);
          break;
        case "requestPermission":
          PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
          // Keeping the callback lets the final OK or ERROR sent later from
          // onRequestPermissionResult still reach JavaScript.
          pr.setKeepCallback(true);
          context.sendPluginResult(pr);
          permissionCheck(context);
          break;
        default:
          // Returning false tells Cordova that the action is not handled by this plugin.
          return false;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Every exception is reported with the JSON_EXCEPTION status, whatever its type, carrying
      // its message.
      context.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ex.getMessage()));
    }

    return true;
  }

  private void permissionCheck(CallbackContext context) {
    // The cast yields 0 to 99; a second pending request that draws the same code replaces the
    // stored callback.
    int requestCode = (int) (Math.random() * 100);
    ArrayList<String> permissionList = new ArrayList<String>() {{
      add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      add(Manifest.permission.ACCESS_COARSE_LOCATION);
      add(Manifest.permission.ACCESS_WIFI_STATE);
      add(Manifest.permission.ACCESS_NETWORK_STATE);
      add(Manifest.permission.READ_PHONE_STATE);
      add(Manifest.permission.INTERNET);
      add(Manifest.permission.ACCESS_FINE_LOCATION);
    }};

    // Copied into an array because requestPermissions takes String[].
    String[] permissions = new String[permissionList.size()];
    for (int index = 0; index < permissionList.size(); index++) {
      permissions[index] = permissionList.get(index);
    }

    cordova.requestPermissions(this, requestCode, permissions);
    reqPermissionMap.put(String.valueOf(requestCode), context);
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    for (String p: permissions) {
      Log.i(TAG, p);
    }

    // Results for codes not in the map, including ones already answered, are ignored.
    if (!reqPermissionMap.containsKey(String.valueOf(requestCode))) {
      Log.i(TAG, "Skip request");
      return;
    }

    CallbackContext context = reqPermissionMap.remove(String.valueOf(requestCode));

    // Stops at the first denied entry: with grants [GRANTED, DENIED, DENIED] the message names
    // permissions[1] and no later entry is reported.
    for (int index = 0; index < grantResults.length; index++) {
      if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
        final int deniedIndex = index;
        context.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, new JSONObject() {{
          try {
            put("message", "Cannot get permission: " + permissions[deniedIndex]);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }}));
        return;
      }
    }

    // Reached when nothing was denied, which includes an empty grantResults array.
    context.sendPluginResult(new PluginResult(PluginResult.Status.OK));
  }

  private void getDeviceInfo(CallbackContext context) {
    String localIP = getIPAddress();
    Log.i(TAG, "Local IP = " + localIP);
    JSONObject info = new JSONObject();
    // Each field is put in its own try, so a failure on one field still lets the remaining fields
    // be sent.
    try { info.put("LocalIP", localIP); } catch (JSONException e) { e.printStackTrace(); }

    String serialNum = getSerialNumber();
    Log.i(TAG, "SerialNumber = " + serialNum);
    try { info.put("SerialNumber", serialNum); } catch (JSONException e) { e.printStackTrace(); }

    String macAddr = getMacAddress();
    Log.i(TAG, "MacAddress = " + macAddr);
    try { info.put("MacAddress", macAddr); } catch (JSONException e) { e.printStackTrace(); }

    String phoneNum = getPhoneNumber();
    Log.i(TAG, "PhoneNumber = " + phoneNum);
    // org.json removes the key when the value is null, so a missing phone number leaves no
    // PhoneNumber entry.
    try { info.put("PhoneNumber", phoneNum); } catch (JSONException e) { e.printStackTrace(); }

    context.sendPluginResult(new PluginResult(PluginResult.Status.OK, info));
  }

  private String getMacAddress() {
    WifiManager wifi = (WifiManager) cordova.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifi != null) {
      WifiInfo info = wifi.getConnectionInfo();
      if (info != null) {
        String macAddr = info.getMacAddress();
        // A WifiManager value equal to 02:00:00:00:00:00 is not accepted; lookup then moves to the
        // network interfaces.
        if (macAddr != null && !macAddr.equals("02:00:00:00:00:00")) {
          return macAddr;
        }
      }
    }

    try {
      List<NetworkInterface> intfs = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf: intfs) {
        // Only the interface named wlan0 (any case) is used; the loop returns on the first match.
        if (!intf.getName().equalsIgnoreCase("wlan0")) {
          continue;
        }

        byte[] macBytes = intf.getHardwareAddress();
        if (macBytes == null) {
          // wlan0 without a hardware address gives an empty string, unlike the fixed value
          // returned when wlan0 is absent.
          return "";
        }

        StringBuilder buf = new StringBuilder();
        for (byte macByte: macBytes) {
          // Each byte becomes two uppercase hex digits and a colon, with negative bytes printed
          // unsigned: {0x1A, -1} builds "1A:FF:", and the trailing colon is then removed to give
          // "1A:FF".
          buf.append(String.format("%02X:", macByte));
        }

        if (buf.length() > 0) {
          buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Returned when no interface is named wlan0 or the lookup throws.
    return "02:00:00:00:00:00";
  }

  private String getPhoneNumber() {
    // The number is looked up if any one of the three permissions is granted; null comes back only
    // when all three are missing.
    if (ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED 
      && ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED 
      && ActivityCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }

    TelephonyManager tm = (TelephonyManager) cordova.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      return tm.getLine1Number();
    }

    return null;
  }

  private String getSerialNumber() {
    String serial = Build.SERIAL;
    if (serial != null) {
      // ANDROID_ID is read only when Build.SERIAL is null.
      return serial;
    }

    return Settings.Secure.getString(cordova.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  private String getIPAddress() {
    String interfaceIP = null;
    Enumeration<NetworkInterface> interfaces = null;

    try {
      interfaces = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      e.printStackTrace();
    }

    WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    String wifiIP = null;
    if (wifiManager != null) {
      int wifiAddress = wifiManager.getConnectionInfo().getIpAddress();
      // Without a Wi-Fi connection the address is 0, so the interfaces are asked instead.
      if (wifiAddress != 0) { wifiIP = Formatter.formatIpAddress(wifiAddress); }
    }

    if (wifiIP != null) {
      return wifiIP;
    }

    // Fall back to the first non-loopback address of any interface
    outer:
    while (interfaces != null && interfaces.hasMoreElements()) {
      NetworkInterface inf = interfaces.nextElement();
      Enumeration<InetAddress> addresses = inf.getInetAddresses();
      while (addresses.hasMoreElements()) {
        InetAddress addr = addresses.nextElement();
        // The address family is not checked, so the first match can be an IPv6 address, depending
        // on enumeration order.
        if (!addr.isLoopbackAddress()) {
          interfaceIP = addr.getHostAddress();
          break outer;
        }
      }
    }

    // Stays null when the interfaces could not be listed or only loopback addresses exist.
    return interfaceIP;
  }
}
