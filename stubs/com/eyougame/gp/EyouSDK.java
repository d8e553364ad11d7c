/*
 * Stand-in for the Eyou login/payment SDK (a sign-in and billing service, not rebuilt here).
 * Login answers with a guest account once sdkInitialize has run, and fails before. Payment calls
 * answer unpaid: they log what they got and charge nothing. The service-info query answers with
 * every flag off, and the other calls log their arguments under the tag "EyouSDK".
 */
package com.eyougame.gp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.eyougame.gp.listener.OnActiveListener;
import com.eyougame.gp.listener.OnLoginListener;
import com.eyougame.gp.model.PayParam;

public class EyouSDK {

    private static final String TAG = "EyouSDK";
    private static final EyouSDK INSTANCE = new EyouSDK();
    private static boolean initialized = false;

    public static void sdkInitialize(Activity activity) {
        initialized = true;
        Log.i(TAG, "sdkInitialize " + activity.getClass().getName());
    }

    public static EyouSDK getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity, OnLoginListener listener) {
        if (initialized) {
            listener.onLoginSuccessful("guest");
        } else {
            listener.onLoginFailed("sdk not initialized");
        }
    }

    public boolean isTWDCurrency(Activity activity) {
        return false;
    }

    public String ContinentId(Activity activity) {
        return "";
    }

    public void setAutoLoginStauts(Activity activity, boolean autoLogin) {
        Log.i(TAG, "setAutoLoginStauts " + autoLogin);
    }

    public void eyouPay(Activity activity, PayParam payParam) {
        Log.i(TAG, "eyouPay " + payParam + " unpaid");
    }

    public void freePurchase(Activity activity, PayParam payParam) {
        Log.i(TAG, "freePurchase " + payParam + " unpaid");
    }

    public void morePay(Activity activity, String serverId, String roleId, String userName, String extra) {
        Log.i(TAG, "morePay " + serverId + "|" + roleId + "|" + userName + "|" + extra + " unpaid");
    }

    public void track(Activity activity, String serverId, String roleId, String userName, String roleLevel, String event) {
        Log.i(TAG, "track " + serverId + "|" + roleId + "|" + userName + "|" + roleLevel + "|" + event);
    }

    public void initEyouServiceInfo(Activity activity, String serverId, String roleId, String userName, OnActiveListener listener) {
        Log.i(TAG, "initEyouServiceInfo " + serverId + "|" + roleId + "|" + userName);
        listener.onSuccess(false, false, false, false);
    }

    public void openCustomerService(String serverId, String roleId, String userName) {
        Log.i(TAG, "openCustomerService " + serverId + "|" + roleId + "|" + userName);
    }

    public void goGooglePlay(Activity activity, String packageName) {
        Log.i(TAG, "goGooglePlay " + packageName);
    }

    public void startForGift(Activity activity, String serverId, String roleId, String userName) {
        Log.i(TAG, "startForGift " + serverId + "|" + roleId + "|" + userName);
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + "|" + resultCode);
    }
}
