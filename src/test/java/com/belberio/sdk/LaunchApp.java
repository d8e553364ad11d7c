/*
 * The start: under Robolectric, does the host's part of launching the app. It opens
 * PermissionActivity with the launcher intent and an extra, follows the intent it starts into the
 * activity that intent names and sets that up, printing the log and which activity runs.
 * Run with: mvn -B test -Dtest=LaunchApp
 */
package com.belberio.sdk;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belberio.sdk.belberio", PermissionActivity.class.getName())
                .putExtra("from", "launcher");
        PermissionActivity launch = Robolectric.buildActivity(PermissionActivity.class, launcher).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        System.out.println("PermissionActivity finished: " + launch.isFinishing() + ", started: " + next);

        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity game = Robolectric.buildActivity(target, next).setup().get();
        System.out.println("Running: " + game.getClass().getName() + " with extras " + game.getIntent().getExtras()
                + ", finishing: " + game.isFinishing());
    }
}
