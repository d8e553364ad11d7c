/*
 * Gathers device facts for the game's script layer: a device identifier, an OAID supplied from
 * outside, battery level, network type and Wi-Fi signal level, MAC address, brand and model,
 * manifest metadata and clipboard text. init must run first, because it caches the identifier and
 * registers the two broadcast receivers that keep batteryLevel, netType and netLevel current in
 * static fields. destroy unregisters them and must follow a matching init. The network receiver
 * also pushes every update to the JavaScript side on the GL thread, while the getters only read
 * the cached statics. Most methods reach the platform through MainActivity's static context or
 * activity.
 */
package com.belberio.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.lahm.library.EasyProtectorLib;
import com.lahm.library.EmulatorCheckCallback;
import com.belberio.sgyxg.MainActivity;

import java.net.NetworkInterface;
import java.util.Enumeration;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取IMEI、网络、电量等设备信息
 *
 */
public class SystemUtil {
    /**
     * Holds the "level" extra of the latest battery broadcast, as received; it stays 0 until the
     * first broadcast arrives.
     */
    private static int batteryLevel = 0;//电量百分比
    /**
     * Written only by networkReceiver; getWifiName relies on the value 1 meaning Wi-Fi.
     */
    private static int netType = 0; //网络状态 0 未连接 1 wifi 2运营商2G网络  3：为3G网络 4：为4G网络 5 5G网络
    /**
     * A bucket from WifiManager.calculateSignalLevel(rssi, 3), so 0, 1 or 2. It is refreshed when
     * Wi-Fi is enabled and on every connectivity broadcast, even when the active network is
     * mobile.
     */
    private static int netLevel = 0; //wifi信号强度
    /**
     * Cached identifier that getDeviceId returns, so it is empty until init or getImeiOrMeid has
     * run.
     */
    private static String _imei = "";
    /**
     * Set only through setOaid; getMeta answers the key "OAID" from this value.
     */
    private static String _oaid = "";
    /**
     * When true, getBrandModel returns the "Emulator" label instead of brand and model; it starts
     * false.
     */
    private static boolean _isEmulator = false;

    public static void setOaid(String oaid){
        _oaid = oaid;
    }
    /**
     * Must run before the getters are useful: it caches the identifier and starts the receivers
     * that fill the battery and network fields.
     */
    public static void init() {
        SystemUtil._imei = getImeiOrMeid();
        registerBatteryReceiver();
    }

    /**
     * Unregisters both receivers; calling it without a prior init, or twice, makes
     * unregisterReceiver throw IllegalArgumentException.
     */
    public static void destroy() {
        unregisterBatteryReceiver();
    }

