/*
 * Keeps an in-memory set of local notifications and turns them into AlarmManager alarms that
 * broadcast to AlarmReceiver. Callers fill the set through addPush or the JSON overload of
 * openBGPush. openBGPush(true) then schedules one alarm per entry on the UI thread and saves their
 * request codes in SharedPreferences. openBGPush(false) clears the shown notification and cancels
 * alarms by those saved codes. The isOpen flag turns repeated open or close calls into no-ops.
 */
package com.belberio.plugin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.belberio.sgyxg.MainActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMgr {
    /**
     * Name of the SharedPreferences file that holds the request codes of scheduled alarms.
     */
    public static final String PushSave = "PushSave";//保存
    public static final String RequestCode = "RequestCode";//用于保存PendingNotificationIntents的索引
    /**
     * Intent extra keys that AlarmReceiver.onReceive reads back.
     */
    public static final String Title = "Title";
    public static final String Content = "Content";
    public static final String Sound = "Sound";
    /**
     * Entries are held by identity, since PushVo does not override equals or hashCode; duplicates
     * by mid and timestamp are removed explicitly through delPush.
     */
    static HashSet<PushVo> pushes = new HashSet<>();
    /**
     * Whether alarms are currently scheduled; checked at the start of openBGPush.
     */
    static boolean isOpen = false;

    /**
     * Schedules one alarm for vo with vo.id as the PendingIntent request code, so each entry gets
     * its own alarm. FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same
     * code.
     */
    @SuppressLint("NewApi")
    static void addAlarm(PushVo vo) {
        //获得alarm管理者
        AlarmManager am = (AlarmManager) MainActivity.getContext().getSystemService(Context.ALARM_SERVICE);
        //实例化一个要执行的意图对象
        Intent intent = new Intent(MainActivity.getContext(), AlarmReceiver.class);
        // Must match delAlarm's action, because cancel finds the alarm by request code and an
        // intent that compares equal apart from its extras.
        intent.setAction(MainActivity.getContext().getPackageName() + ".pushAction");
        intent.putExtra(Title, vo.title);
        intent.putExtra(Content, vo.content);
        intent.putExtra(Sound, vo.sound);
        //实例化一个要在某个时间点执行的特殊意图对象
        PendingIntent pending = PendingIntent.getBroadcast(MainActivity.getContext(), vo.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //重复间隔大于0时为循环闹铃
        boolean repeating = vo.repeatInterval > 0;
        //设定某个时间点执行的动作
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21, both repeating and one-shot alarms use the basic setters.
            if (repeating)
                am.setRepeating(AlarmManager.RTC_WAKEUP, vo.timestamp, vo.repeatInterval, pending);
            else
                am.set(AlarmManager.RTC_WAKEUP, vo.timestamp, pending);
        } else if (Build.VERSION.SDK_INT <= 23) {
            // API 21 to 23: repeating alarms are inexact and one-shot alarms use setExact.
            if (repeating)
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, vo.timestamp, vo.repeatInterval, pending);
            else
                am.setExact(AlarmManager.RTC_WAKEUP, vo.timestamp, pending);
        } else {
            // API 24 and up: one-shot alarms go through setAlarmClock, with the same intent
            // serving as the show intent; repeating alarms stay inexact.
            if (repeating)
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, vo.timestamp, vo.repeatInterval, pending);
            else
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(vo.timestamp, pending), pending);
        }
    }

    /**
     * Replaces any entry with the same mid and timestamp, so addPush(3, T, ...) twice leaves one
     * entry for (3, T). Nothing is scheduled until openBGPush(true).
     */
    public static void addPush(int mid, long timestamp, String title, String content, int repeatInterval, String sound) {
        delPush(mid, timestamp);
        pushes.add(new PushVo(mid, timestamp, title, content, repeatInterval, sound));
    }

    static void delAlarm(int id) {
        AlarmManager am = (AlarmManager) MainActivity.getContext().getSystemService(Context.ALARM_SERVICE);
        //实例化一个要执行的意图对象，action须与addAlarm中一致才能匹配到已设定的闹铃
        Intent intent = new Intent(MainActivity.getContext(), AlarmReceiver.class);
        intent.setAction(MainActivity.getContext().getPackageName() + ".pushAction");
        //实例化一个要在某个时间点执行的特殊意图对象
        PendingIntent pending = PendingIntent.getBroadcast(MainActivity.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pending);
    }

    /**
     * Removes only the first match. Breaking right after remove stops the for-each loop from
     * advancing over a modified HashSet, which would throw ConcurrentModificationException.
     */
    public static void delPush(int mid, long timestamp) {
        for (PushVo vo : pushes) {
            if (vo.equal(mid, timestamp)) {
                pushes.remove(vo);
                break;
            }
        }
    }

    /**
     * Only empties the in-memory list; alarms already scheduled stay set.
     */
    public static void delPushes() {
        pushes.clear();
    }

    /**
     * The work runs in a Runnable posted to the UI thread, while isOpen is set right afterwards,
     * so the flag may change before the alarms are actually set or cancelled.
     */
    public static void openBGPush(boolean open) {
        if (isOpen == open) return;
        if (open) {
            MainActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Request codes are stored as strings because SharedPreferences stores string
                    // sets.
                    HashSet<String> set = new HashSet<String>();
                    for (PushVo vo : pushes) {
                        set.add(String.valueOf(vo.id));
                        addAlarm(vo);
                    }
                    //保存所有的requestCode到本地持久化文件中
                    Context ctxActivity = MainActivity.getContext();
                    SharedPreferences saveInfo = ctxActivity.getSharedPreferences(PushSave, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = saveInfo.edit();
                    // Codes saved earlier, perhaps by an earlier run, are kept, so close still
                    // cancels their alarms.
                    set.addAll(saveInfo.getStringSet(RequestCode, new HashSet<String>()));
                    edit.putStringSet(RequestCode, set);
                    edit.commit();
                }
            });
        } else {
            MainActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    NotificationManager mNotificationManager = (NotificationManager)
                            MainActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the single notification AlarmReceiver shows, which always uses id
                    // NOTIFICATION_FLAG.
                    mNotificationManager.cancel(AlarmReceiver.NOTIFICATION_FLAG);
                    //取消所有的PendingNotifications
                    //获取发出的requestCodes集合
                    Context ctxActivity = MainActivity.getContext();
                    SharedPreferences saveInfo = ctxActivity.getSharedPreferences(PushSave, Context.MODE_PRIVATE);
                    HashSet<String> set = new HashSet<String>();
                    // Falls back to an empty set when nothing was saved, so the loop then does
                    // nothing.
                    Set<String> sets = saveInfo.getStringSet(RequestCode, set);
                    for (String code : sets) {
                        // Cancels by saved request code alone, so this works even when the static
                        // pushes set no longer holds the matching PushVo objects.
                        delAlarm(Integer.parseInt(code));
                    }
                }
            });
        }
        isOpen = open;
    }

    /**
     * openBGPush(false) reads codes from preferences, not from pushes, so clearing the list
     * afterwards does not change which alarms are cancelled.
     */
    public static void closeBGPush() {
        openBGPush(false);
        pushes.clear();
    }

    /**
     * Rebuilds the list from a JSON array of objects. Entries with a missing or non-positive
     * timestamp are skipped, since optLong then gives 0 or less. Other fields take defaults, so
     * {"timestamp":5000} becomes mid 0, title hello, content welcome, no repeat and the default
     * sound.
     */
    public static void openBGPush(String arrayOfJSON) {
        pushes.clear();
        try {
            JSONArray pushArray = new JSONArray(arrayOfJSON);
            for (int i = 0; i < pushArray.length(); i++) {
                JSONObject jsonitem = pushArray.getJSONObject(i);
                long timestamp = jsonitem.optLong("timestamp");
                if (timestamp > 0) {
                    pushes.add(new PushVo(jsonitem.optInt("mid", 0), timestamp, jsonitem.optString("title", "hello"), jsonitem.optString("content", "welcome"), jsonitem.optInt("repeatInterval", 0), jsonitem.optString("sound", "")));
                }
            }
        } catch (JSONException ignored) {
        }
        // If isOpen is already true this returns at once, so the new entries are only scheduled
        // after a close and a reopen.
        openBGPush(true);
    }
}
