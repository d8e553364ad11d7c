/*
 * Robolectric tests of PushMgr's local push scheduling and of the notifications AlarmReceiver
 * posts, checked through the shadow AlarmManager and NotificationManager. openBGPush takes either
 * a JSON array of entries or the list built by addPush. Each entry with a timestamp becomes an
 * alarm whose PendingIntent targets AlarmReceiver, and the request codes are saved to shared
 * preferences. closeBGPush later cancels alarms set by earlier opens. The static isOpen and pushes
 * are reset before each test.
 */
package com.belberio.plugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belberio.sdk.belberio.R;
import com.belberio.sgyxg.GameTest;
import com.belberio.sgyxg.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMgrTest extends GameTest {

    private long hour;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void clearPushes() {
        // Both fields are static and would carry a previous test's state. Clearing isOpen lets a
        // test open again, as the smaller-open test does.
        PushMgr.isOpen = false;
        PushMgr.pushes.clear();
        // One hour from now, so every timestamp in the tests lies in the future.
        hour = System.currentTimeMillis() + 3600000;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void openJsonPushes() {
        // Three entries: one an hour out with title, content and sound; one an hour later,
        // repeating hourly, with no text; and one with no timestamp.
        PushMgr.openBGPush("[{\"mid\":1,\"timestamp\":" + hour + ",\"title\":\"Energy\",\"content\":\"Full\",\"sound\":\"ding\"},"
                + "{\"mid\":2,\"timestamp\":" + (hour + 3600000) + ",\"repeatInterval\":3600000},{\"title\":\"no time\"}]");
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        // The saved intent holds the target, action and extras the alarm will deliver.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void openBGPushSchedulesATimedAlarmPerEntryAndSavesTheirCodes() {
        openJsonPushes();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The entry without a timestamp gets no alarm, so three entries give two alarms.
        assertEquals(2, scheduled.size());
        Set<String> codes = new HashSet<>();
        for (ScheduledAlarm alarm : scheduled) {
            Intent intent = intentOf(alarm);
            assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
            assertEquals("com.belberio.sdk.belberio.pushAction", intent.getAction());
            // Request codes are collected as strings, the form they take in the saved string set.
            codes.add(String.valueOf(shadowOf(alarm.operation).getRequestCode()));
            if (alarm.getTriggerAtMs() == hour) {
                // The one-shot entry is set as an alarm clock, so AlarmClockInfo is present.
                assertNotNull(alarm.getAlarmClockInfo());
                assertEquals("Energy", intent.getStringExtra(PushMgr.Title));
                assertEquals("Full", intent.getStringExtra(PushMgr.Content));
                assertEquals("ding", intent.getStringExtra(PushMgr.Sound));
            } else {
                assertEquals(3600000, alarm.getIntervalMs());
                // An entry with no title or content falls back to hello and welcome.
                assertEquals("hello", intent.getStringExtra(PushMgr.Title));
                assertEquals("welcome", intent.getStringExtra(PushMgr.Content));
            }
        }
        assertEquals(codes, activity.getSharedPreferences(PushMgr.PushSave, Context.MODE_PRIVATE)
                .getStringSet(PushMgr.RequestCode, null));

        openJsonPushes();
        // Opening the same list again still leaves two alarms, not four.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void closeBGPushCancelsTheSavedAlarmsAndClearsTheNotification() {
        openJsonPushes();
        // Firing delivers the broadcast, and idling the main looper lets the receiver post its
        // notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        assertEquals(1, notifications.getActiveNotifications().length);

        PushMgr.closeBGPush();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // closeBGPush also removes the posted notification.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void alarmsSetByAnEarlierRunAreStillCancelledAfterASmallerOpen() {
        openJsonPushes();
        PushMgr.isOpen = false;
        // A one-entry open on top of the earlier two leaves three alarms set.
        PushMgr.openBGPush("[{\"timestamp\":" + hour + "}]");
        assertEquals(3, alarms.getScheduledAlarms().size());

        PushMgr.closeBGPush();
        // All three are cancelled, including the two whose codes came from the first open.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void addPushKeepsOneEntryPerMidAndTimeUntilDeleted() {
        PushMgr.addPush(3, hour, "a", "b", 0, "");
        // The same mid and time replace the existing entry rather than adding a second one.
        PushMgr.addPush(3, hour, "a2", "b2", 0, "");
        assertEquals(1, PushMgr.pushes.size());
        PushMgr.delPush(3, hour);
        assertTrue(PushMgr.pushes.isEmpty());

        PushMgr.addPush(3, hour, "a", "b", 0, "");
        PushMgr.addPush(4, hour, "c", "d", 0, "");
        PushMgr.delPushes();
        assertTrue(PushMgr.pushes.isEmpty());

        PushMgr.addPush(5, hour, "e", "f", 0, "");
        // This overload schedules from the addPush list, so the alarm carries title e.
        PushMgr.openBGPush(true);
        assertEquals("e", intentOf(alarms.getScheduledAlarms().get(0)).getStringExtra(PushMgr.Title));
    }

    @Test
    public void aFiredAlarmPostsTheNotificationThatOpensTheGame() {
        openJsonPushes();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
            ShadowLooper.idleMainLooper();
            // Each firing posts under the fixed NOTIFICATION_FLAG id and replaces the last, so
            // only one notification is ever active.
            Notification shown = shadowOf(notifications).getNotification(AlarmReceiver.NOTIFICATION_FLAG);
            assertEquals(1, notifications.getActiveNotifications().length);
            assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
            assertEquals(intentOf(alarm).getStringExtra(PushMgr.Title), shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(intentOf(alarm).getStringExtra(PushMgr.Content), shown.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(intentOf(alarm).getStringExtra(PushMgr.Content), shown.tickerText.toString());
            // The badge number equals AlarmReceiver.pushCount as read after the firing.
            assertEquals(AlarmReceiver.pushCount, shown.number);
            assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
            assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            assertTrue((shown.defaults & Notification.DEFAULT_VIBRATE) != 0);
            if ("ding".equals(intentOf(alarm).getStringExtra(PushMgr.Sound))) {
                // A sound name becomes a resource URI in this package and turns DEFAULT_SOUND off.
                // Without a sound name, the default sound is used instead.
                assertEquals("android.resource://com.belberio.sdk.belberio/ding", shown.sound.toString());
                assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
            } else {
                assertNull(shown.sound);
                assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);
            }
            PendingIntent tap = shown.contentIntent;
            // Tapping the notification opens MainActivity.
            assertEquals(MainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        }
    }
}
