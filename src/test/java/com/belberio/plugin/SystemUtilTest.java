/*
 * Drives SystemUtil through Robolectric shadows and broadcasts. Battery and connectivity intents
 * update its levels and types, telephony and settings shadows feed the device id, and onSdk runs
 * code under a given API level to reach version branches. connect and mobile set the shadow Wi-Fi,
 * connectivity and telephony state before a connectivity broadcast, and the main looper is idled
 * so the receivers run before the assertions. Values read at start-up are reloaded by calling
 * destroy and then init.
 */
package com.belberio.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belberio.sgyxg.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemUtilTest extends GameTest {

    /**
     * Wi-Fi info is set on every connect, even for mobile or no network, so only the active
     * NetworkInfo changes between calls. The broadcast is handled only once the main looper idles.
     */
    private void connect(NetworkInfo network) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Roaming is set on the telephony manager rather than the NetworkInfo, which here is always a
     * connected LTE mobile network.
     */
    private NetworkInfo mobile(boolean roaming) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void batteryBroadcastSetsTheLevel() {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 85));
        ShadowLooper.idleMainLooper();
        assertEquals(85, SystemUtil.getBatteryNum());
        // System info is the net level and the battery level joined by a pipe; with a net level of
        // 2 it reads 2|85.
        assertEquals(SystemUtil.getNetLevel() + "|85", SystemUtil.getSystemInfo());
    }

    @Test
    public void connectivityBroadcastsSetTheNetTypeAndTellTheGame() {
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi gives net type 1, and with an RSSI of -50 a net level of 2. The game gets both as
        // updateNetInfoHandler|1|2.
        assertEquals(1, SystemUtil.getNetType());
        assertEquals(2, SystemUtil.getNetLevel());
        assertEquals("updateNetInfoHandler|1|2", gameMessages().get(gameMessages().size() - 1));
        // The SSID comes back wrapped in double quotes.
        assertEquals("\"home\"", SystemUtil.getWifiName());
        assertEquals(ConnectivityManager.TYPE_WIFI, SystemUtil.getConnectedType(activity));

        connect(mobile(false));
        // LTE without roaming gives type 4, and with roaming it gives type 2.
        assertEquals(4, SystemUtil.getNetType());
        connect(mobile(true));
        assertEquals(2, SystemUtil.getNetType());

        // With no active network the type drops to 0 and the Wi-Fi name is empty, yet the level in
        // the message stays 2. getConnectedType answers -1 here and also for a null context.
        connect(null);
        assertEquals(0, SystemUtil.getNetType());
        assertEquals("", SystemUtil.getWifiName());
        assertEquals("updateNetInfoHandler|0|2", gameMessages().get(gameMessages().size() - 1));
        assertEquals(-1, SystemUtil.getConnectedType(activity));
        assertEquals(-1, SystemUtil.getConnectedType(null));
    }

    @Test
    public void deviceIdIsTheAndroidIdAboveApi28AndTheFirstImeiOn28() throws Exception {
        // Robolectric keeps Settings.System apart from Secure, where a device hands android_id on
        // to Secure: the id is put where the code reads it.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a-1");
        // Calling destroy and then init is what makes the new android_id show in getDeviceId.
        SystemUtil.destroy();
        SystemUtil.init();
        assertEquals("a-1", SystemUtil.getDeviceId());

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneCount(2);
        shadowOf(tm).setImei(0, "860000000000001");
        shadowOf(tm).setImei(1, "860000000000002");
        app().grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Under API 28, with READ_PHONE_STATE granted and two slots, init takes the IMEI of slot
        // 0.
        onSdk(28, () -> {
            SystemUtil.destroy();
            SystemUtil.init();
        });
        assertEquals("860000000000001", SystemUtil.getDeviceId());
    }

    @Test
    public void metaDataAndOaid() {
        SystemUtil.setOaid("o-1");
        assertEquals("o-1", SystemUtil.getMeta(activity, "OAID"));
        assertEquals("20261216", SystemUtil.getMetaData("PACKAGETIME"));
        assertEquals("20261216", SystemUtil.getPackageTime(activity));
        assertEquals("", SystemUtil.getMetaData("MISSING"));
    }

    @Test
    public void deviceDescriptionAndEmulatorCheck() throws Exception {
        assertEquals(Build.BRAND + Build.MODEL, SystemUtil.getBrandModel());
        // The MAC must be six colon-separated pairs of uppercase hex digits.
        assertTrue(SystemUtil.getMac().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // On API 23 the MAC comes from the shell, through ShellAdbUtils.
        File wlan0 = new File("/sys/class/net/wlan0/address");
        // The shell result is compared with the host's own wlan0 file, or with an empty string
        // where the host has none.
        String expected = wlan0.exists() ? new String(Files.readAllBytes(wlan0.toPath())).trim() : "";
        onSdk(23, () -> assertEquals(expected, SystemUtil.getMac()));
        // Below API 23 it comes from the Wi-Fi info, which has none while Wi-Fi is off.
        WifiInfo off = ShadowWifiInfo.newInstance();
        shadowOf(off).setMacAddress(null);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(off);
        // A null Wi-Fi MAC below API 23 gives this fixed address.
        onSdk(22, () -> assertEquals("02:00:00:00:00:00", SystemUtil.getMac()));
        assertFalse(SystemUtil.isRunOnEmulator());
        // The emulator check logs, under its own tag, a line with the hardware name it tested.
        assertTrue(logs("模拟器").get(0).contains("hardware=" + Build.HARDWARE));

        // Hardware named ranchu is reported as an emulator.
        ShadowBuild.setHardware("ranchu");
        assertTrue(SystemUtil.isRunOnEmulator());
    }

    @Test
    public void clipboardRoundTrip() {
        // An empty clipboard yields an empty string, and after copy2ClipBoard the copied text
        // reads back.
        assertEquals("", SystemUtil.getClipBoardStr(""));
        SystemUtil.copy2ClipBoard("abc");
        assertEquals("abc", SystemUtil.getClipBoardStr(""));
    }

    @Test
    public void destroyingTheGameUnregistersBothReceivers() {
        // While the game runs, one receiver is counted for each action; pausing, stopping and
        // destroying the game removes both.
        assertEquals(2, receiversFor(Intent.ACTION_BATTERY_CHANGED) + receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
        game.pause().stop().destroy();
        assertEquals(0, receiversFor(Intent.ACTION_BATTERY_CHANGED) + receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Counts registered receivers whose filter has the action; a receiver listening for both
     * actions would count once in each call.
     */
    private static int receiversFor(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : app().getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            count += filter.hasAction(action) ? 1 : 0;
        }
        return count;
    }
}
