/*
 * Receives the alarms PushMgr schedules and turns each one into a status-bar notification built
 * from the title, content and sound extras. Tapping the notification opens MainActivity and clears
 * it. Every notification uses the same id, so a new one replaces the one already shown.
 */
package com.belberio.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.belberio.sgyxg.MainActivity;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    public final static int NOTIFICATION_FLAG = 1;
    public static int pushCount = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each extra is null if the broadcast lacks it; a null sound falls back to the default
        // sound below.
        String title = intent.getStringExtra(PushMgr.Title);
        String content = intent.getStringExtra(PushMgr.Content);
        String sound = intent.getStringExtra(PushMgr.Sound);
        notify(context, title, content, sound);
    }

    //发起Notification
    private void notify(Context context, String title, String content, String sound) {
        // 创建Notification; from Android 8 the system posts it only through a channel
        String channelId = context.getPackageName() + ".push";
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(channelId,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // 设置图标，使用应用自带的icon图标
        builder.setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()));
        // The ticker shows the content text, not the title.
        builder.setTicker(content);
        builder.setContentTitle(title);
        // 设置内容
        builder.setContentText(content);

        Intent tempIntent = new Intent(context, MainActivity.class);
        // Request code 0 and no flags, so every notification reuses the same PendingIntent to
        // MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, tempIntent, 0);
        // 这里就是点击跳转的页面
        builder.setContentIntent(pendingIntent);

        // Shows the static pushCount as the notification number.
        builder.setNumber(pushCount);
        Notification notification = builder.build();
        // 点击后自动清除此通知
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // 开启默认振动，以及默认声音或自定义声音
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        if (sound == null || sound.isEmpty()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 1 means a later alarm overwrites the visible notification instead of
        // stacking beside it.
        mNotificationManager.notify(NOTIFICATION_FLAG, notification);
    }
}
