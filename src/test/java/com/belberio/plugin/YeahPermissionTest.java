/*
 * Exercises YeahPermission's entry points. requestPermissions answers at once, while
 * initPermissions and onResumePermissions with a denied permission report failure and show a
 * non-cancelable dialog whose positive button opens the app's settings page. When the activity
 * result comes back under the settings request code, the permissions are checked again, ending in
 * success or in another failure with the dialog kept open. While that flow is open, later calls
 * wait and are answered only when it succeeds. Answers records every callback in order, so tests
 * compare whole sequences.
 */
package com.belberio.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.belberio.sgyxg.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class YeahPermissionTest extends GameTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Records onSucceed and onFailure as strings in call order, so a list such as failure,
     * failure, succeed shows both order and count.
     */
    static class Answers implements YeahPermission.PermissionsCallBack {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSucceed() {
            calls.add("succeed");
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }
    }

    /**
     * Returns the most recent dialog shown, which in these tests is the permission dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Denies CAMERA, opens the initial flow and waits for its dialog. */
    private Answers openInitFlow() throws InterruptedException {
        app().denyPermissions(Manifest.permission.CAMERA);
        Answers init = new Answers();
        YeahPermission.initPermissions(activity, CAMERA, init);
        settle();
        // The first failure arrives before any dialog button is touched.
        assertEquals(Arrays.asList("failure"), init.calls);
        return init;
    }

    /** 授予 on the dialog, then the user comes back from the settings page. */
    private void grantThroughSettings(boolean grant) throws InterruptedException {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.belberio.sdk.belberio", settings.intent.getDataString());
        // The settings result must come back under this request code for the flow to check again;
        // any other code is ignored.
        assertEquals(14852, settings.requestCode);
        if (grant) {
            app().grantPermissions(Manifest.permission.CAMERA);
        }
        // The result is RESULT_CANCELED, yet the flow still checks the current permissions, so
        // granting beforehand is what decides the outcome.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    @Test
    public void requestPermissionsSucceedsAtOnceOrFailsOnceWithoutADialog() throws InterruptedException {
        app().grantPermissions(Manifest.permission.CAMERA);
        Answers granted = new Answers();
        YeahPermission.requestPermissions(activity, CAMERA, granted);
        assertEquals(Arrays.asList("succeed"), granted.calls);

        app().denyPermissions(Manifest.permission.CAMERA);
        // Denied twice in a row, each call fails once and no dialog ever appears, so
        // requestPermissions never prompts.
        for (int round = 0; round < 2; round++) {
            Answers denied = new Answers();
            YeahPermission.requestPermissions(activity, CAMERA, denied);
            settle();
            assertEquals(Arrays.asList("failure"), denied.calls);
        }
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void initFlowDeniedShowsTheDialogAndSucceedsThroughTheSettingsPage() throws InterruptedException {
        Answers init = openInitFlow();
        assertEquals("权限不足", shadowOf(dialog()).getTitle().toString());
        assertEquals("授予", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The dialog can only be closed through its buttons.
        assertFalse(shadowOf(dialog()).isCancelable());
        // A request already granted answers at once and leaves the dialog's flow as it is.
        app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        Answers granted = new Answers();
        YeahPermission.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, granted);
        assertEquals(Arrays.asList("succeed"), granted.calls);

        // Back from settings with the permission still denied, the flow reports a second failure
        // and the dialog stays up for another try.
        grantThroughSettings(false);
        assertEquals(Arrays.asList("failure", "failure"), init.calls);
        assertTrue(dialog().isShowing());

        grantThroughSettings(true);
        // Granted this time, the same callback now gets succeed.
        assertEquals(Arrays.asList("failure", "failure", "succeed"), init.calls);
    }

    @Test
    public void initFlowCancelFailsAndFinishesTheGame() throws InterruptedException {
        Answers init = openInitFlow();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button reports one more failure and finishes the activity.
        assertEquals(Arrays.asList("failure", "failure"), init.calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void initFlowAlreadyGrantedSucceedsAtOnce() {
        app().grantPermissions(Manifest.permission.CAMERA);
        Answers init = new Answers();
        YeahPermission.initPermissions(activity, CAMERA, init);
        assertEquals(Arrays.asList("succeed"), init.calls);
    }

    @Test
    public void requestsMadeDuringTheInitFlowWaitUntilItSucceeds() throws InterruptedException {
        openInitFlow();
        Answers request = new Answers();
        YeahPermission.requestPermissions(activity, CAMERA, request);
        settle();
        // Made while the flow's dialog is open, this request is held with no answer at all, not
        // even a failure.
        assertTrue(request.calls.isEmpty());
        grantThroughSettings(true);
        assertEquals(Arrays.asList("succeed"), request.calls);

        app().denyPermissions(Manifest.permission.READ_PHONE_STATE);
        app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        Answers init = openInitFlow();
        Answers resume = new Answers();
        // Even a resume check whose permission is granted waits while the flow is open, and is
        // answered when the flow succeeds.
        YeahPermission.onResumePermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, resume);
        assertTrue(resume.calls.isEmpty());
        grantThroughSettings(true);
        assertEquals(Arrays.asList("failure", "succeed"), init.calls);
        assertEquals(Arrays.asList("succeed"), resume.calls);

        Answers later = new Answers();
        YeahPermission.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, later);
        settle();
        // Once the flow has ended, a denied request fails at once again.
        assertEquals(Arrays.asList("failure"), later.calls);
    }

    @Test
    public void aResumeCheckWithMissingPermissionsPromptsEachTime() throws InterruptedException {
        app().denyPermissions(Manifest.permission.CAMERA);
        Answers resume = new Answers();
        YeahPermission.onResumePermissions(activity, CAMERA, resume);
        settle();
        assertEquals(Arrays.asList("failure"), resume.calls);
        grantThroughSettings(true);
        assertEquals(Arrays.asList("failure", "succeed"), resume.calls);

        app().denyPermissions(Manifest.permission.CAMERA);
        // The same callback is reused, and the second denied check reports failure again, so
        // resume checks prompt each time rather than once.
        YeahPermission.onResumePermissions(activity, CAMERA, resume);
        settle();
        assertEquals(Arrays.asList("failure", "succeed", "failure"), resume.calls);
    }

    @Test
    public void onlyTheSettingsRequestCodeIsHandled() throws InterruptedException {
        Answers init = openInitFlow();
        app().grantPermissions(Manifest.permission.CAMERA);
        Intent other = new Intent(Intent.ACTION_PICK);
        // Request code 7 is not the settings code, so the now granted CAMERA is never checked
        // again and no success follows.
        activity.startActivityForResult(other, 7);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("failure"), init.calls);
    }
}
