/*
 * Declares the calls a module takes from the game. It is set up with an Activity and a
 * MessageSender, then handles account, payment, data-report, invoke and exit actions, with the
 * string arguments carrying JSON text. It also receives the host Activity's lifecycle,
 * activity-result, new-intent and permission-result callbacks to forward.
 */
package com.belberio.sdk;

import android.app.Activity;
import android.content.Intent;

public interface IModule {

    //初始化
    void init(Activity activity, MessageSender messageSender);

    //登录
    void login();

    //登出
    void logout();

    //打开渠道用户中心
    void userCenter();

    //充值
    void pay(String payInfoJsonStr);

    //上报游戏数据
    void submitGameInfo(String gameInfoJsonStr);

    //调用函数
    void invoke(String invokeNameJsonStr);

    //退出游戏
    void exitGame();

    // onCreate
    void onCreate();

    //onPause
    void onPause();

    //onResume
    void onResume();

    //onStart
    void onStart();

    //onRestart
    void onRestart();

    //onStop
    void onStop();

    //onDestroy
    void onDestroy();

    //onActivityResult
    void onActivityResult(int requestCode, int resultCode, Intent data);

    //onNewIntent
    void onNewIntent(Intent intent);

    //onRequestPermissionsResult
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
