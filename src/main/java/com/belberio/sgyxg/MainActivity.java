/*
 * The running game. It is the context and activity every plugin class reaches through the static
 * getters, hands Sdk a sender that passes each answer to the game as an SDK_DATA event, starts the
 * device-info receivers and the speech helper, and forwards its lifecycle and activity results to
 * the parts that wait for them.
 */
package com.belberio.sgyxg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belberio.plugin.ImagePickerHelper;
import com.belberio.plugin.SpeechHelper;
import com.belberio.plugin.SystemUtil;
import com.belberio.plugin.YeahPermission;
import com.belberio.sdk.MessageSender;
import com.belberio.sdk.Sdk;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MainActivity extends Cocos2dxActivity {

    /**
     * The running game activity; getActivity() itself comes from Cocos2dxActivity.
     */
    public static Context getContext() {
        return getActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sdk.init(this, new MessageSender() {
            @Override
            public void send(final String message) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // escape the message so it stays inside the JS string literal
                        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("cc.game.emit(\"SDK_DATA\", \"%s\")", escaped));
                    }
                });
            }
        });
        SystemUtil.init();
        // SpeechHelper's fields read the activity, so it is made once the activity exists.
        new SpeechHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sdk.onResume();
        ImagePickerHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        SpeechHelper.Instance.destroy();
        SystemUtil.destroy();
        Sdk.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.onActivityResult(requestCode, resultCode, data);
        ImagePickerHelper.handleResult(requestCode, resultCode, data);
        YeahPermission.onActivityResult(this, requestCode, resultCode);
    }
}
