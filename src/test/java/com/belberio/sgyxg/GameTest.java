package com.belberio.sgyxg;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game activity as the launch does, and reads what reached the game and the
 * stand-ins through the log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    protected ActivityController<MainActivity> game;
    protected MainActivity activity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(MainActivity.class).setup();
        activity = game.get();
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