    /**
     * Resolves an identifier and also stores it in _imei. Above API 28 it always uses ANDROID_ID.
     * On older versions with READ_PHONE_STATE granted, it takes the first ";"-separated field of
     * PhoneInfoUtils.getIMEI and falls back to ANDROID_ID if that throws. Without the permission
     * or the telephony service, the earlier value is kept and only an empty value is replaced.
     */
    @SuppressLint("MissingPermission")
    public static String getImeiOrMeid() {
        TelephonyManager tm = (TelephonyManager) MainActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // android 10以上
            if (Build.VERSION.SDK_INT > 28) {
                _imei = android.provider.Settings.System.getString(MainActivity.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                Log.d("getDeviceId ", _imei);
                return _imei;
            } else {
                String [] permissions = new String [] {Manifest.permission.READ_PHONE_STATE};
                if (ActivityCompat.checkSelfPermission(MainActivity.getContext(), permissions[0]) ==  PackageManager.PERMISSION_GRANTED) {
                    try {
                        Log.d("getDeviceId ", PhoneInfoUtils.getIMEI(MainActivity.getContext()));
                        // split(";")[0] keeps only the first entry, so "A;B" yields "A". A null
                        // result throws here and lands in the catch below.
                        _imei = PhoneInfoUtils.getIMEI(MainActivity.getContext()).split(";")[0];
                        Log.d("getDeviceId--有权限11111", " imei:" + _imei);
                        Log.d("getDeviceId--有权限11111",
                                " android id:" + android.provider.Settings.System.getString(MainActivity.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                    } catch (Exception e) {
                        _imei = android.provider.Settings.System.getString(MainActivity.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        Log.d("getDeviceId--有权限22222", " 有错误获取android id:" + _imei);
                        return _imei;
                    }
                }
            }
        }
        // Reached when the permission is missing, when the service is null, or after a successful
        // lookup above; only an empty value is replaced by ANDROID_ID.
        if(TextUtils.isEmpty(_imei)) {
            // imei获取不到时，使用androidId
            _imei = android.provider.Settings.System.getString(MainActivity.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            Log.d("getDeviceId--无权限", _imei);
        }
        return _imei;
    }

    public static String getOaid() {
        Log.d("SystemUtil", " SystemUtil getOaid: " + _oaid);
        return _oaid;
    }

    /**
     * Registers both receivers despite the name. ACTION_BATTERY_CHANGED is sticky, so batteryLevel
     * is filled right after registration without waiting for a change. The network receiver
     * listens for three actions that are handled in one callback.
     */
    public static void registerBatteryReceiver() {
        IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        MainActivity.getContext().registerReceiver(batteryReceiver, mIntentFilter, null, null);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        MainActivity.getContext().registerReceiver(networkReceiver, intentFilter, null, null);
    }

    /**
     * Removes the two receivers added by registerBatteryReceiver, so the two methods must be
     * called in pairs.
     */
    public static void unregisterBatteryReceiver() {
        MainActivity.getContext().unregisterReceiver(batteryReceiver);
        MainActivity.getContext().unregisterReceiver(networkReceiver);
    }

    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0.
            batteryLevel = intent.getIntExtra("level", 0);   //获得当前电量
        }
    };

    /**
     * Each broadcast updates the fields for whichever action it carries. It then always posts the
     * current netType and netLevel to JavaScript, even when nothing changed.
     */
    private static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only WIFI_STATE_ENABLED changes state here. The disabled, disabling and enabling
            // states leave netType as it was, so it falls back to 0 only through a later
            // connectivity broadcast.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                int rssi = info.getRssi();

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        //关闭
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        //关闭中
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        //打开
                        netType = 1;
                        // With 3 levels the RSSI maps to 0, 1 or 2, and a stronger signal gives
                        // the higher number.
                        netLevel = WifiManager.calculateSignalLevel(rssi, 3);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        //打开中
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        //未知
                        break;
                }
            }
            // Sets Wi-Fi only on CONNECTED; disconnection is left to the connectivity branch
            // below.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (parcelable != null) {
                    // 获取联网状态的NetWorkInfo对象
                    NetworkInfo networkInfo = (NetworkInfo) parcelable;
                    //获取的State对象则代表着连接成与否等连接信息
                    NetworkInfo.State state = networkInfo.getState();
                    if (state == NetworkInfo.State.CONNECTED) {
                        // wifi已连接
                        netType = 1;
                    }
                }
            }
            // Derives netType from the active network: Wi-Fi gives 1, mobile subtypes give 4, 3, 2
            // or 5, and a disconnected or absent network gives 0. The signal level is read from
            // Wi-Fi info even when mobile is active.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int rssi = wifiInfo.getRssi();
                netLevel = WifiManager.calculateSignalLevel(rssi, 3);

                if (info != null) {
                    if (info.isConnected()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            //wifi
                            netType = 1;
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // 网络类型
                            int networkType = info.getSubtype();
                            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            // The roaming checks send a roaming LTE, EVDO_A, CDMA or NR link to
                            // the final else, which reports 2. For example, LTE at home yields 4,
                            // while LTE when roaming yields 2.
                            if (networkType == TelephonyManager.NETWORK_TYPE_LTE && !tm.isNetworkRoaming()) {
                                // 4G
                                netType = 4;
                            } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                                    || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                                    || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A && !tm.isNetworkRoaming())) {
                                // 3G
                                netType = 3;
                            } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE
                                    || networkType == TelephonyManager.NETWORK_TYPE_GPRS
                                    || (networkType == TelephonyManager.NETWORK_TYPE_CDMA && !tm.isNetworkRoaming())) {
                                // 2G
                                netType = 2;
                            } else if (networkType == TelephonyManager.NETWORK_TYPE_NR && !tm.isNetworkRoaming()) {
                                // 5G
                                netType = 5;
                            } else {
                                // Any other mobile subtype, such as HSPA, also ends here as 2.
                                netType = 2;
                            }
                        }
                    } else {
                        //断网
                        netType = 0;
                    }
                } else {
                    netType = 0;
                }
            }

            // 通知JS端当前网络类型与信号强度
            Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // evalString has to run on the GL thread, hence runOnGLThread. The payload is
                    // "updateNetInfoHandler|type|level", so Wi-Fi at level 2 sends
                    // "updateNetInfoHandler|1|2".
                    Cocos2dxJavascriptJavaBridge.evalString(String.format("cc.game.emit(\"SDK_DATA\", \"%s\")", "updateNetInfoHandler|" + Integer.toString(SystemUtil.netType)  + "|" + SystemUtil.netLevel));
                }
            });
        }
    };

    /**
     * Joins the cached values as "netLevel|batteryLevel", for example "2|85"; both parts are 0
     * before the receivers have fired.
     */
    public static String getSystemInfo() {
        return netLevel + "|" + batteryLevel;
    }

    /**
     * Queries the platform directly rather than the cache. It returns the ConnectivityManager type
     * constant, or -1 when context is null or no available network exists.
     */
    public static int getConnectedType(Context context) {
        if (null != context) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.getType();
            }
        }
        return -1;
    }

    public static int getBatteryNum() {
        return batteryLevel;
    }

    public static int getNetLevel() {
        return netLevel;
    }
    public static int getNetType() {
        return netType;
    }
    /**
     * Asks the platform for the SSID only when the cached type says Wi-Fi; every other case
     * returns "".
     */
    public static String getWifiName() {
        if (1 == netType){
            WifiManager wm = (WifiManager) (MainActivity.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            WifiInfo info = wm.getConnectionInfo();
            return null == info ? "": info.getSSID();
        }
        return "";
    }

    public static String getDeviceId() {
        return _imei;
    }

    /**
     * Concatenates brand and model with no separator, so brand "X" and model "Y" give "XY".
     */
    public static String getBrandModel() {
        if (_isEmulator) {
            return "Emulator";
        } else {
            return android.os.Build.BRAND + Build.MODEL;
        }
    }

    /**
     * Delegates the check to EasyProtectorLib and only logs the details that the library reports
     * through the callback.
     */
    public static boolean isRunOnEmulator() {
        return EasyProtectorLib.checkIsRunningInEmulator(MainActivity.getActivity(), new EmulatorCheckCallback() {
            @Override
            public void findEmulator(String emulatorInfo) {
                Log.d("模拟器", emulatorInfo);
            }
        });
    }

    /**
     * Treats the device as emulated when /proc/cpuinfo contains "intel" or "amd". The match is
     * case-sensitive, and a failed or empty read gives false.
     */
    private static boolean isEmulatorFromCpu(){
        boolean isEmulator = false;

        String cmd = "cat /proc/cpuinfo";
        ShellAdbUtils.CommandResult commandResult = ShellAdbUtils.execCommand(cmd, false);
        String s = commandResult == null ? "" : commandResult.successMsg;
        if (!TextUtils.isEmpty(s)) {
            if (s.contains("intel") || s.contains("amd")){
                isEmulator = true;
            }
        }
        return isEmulator;
    }

    /**
     * Picks a source by API level: WifiInfo below 23, the wlan0 sysfs file on 23, and network
     * interfaces from 24 on. Any null result is replaced by the fixed string below, so callers
     * never receive null.
     */
    public static String getMac() {
        String strMac = null;
        if (Build.VERSION.SDK_INT < 23) {
            strMac = getLocalMacAddressFromWifiInfo();
        } else if (Build.VERSION.SDK_INT < 24 && Build.VERSION.SDK_INT >= 23){
            strMac = getMacAddressFromCmd();
        } else if (Build.VERSION.SDK_INT >= 24) {
            strMac = getMacAddressFromIp();
        }
        if (strMac == null) {
            strMac = "02:00:00:00:00:00";
        }
        return strMac;
    }
    // Android 6.0 之前（不包括6.0）
    private static String getLocalMacAddressFromWifiInfo() {
        WifiManager wm = (WifiManager) (MainActivity.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = wm.getConnectionInfo();
        return null == info || null == info.getMacAddress() ? null : info.getMacAddress().toUpperCase();
    }
    // 执行文件获取Mac
    private static String getMacAddressFromCmd() {
        String cmd = "cat /sys/class/net/wlan0/address";
        ShellAdbUtils.CommandResult commandResult =  ShellAdbUtils.execCommand(cmd, false);
        return null == commandResult ? null : commandResult.successMsg;
    }
    // Android 7.0以上适用
    private static String getMacAddressFromIp() {
        String macSerial = null;
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration =
                    NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    macSerial = hardware2macAddr(macBytes);
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }
    /**
     * Writes each byte as two uppercase hex digits plus ":" and then drops the trailing colon, so
     * {0x0A, 0xFF} becomes "0A:FF". Formatter prints a negative byte as its unsigned value, so -1
     * gives "FF".
     */
    private static String hardware2macAddr(byte[] macBytes) {
        if (macBytes == null || macBytes.length == 0) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        for (byte b : macBytes) {
            buf.append(String.format("%02X:", b));
        }
        buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }

    /**
     * Reads the manifest metadata entry PACKAGETIME through getMeta, with the same empty and null
     * results.
     */
    public static String getPackageTime(Activity activity) {
        return getMeta(activity, "PACKAGETIME");
    }

    public static String getMetaData(String key) {
        return getMeta(MainActivity.getActivity(), key);
    }

    /**
     * The key "OAID" is answered from memory, not the manifest. Any other key returns its metadata
     * value as a string, or "" when the key is absent. Null is returned only when the package
     * lookup fails.
     */
    public static String getMeta(Activity activity, String key) {
        if (key.equals("OAID")){
            return getOaid();
        }

        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo
                    (activity.getPackageName(), PackageManager.GET_META_DATA);
            Object obj = appInfo.metaData.get(key);
            return obj == null ? "" :  obj.toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * These three methods, unlike the rest, are instance methods, so a caller needs a SystemUtil
     * object.
     */
    public void openBGPush(String jsonStr) {
        PushMgr.openBGPush(jsonStr);
    }

    public void closeBGPush() {
        PushMgr.closeBGPush();
    }

    /**
     * Parses the argument as JSON and passes the object on; malformed JSON is only logged.
     */
    public void getPhoto(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            ImagePickerHelper.getPhoto2(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the primary clip with plain text labelled "clip".
     */
    public static void copy2ClipBoard(String str) {
        Log.e("jswrapper:JS", "copy2ClipBoard"+str);
        ClipboardManager clipboard = (ClipboardManager) MainActivity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("clip", str);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns the first clip item's text when the clip is plain text or HTML, and "" in every
     * other case, including when there is no clip.
     */
    public static String getClipBoardStr(String str) {
        String clip2Str = "";
        ClipboardManager clipboard = (ClipboardManager) MainActivity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return clip2Str;
        }
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData != null) {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            boolean hasPlain = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            boolean hasHtml = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
            if (hasPlain || hasHtml) {
                //此处是TEXT文本信息
                clip2Str = clipData.getItemAt(0).getText() == null ? "" : clipData.getItemAt(0).getText().toString();
                return clip2Str;
            }
        }
        return clip2Str;
    }
}
