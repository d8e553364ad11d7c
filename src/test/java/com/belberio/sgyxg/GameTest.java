package com.belberio.sgyxg;

import android.os.Build;

import com.belberio.plugin.YeahPermission;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game activity as the launch does, and reads what reached the game and the
 * stand-ins through the log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    protected ActivityController<MainActivity> game;
    protected MainActivity activity;

    @Before
    public void startGame() throws IllegalAccessException {
        // The permission flows live in static fields that outlast a test: each test starts clear.
        for (Field field : YeahPermission.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        game = Robolectric.buildActivity(MainActivity.class).setup();
        activity = game.get();
    }

    /**
     * Lets background work (the permission check, photo compression) finish and runs what it
     * posts: returns once the main looper has had nothing new for 300 ms.
     */
    protected static void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            Thread.sleep(10);
            if (!ShadowLooper.shadowMainLooper().isIdle()) {
                ShadowLooper.idleMainLooper();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** The application's shadow, which grants and denies permissions and lists receivers. */
    protected static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Work a test runs as on an older device. */
    protected interface Work {
        void run() throws Exception;
    }

    /** Runs the work with Build.VERSION.SDK_INT at sdk, then puts it back. */
    protected static void onSdk(int sdk, Work work) throws Exception {
        int actual = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            work.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", actual);
        }
    }

    /** The SDK_DATA messages handed to the game, in order. */
    protected static List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (String script : logs("Cocos2dxJavascriptJavaBridge")) {
            messages.add(script.replaceFirst("^cc\\.game\\.emit\\(\"SDK_DATA\", \"(.*)\"\\)$", "$1"));
        }
        return messages;
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
