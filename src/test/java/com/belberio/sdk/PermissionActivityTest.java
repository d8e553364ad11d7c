/*
 * Checks that the launch activity hands over to the game: a launcher intent yields MainActivity as
 * the next activity, and the launch activity finishes itself. WXEntryActivity must be finishing as
 * soon as it is set up.
 */
package com.belberio.sdk;

import android.content.Intent;

import com.belberio.sgyxg.MainActivity;
import com.tencent.tmgp.hjwm.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void launchStartsTheManifestsGameActivityWithTheExtrasAndFinishes() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra("from", "launcher");
        PermissionActivity launch = Robolectric.buildActivity(PermissionActivity.class, launcher).setup().get();

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Extras from the launcher intent are carried over to the game's intent.
        assertEquals("launcher", next.getStringExtra("from"));
        assertTrue(launch.isFinishing());
    }

    @Test
    public void weChatEntryClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
