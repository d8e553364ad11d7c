/*
 * Reads the phone's identifiers from the telephony service; the caller must hold
 * READ_PHONE_STATE.
 */
package com.belberio.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class PhoneInfoUtils {

    /**
     * The IMEI of each SIM slot that has one, joined by ";", so a dual-SIM phone gives "A;B".
     * Below API 23 only the single device id is read.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT < 23) {
            return tm.getDeviceId();
        }
        StringBuilder imeis = new StringBuilder();
        for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
            String imei = Build.VERSION.SDK_INT >= 26 ? tm.getImei(slot) : tm.getDeviceId(slot);
            if (!TextUtils.isEmpty(imei)) {
                if (imeis.length() > 0) {
                    imeis.append(";");
                }
                imeis.append(imei);
            }
        }
        return imeis.toString();
    }
}
