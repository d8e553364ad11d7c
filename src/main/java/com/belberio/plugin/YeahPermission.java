/*
 * Serialises three kinds of runtime-permission prompts so only one request or dialog runs at a
 * time: an initial check, a check on every resume, and ad-hoc requests. Each kind keeps its
 * pending permissions and callback in static fields. While an earlier flow is active, later calls
 * only store theirs and return, and the *Succeed helpers clear a finished flow and start the next
 * stored one. Denials show a non-cancelable dialog that retries, opens the settings page or
 * finishes the activity. The host activity must forward onActivityResult so the round trip through
 * the settings page can resolve.
 */
package com.belberio.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.belberio.permission.Action;
import com.belberio.permission.AndPermission;
import com.belberio.permission.runtime.PermissionRequest;

import java.util.List;

// 本类：处理onResume与request权限，取消后的下一次回调
public class YeahPermission {
    /**
     * Request code for the settings page; onActivityResult ignores any other code.
     */
    private static final int REQ_CODE_PERMISSION = 14852;
    /**
     * The single live request: each initPermissionRequest replaces it, and retries restart this
     * same object.
     */
    private static PermissionRequest permissionRequest;
    /**
     * Non-null from the moment a denial dialog is shown until a *Succeed helper clears it, and
     * while non-null it defers request and resume calls.
     */
    private static AlertDialog dialog;

    private static String[] initDeniedPermissions;
    private static PermissionsCallBack initPermissionsCallBack;
    private static String[] onResumeDeniedPermissions;
    private static PermissionsCallBack onResumePermissionsCallBack;
    private static String[] requestDeniedPermissions;
    private static PermissionsCallBack requestPermissionsCallBack;
    /**
     * Set true when a resume flow starts, is handed off or finishes, and never set back to false
     * in this class.
     */
    private static boolean isOnResume;   //处理onResume权限提示 与 request权限提示 失败回调时机

    /**
     * 初始权限检测
     */
    public static void initPermissions(Activity activity, String[] deniedPermissions, PermissionsCallBack callBack){
        // Null arguments are silently ignored.
        if(activity == null || deniedPermissions == null) return;

        // Already granted: report success, then let initPermissionsSucceed start any queued resume
        // or request flow.
        if(AndPermission.hasPermissions(activity, deniedPermissions)){ //已授权
            callBack.onSucceed();
            initPermissionsSucceed(activity);
            return;
        }

        // Only the first caller's permissions and callback are kept. A repeat call before success
        // reuses them and ignores its own callback.
        if(initPermissionsCallBack == null && initDeniedPermissions == null){
            initPermissionsCallBack = callBack;
            initDeniedPermissions = deniedPermissions;
        }

        // isNeed true means a denial leads to the dialog instead of ending the flow.
        initPermissionRequest(activity, initDeniedPermissions, true, initPermissionsCallBack);
        permissionRequest.start();
    }


    /**
     * 运行权限检测，如果有正在提示的线程，先等待，之后再执行
     */
    public static void requestPermissions(Activity activity, String[] deniedPermissions,
                                          PermissionsCallBack permissionsCallBack){
        if(activity == null || deniedPermissions == null) return;
        // Already granted: report success, and when this is the stored call, clear it; another
        // flow's dialog and request stay as they are.
        if(AndPermission.hasPermissions(activity, deniedPermissions)){ //已授权
            permissionsCallBack.onSucceed();
            if(permissionsCallBack == requestPermissionsCallBack) requestPermissionsSucceed(activity);
            return;
        }

        // While any flow is active the request is only stored, and a second deferred call
        // overwrites the first one's permissions and callback.
        if(dialog != null || initPermissionsCallBack != null || onResumePermissionsCallBack != null){ //有正在提示的线程，等待
            requestPermissionsCallBack = permissionsCallBack;
            requestDeniedPermissions = deniedPermissions;
            return;
        }

        // isNeed false means a denial reports failure and clears the request state, with no
        // dialog.
        initPermissionRequest(activity, deniedPermissions, false, permissionsCallBack);
        permissionRequest.start();
    }

