/*
 * Static bridge between the game and EyouSDK: the game calls these methods with JSON strings and
 * gets results back as pipe-separated strings through the MessageSender, such as
 * LOGIN_CALLBACK|u1|true|c1. init must come first, because every other call dereferences the
 * Activity it stores. Most calls are posted to that Activity's UI thread so EyouSDK runs there.
 * JSON is read with optString defaults, so absent keys become empty or "0" strings rather than
 * errors.
 */
package com.belberio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.eyougame.gp.EyouSDK;
import com.eyougame.gp.listener.OnActiveListener;
import com.eyougame.gp.listener.OnLoginListener;
import com.eyougame.gp.model.PayParam;
import com.belberio.sdk.belberio.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Sdk {

    /**
     * Set by init and shared by every method; null until init runs.
     */
    private static Activity sdkActivity;
    /**
     * Target of every callback string; init stores whatever it is given, including null.
     */
    private static MessageSender messageSender;

    public Sdk() {
    }

    public static void onCreate() {
    }

    /**
     * Both fields are assigned before the null check, so a null sender still leaves sdkActivity
     * usable for getManifestsMateData while EyouSDK.sdkInitialize is skipped.
     */
    public static void init(final Activity activity, MessageSender sender) {
        sdkActivity = activity;
        messageSender = sender;
        if (messageSender == null) {
            Log.e("sdk", "初始化失败,没有消息注册器");
            return;
        }

        // 初始化SDK
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EyouSDK.sdkInitialize(sdkActivity);
            }
        });

    }

    /**
     * Starts the EyouSDK login on the UI thread and reports the outcome through messageSender.
     */
    public static void login(final String loginInfo) {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EyouSDK.getInstance().login(sdkActivity, new OnLoginListener() {
                    @Override
                    public void onLoginSuccessful(String userName) {
                        Boolean isTWCurrency = EyouSDK.getInstance().isTWDCurrency(sdkActivity);
                        String continentId = EyouSDK.getInstance().ContinentId(sdkActivity);
                        // Values are formatted with %s, so user u1 with isTWDCurrency true and
                        // continent c1 yields LOGIN_CALLBACK|u1|true|c1; a null continent prints
                        // as null.
                        messageSender.send(String.format("LOGIN_CALLBACK|%s|%s|%s", userName, isTWCurrency,continentId));
                    }
                    @Override
                    public void onLoginFailed(String error) {
                        // Failure sends LOGIN_ERROR| followed by the SDK's error text.
                        messageSender.send("LOGIN_ERROR|" + error);
                    }
                });
            }
        });


    }

    public static void logout() {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Auto-login is turned off before LOGOUT is sent, and the game is notified without
                // waiting on any SDK result.
                EyouSDK.getInstance().setAutoLoginStauts(sdkActivity, false);
                messageSender.send("LOGOUT");
            }
        });

    }

    public static void userCenter() {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

    }


    /**
     * Maps the game's JSON keys onto PayParam (userName to sdkuid, attach to cpOrderId, productId
     * to googleSku, price to amount) and picks the payment route by orderType. Unparsable JSON
     * only prints a stack trace, so the game gets no callback.
     */
    public static void pay(final String payInfoJsonStr) {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject payInfoJson = new JSONObject(payInfoJsonStr);
                    PayParam payParam = new PayParam();

                    payParam.sdkuid = payInfoJson.optString("userName", "");//这里的名字是账号
                    payParam.serverId = payInfoJson.optString("serverId", "");
                    payParam.roleid = payInfoJson.optString("roleId", "");
                    String roleName = payInfoJson.optString("roleName", "");
                    payParam.product = payInfoJson.optString("productName", "");
                    // A missing productId, price or attach defaults to "0", not to an empty
                    // string.
                    payParam.googleSku = payInfoJson.optString("productId", "0");
                    String orderType = payInfoJson.optString("orderType", "");
                    payParam.amount = payInfoJson.optString("price", "0");
                    payParam.cpOrderId = payInfoJson.optString("attach", "0");


                    // morePay takes only the server, role and account values from the JSON. Any
                    // orderType other than morePay or free, including an empty one, goes to
                    // eyouPay.
                    if (orderType.equals("morePay")) {
                        EyouSDK.getInstance().morePay(sdkActivity, payParam.serverId, payParam.roleid, payParam.sdkuid, "");
                    } else if (orderType.equals("free")) {
                        //赠送类支付
                        EyouSDK.getInstance().freePurchase(sdkActivity, payParam);
                    } else {
                        EyouSDK.getInstance().eyouPay(sdkActivity, payParam);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Parses a role snapshot. Every event except initEyouServiceInfo is forwarded to EyouSDK.track
     * with the server, role id, account, level and event name.
     */
    public static void submitGameInfo(final String gameInfoJsonStr) {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject gameInfoJson = new JSONObject(gameInfoJsonStr);
                    String zoneId = gameInfoJson.optString("zoneID", "");//区ID
                    String userName = gameInfoJson.optString("userName", "0");//User
                    String userId = gameInfoJson.optString("roleId", "0");//角色ID
                    String roleName = gameInfoJson.optString("roleName", "");//角色名称
                    String roleLevel = gameInfoJson.optString("roleLevel", "0");//角色等级
                    String vipLevel = gameInfoJson.optString("vipLevel", "0");//VIP等级
                    String power = gameInfoJson.optString("power", "0");//战力
                    String occupation = gameInfoJson.optString("career", "0");//职业
                    String sex = gameInfoJson.optString("sex", "0");//性别
                    String promotion = gameInfoJson.optString("realm", "0");//境界
                    String gold = gameInfoJson.optString("gold", "0");//钻石情况
                    String eventType = gameInfoJson.optString("event", "");
                    String serverId = gameInfoJson.optString("serverId", "");


                    if (!eventType.equals("initEyouServiceInfo")) {
                        EyouSDK.getInstance().track(sdkActivity, serverId,userId,userName,roleLevel, eventType);
                    } else {
                        //EYOU服务模块
                        EyouSDK.getInstance().initEyouServiceInfo(sdkActivity, serverId, userId, userName, new OnActiveListener() {

                            @Override
                            public void onSuccess(boolean isFBshow, boolean isMorePayShow, boolean isFbEffectShow, boolean isEvaluationShow) {
                                Log.d("SDK", "isFBshow :" + isFBshow + "＋ isMorePayShow :" + isMorePayShow + " isFbEffectShow :" + isFbEffectShow + " isEvalShow :" + isEvaluationShow);
                                // Argument order differs from the callback's: isFBshow=true,
                                // isMorePayShow=true, isFbEffectShow=false, isEvaluationShow=false
                                // sends EYOU_SERVICE_INFO_CALLBACK|true|false|true|false, so the
                                // game must read the effect flag second and the more-pay flag
                                // third.
                                messageSender.send(String.format("EYOU_SERVICE_INFO_CALLBACK|%s|%s|%s|%s", isFBshow, isFbEffectShow, isMorePayShow, isEvaluationShow));
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static void share(final String shareInfoJsonStr) {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject shareInfoJson = new JSONObject(shareInfoJsonStr);
                    int shareType = shareInfoJson.optInt("shareType", 0);
                    switch (shareType) {
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs one named EyouSDK feature. invokeName is read with getString, so a missing name throws
     * JSONException and nothing runs beyond the printed trace.
     */
    public static void invoke(final String invokeNameJsonStr) {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject invokeNameJson = new JSONObject(invokeNameJsonStr);
                    String invokeName = invokeNameJson.getString("invokeName");
                    String user = invokeNameJson.optString("userName", "");
                    String serverId = invokeNameJson.optString("serverId", "");
                    String userId = invokeNameJson.optString("roleId", "");

                    switch (invokeName) {
                        case "openCustomerService":
                            EyouSDK.getInstance().openCustomerService(serverId, userId, user);
                            break;
                        case "goGooglePlay":
                            // Passes this app's own package name as the store target.
                            EyouSDK.getInstance().goGooglePlay(sdkActivity, sdkActivity.getPackageName());//商店地址
                            break;
                        case "startForGift":
                            EyouSDK.getInstance().startForGift(sdkActivity, serverId, userId, user);
                            break;
                        case "morePay":
                            EyouSDK.getInstance().morePay(sdkActivity, serverId, userId, user, "");
                            break;
                        // Unknown names are ignored without any callback.
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    public static void loginToGame() {

    }

    /**
     * Unlike the other calls, this builds and shows the dialog directly on the calling thread
     * rather than posting it; cancel only dismisses it.
     */
    public static void exitGame() {
        new AlertDialog.Builder(sdkActivity)
                .setTitle(sdkActivity.getString(R.string.txtExitTitle))
                .setMessage(sdkActivity.getString(R.string.txtExitContent))
                .setPositiveButton(sdkActivity.getString(R.string.txtOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirm ends the process at once, with no onDestroy forwarding or
                        // EyouSDK teardown first.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);

                    }
                })
                .setNegativeButton(sdkActivity.getString(R.string.txtCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .create()
                .show();
    }

    public static void onStart() {

    }

    public static void onPause() {

    }

    /**
     * Only onResume, onDestroy and onActivityResult reach EyouSDK; the other lifecycle hooks here
     * are empty.
     */
    public static void onResume() {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EyouSDK.getInstance().onResume();
            }
        });
    }

    public static void onRestart() {

    }

    public static void onStop() {

    }

    public static void onDestroy() {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EyouSDK.getInstance().onDestroy();
            }
        });
    }

    /**
     * Parameters are final so the posted Runnable can forward them unchanged to EyouSDK.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        sdkActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EyouSDK.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    public static void onNewIntent(Intent intent) {

    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Reads a value from the application's manifest meta-data and converts it with toString, so
     * numeric entries come back as their digit text. Needs init to have stored sdkActivity. A key
     * that isn't there, or no meta-data at all, yields null, as NameNotFoundException does.
     */
    public static String getManifestsMateData(String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = sdkActivity.getPackageManager().getApplicationInfo(sdkActivity.getPackageName(), PackageManager.GET_META_DATA);
            Object data = appInfo.metaData == null ? null : appInfo.metaData.get(key);
            value = data == null ? null : data.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the PACKAGETIME meta-data entry through the same lookup.
     */
    public static String getPackageTime() {
        return getManifestsMateData("PACKAGETIME");
    }
}
