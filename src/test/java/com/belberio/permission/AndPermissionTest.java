/*
 * Robolectric tests of the permission package, run from the game activity. A runtime request must
 * answer later, on the main looper, with either every requested permission or only the denied
 * ones. Permissions newer than the running API level are dropped before checking. The static
 * checks must treat a switched-off app-op as not held, and a denied permission with no rationale
 * as denied for good.
 */
package com.belberio.permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.belberio.sgyxg.GameTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AndPermissionTest extends GameTest {

    private final List<String> answers = new ArrayList<>();

    /**
     * Fails if start answers at once: no answer may arrive before settle runs.
     */
    private void request(String[]... groups) throws InterruptedException {
        int before = answers.size();
        AndPermission.with(activity).runtime().permission(groups)
                .onGranted(data -> answer("granted", data))
                .onDenied(data -> answer("denied", data))
                .start();
        assertEquals(before, answers.size());
        settle();
    }

    private void answer(String outcome, List<String> data) {
        // Each outcome action must run on the main looper, not on a worker thread.
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
        answers.add(outcome + " " + data);
    }

    @Test
    public void runtimeRequestAnswersWithTheGroupsOrTheDeniedOnes() throws InterruptedException {
        app().grantPermissions(CAMERA, RECORD_AUDIO, READ_PHONE_STATE);
        request(new String[]{CAMERA, RECORD_AUDIO}, new String[]{READ_PHONE_STATE});
        // The groups are flattened in order, so granted receives all three permissions as one
        // list.
        assertEquals(Arrays.asList("granted " + Arrays.asList(CAMERA, RECORD_AUDIO, READ_PHONE_STATE)), answers);

        app().denyPermissions(RECORD_AUDIO);
        request(new String[]{CAMERA, RECORD_AUDIO}, new String[]{READ_PHONE_STATE});
        // Only RECORD_AUDIO is missing, so this second answer is denied with just that permission.
        assertEquals("denied " + Arrays.asList(RECORD_AUDIO), answers.get(1));
    }

    @Test
    public void permissionsTheSystemLacksAreFilteredOut() throws Exception {
        app().grantPermissions(CAMERA);
        // On API 32, POST_NOTIFICATIONS (listed as arriving at 33) is filtered out, so the request
        // succeeds with CAMERA alone.
        onSdk(32, () -> request(new String[]{CAMERA, Manifest.permission.POST_NOTIFICATIONS}));
        assertEquals(Arrays.asList("granted " + Arrays.asList(CAMERA)), answers);
    }

    @Test
    public void heldDeniedAndAlwaysDenied() {
        app().grantPermissions(CAMERA);
        app().denyPermissions(RECORD_AUDIO, READ_PHONE_STATE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);

        assertTrue(AndPermission.hasPermissions(activity, CAMERA));
        assertFalse(AndPermission.hasPermissions(activity, CAMERA, RECORD_AUDIO));
        assertFalse(AndPermission.hasAlwaysDeniedPermission(activity, CAMERA));
        assertFalse(AndPermission.hasAlwaysDeniedPermission(activity, Arrays.asList(CAMERA, RECORD_AUDIO)));
        // READ_PHONE_STATE is denied and has no rationale set, so it counts as denied for good.
        // RECORD_AUDIO has a rationale, which is why the list check above stays false.
        assertTrue(AndPermission.hasAlwaysDeniedPermission(activity, CAMERA, READ_PHONE_STATE));

        // Granted, but its app-op switched off: not held.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // StrictChecker reads this mode with checkOpNoThrow, and MODE_IGNORED makes it report
        // CAMERA as not held despite the grant.
        shadowOf(appOps).setMode(AppOpsManager.permissionToOp(CAMERA), Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(AndPermission.hasPermissions(activity, CAMERA));
    }
}