    /**
     * onResume每次检测，如果有正在提示的线程，先等待，之后再执行
     */
    public static void onResumePermissions(Activity activity, String[] deniedPermissions,
                                      PermissionsCallBack permissionsCallBack) {
        if(activity == null || deniedPermissions == null) return;
        // Checked before the grant test, so while another flow runs even an already granted resume
        // check is deferred rather than answered.
        if(dialog != null || initPermissionsCallBack != null){ //有正在提示的线程，等待
            onResumePermissionsCallBack = permissionsCallBack;
            onResumeDeniedPermissions = deniedPermissions;
            return;
        }

        // Already granted: report success, and when this is the stored call, clear it and start
        // any deferred request.
        if(AndPermission.hasPermissions(activity, deniedPermissions)){ //已授权
            permissionsCallBack.onSucceed();
            if(permissionsCallBack == onResumePermissionsCallBack) onResumeDeniedPermissionsSucceed(activity);
            return;
        }

        // Skips while a resume flow's request runs; onResumeDeniedPermissionsSucceed ends it.
        if(permissionRequest != null && isOnResume){ //已经有onResume权限检测线程，正在检测，取消本次检测
            return;
        }

        // Stores the call as the resume flow when none is stored, as initPermissions does, so
        // requests wait for it and its answer comes back here, then starts its prompt.
        if(onResumePermissionsCallBack == null && onResumeDeniedPermissions == null) {
            onResumePermissionsCallBack = permissionsCallBack;
            onResumeDeniedPermissions = deniedPermissions;
        }
        isOnResume = true;
        initPermissionRequest(activity, deniedPermissions, true, permissionsCallBack);
        permissionRequest.start();
    }

