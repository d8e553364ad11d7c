/*
 * Working replacement for EasyProtector's emulator check (the library is not served). It reads
 * the device's Build fields, hands what it read to the callback, and answers whether they show an
 * emulator image or emulated hardware.
 */
package com.lahm.library;

import android.content.Context;
import android.os.Build;

public class EasyProtectorLib {

    private static final String[] EMULATOR_HARDWARE = {"goldfish", "ranchu", "vbox86", "nox", "ttvm_x86"};

    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        String info = "fingerprint=" + Build.FINGERPRINT + " model=" + Build.MODEL
                + " manufacturer=" + Build.MANUFACTURER + " brand=" + Build.BRAND
                + " device=" + Build.DEVICE + " product=" + Build.PRODUCT + " hardware=" + Build.HARDWARE;
        if (callback != null) {
            callback.findEmulator(info);
        }
        boolean emulated = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("vbox86p");
        for (String hardware : EMULATOR_HARDWARE) {
            emulated |= Build.HARDWARE.contains(hardware);
        }
        return emulated;
    }
}