    // 自定义授权窗口
    private static void initPermissionRequest(Activity activity, String[] deniedPermissions,
                                              boolean isNeed, PermissionsCallBack permissionsCallBack) {
        // Builds the request without starting it; callers call start. The granted handler reports
        // success and then ends an ad-hoc request, or advances the queue, the initial flow first
        // and a resume flow second.
        permissionRequest = AndPermission.with(activity)
                .runtime()
                .permission(deniedPermissions)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        permissionsCallBack.onSucceed();
                        if(!isNeed){
                            requestPermissionsSucceed(activity);
                            return;
                        }
                        if (initPermissionsCallBack != null && initDeniedPermissions != null) {
                            initPermissionsSucceed(activity);
                            return;
                        }
                        if (isOnResume && onResumePermissionsCallBack != null){
                            onResumeDeniedPermissionsSucceed(activity);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // Failure is reported on every denial, before any dialog. With isNeed
                        // false the flow ends here and the request state is cleared.
                        permissionsCallBack.onFailure();
                        if(!isNeed){
                            requestPermissionsSucceed(activity);
                            return;
                        }

                        // A permanently denied permission can't be asked for again, so confirming
                        // opens the settings page and the answer returns through onActivityResult.
                        // Otherwise confirming re-runs the same request.
                        boolean alwaysDenied = AndPermission.hasAlwaysDeniedPermission(activity, data);
                        if (alwaysDenied) {
                            Log.e("YEAH", "2222222");
                            // Overwrites the initial permissions with only the denied ones, which
                            // are the ones onActivityResult checks later.
                            initDeniedPermissions = data.toArray(new String[0]);
                            showPermissionsDialog(activity, new PermissionsCallBack() {
                                @Override
                                public void onSucceed() {
                                    AndPermission.with(activity)
                                            .runtime()
                                            .setting()
                                            .start(REQ_CODE_PERMISSION);
                                }
                                @Override
                                public void onFailure() {
                                    permissionsCallBack.onFailure();
                                    // Cancelling the dialog finishes the host activity.
                                    activity.finish();
                                }
                            });
                        }else{
                            showPermissionsDialog(activity, new PermissionsCallBack() {
                                @Override
                                public void onSucceed() {
                                    permissionRequest.start();
                                }
                                @Override
                                public void onFailure() {
                                    permissionsCallBack.onFailure();
                                    activity.finish();
                                }
                            });
                        }
                    }
                });
    }

    //弹出权限提示
    private static void showPermissionsDialog(Activity activity, PermissionsCallBack dialogCallBack){
        // Themes the dialog with the style resource named base_dialog from the app package.
        // setCancelable(false) blocks back and outside-touch dismissal, so only the two buttons
        // close it.
        dialog = new AlertDialog.Builder(activity, activity.getResources()
                .getIdentifier("base_dialog","style",activity.getPackageName()))
                .setTitle("权限不足")
                .setMessage("为了游戏的正常运行，请授予相关权限保证正常使用")
                .setPositiveButton("授予", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogCallBack.onSucceed();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogCallBack.onFailure();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        dialogCallBack.onFailure();
                    }
                }).setCancelable(false)
                .create();

        // The dialog stays in the static field, which blocks other flows until a *Succeed helper
        // clears it.
        dialog.show();
    }

    //跳转授权页面后，返回游戏时回调处理
    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        // Success is reported only when the initial set is stored and granted, and so is the
        // resume set if one is stored; it goes to the resume flow first when isOnResume is set.
        // If any stored set is still permanently denied, the last request is restarted. Otherwise
        // failure goes to the resume or the initial callback.
        if (requestCode != REQ_CODE_PERMISSION) return;

        boolean isInitGranted = initDeniedPermissions != null
                && AndPermission.hasPermissions(activity, initDeniedPermissions);
        boolean isOnResumeGranted = onResumeDeniedPermissions == null
                || AndPermission.hasPermissions(activity, onResumeDeniedPermissions);

        if(isInitGranted && isOnResumeGranted){
            if(isOnResume && onResumePermissionsCallBack != null){
                onResumePermissionsCallBack.onSucceed();
                onResumeDeniedPermissionsSucceed(activity);
                return;
            }
            if (initPermissionsCallBack != null) {
                initPermissionsCallBack.onSucceed();
                initPermissionsSucceed(activity);
            }
            return;
        }

        boolean isInitAlwaysDenied = initDeniedPermissions != null
                && AndPermission.hasAlwaysDeniedPermission(activity, initDeniedPermissions);
        boolean isOnResumeAlwaysDenied = onResumeDeniedPermissions != null
                && AndPermission.hasAlwaysDeniedPermission(activity, onResumeDeniedPermissions);

        // Restarts whatever request permissionRequest currently holds.
        if(isInitAlwaysDenied || isOnResumeAlwaysDenied) { //仍有相关权限不足
            permissionRequest.start();
            return;
        }

        if(isOnResume && onResumePermissionsCallBack != null){
            onResumePermissionsCallBack.onFailure();
            return;
        }
        if (initPermissionsCallBack != null) {
            initPermissionsCallBack.onFailure();
        }
    }

    /**
     * Clears the initial flow and the dialog, then starts the deferred resume flow first or,
     * failing that, the deferred request.
     */
    private static void initPermissionsSucceed(Activity activity){
        initPermissionsCallBack = null;
        initDeniedPermissions = null;
        dialog = null;

        if(onResumeDeniedPermissions != null && onResumePermissionsCallBack != null){
            isOnResume = true;
            // Nulling the request lets onResumePermissions pass its "already checking" guard and
            // start the stored resume prompt.
            permissionRequest = null;
            onResumePermissions(activity, onResumeDeniedPermissions, onResumePermissionsCallBack);
            return;
        }else if(requestPermissionsCallBack != null && requestDeniedPermissions != null){
            requestPermissions(activity, requestDeniedPermissions, requestPermissionsCallBack);
            return;
        }
    }
    /**
     * Clears the resume flow, so the next resume check runs again, and hands over to a deferred
     * request if one is stored.
     */
    private static void onResumeDeniedPermissionsSucceed(Activity activity){
        isOnResume = true;
        dialog = null;
        permissionRequest = null;
        onResumeDeniedPermissions = null;
        onResumePermissionsCallBack = null;

        if(requestPermissionsCallBack != null && requestDeniedPermissions != null){
            requestPermissions(activity, requestDeniedPermissions, requestPermissionsCallBack);
            return;
        }
    }
    /**
     * Ends an ad-hoc request flow without starting anything queued.
     */
    private static void requestPermissionsSucceed(Activity activity){
        requestPermissionsCallBack = null;
        requestDeniedPermissions = null;
        dialog = null;
        permissionRequest = null;
    }

    /**
     * Two-outcome callback used by callers and internally for the dialog buttons: onSucceed for a
     * grant or confirm, onFailure for a denial or cancel.
     */
    public interface PermissionsCallBack{
        void onSucceed();
        void onFailure();
    }
}
