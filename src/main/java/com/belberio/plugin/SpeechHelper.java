/*
 * Wraps an iFlytek SpeechRecognizer for dictation driven from a Cocos2d-x JavaScript game, and
 * plays recorded or bundled voice clips with MediaPlayer. The constructor stores itself in the
 * static Instance, applies the recognizer parameters and creates a Handler, and every static entry
 * point goes through that one Instance, so construction must come first. setSpeachAction posts a
 * message that the handler turns into start, stop or cancel. start records the clock time, the
 * listener gathers words into mResultText, and the last result is evaluated in JavaScript as
 * "result|text|seconds|path". Playback reports "complete" messages the same way.
 */
package com.belberio.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.belberio.sgyxg.MainActivity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("ALL")
public class SpeechHelper {

    /**
     * Action codes that setSpeachAction callers pass and SpeechHandler switches on; any other
     * value falls through the switch and does nothing.
     */
    private static final int SpeechStart = 1;
    private static final int SpeechStop = 2;
    private static final int SpeechCancel = 3;
    private static String TAG = SpeechHelper.class.getSimpleName();
    /**
     * Set by the constructor; the static methods dereference it, so each new SpeechHelper replaces
     * the one they use.
     */
    public static SpeechHelper Instance;
    /**
     * Shared by the recognizer callbacks and getResultText; cleared when speech begins and
     * appended to on every partial result, so a read before the last result returns partial text.
     */
    public StringBuffer mResultText = new StringBuffer();
    private static SpeechHandler mSpeechHandler;
    /**
     * The recognizer saves captured audio here through asr_audio_path, and the same path is
     * reported in the result message; it is built from MainActivity, so the activity must exist
     * before construction.
     */
    private String mAudioPath = Environment.getExternalStorageDirectory()
            + "/Android/data/" + MainActivity.getActivity().getPackageName()
            + "/files/wavaudio.pcm";

    private String mAudioEncode = "/sdcard/iflytek/wavaudio.amr";

    private int mVolumeChangeFunc = 0;
    private int mOnResultFunc = 0;
    private int mCompleteFunc = 0;
    /**
     * Wall-clock milliseconds after startListening; stop and the last result measure the recording
     * length from it.
     */
    private long _recordStartTime = 0;
    private int _voiceLength = 0;
    private MediaPlayer voiceMediaPlayer;
    private String mCurrentPath;
    /**
     * Set from Cocos2dxHelper.isActivityVisible in start and cleared when a clip completes;
     * elsewhere it is only logged.
     */
    private boolean isMusicPlaying = false;
    private boolean isVoicePlaying = false;
    private Queue<String> _voicePathQueue = new LinkedList<>();
    private boolean isAudioPermission = false;


    /**
     * Only a non-zero code is shown as a toast, but the log line runs for every code.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "初始化失败,错误码：" + code);

            if (code != 0) {
                showTip("初始化失败");
            }
        }
    };

    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] bytes) {
            // Volume updates reach the game as "volumeCh|<volume>".
            sendMessageToCoCos("volumeCh|" + volume);
        }

        @Override
        public void onBeginOfSpeech() {
            mResultText.setLength(0);
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {

            StringBuffer buffer = new StringBuffer();

            try {

                // Each result's "ws" array holds one entry per word segment, and only the first
                // candidate "w" in each "cw" list is kept; ws=[{cw:[{w:"ni"}]},{cw:[{w:"hao"}]}]
                // appends "nihao". On a parse error, whatever was already appended stays.
                JSONTokener tokener = new JSONTokener(results.getResultString());
                JSONObject joResult = new JSONObject(tokener);
                JSONArray words = joResult.getJSONArray("ws");

                for(int i = 0; i < words.length(); i++) {

                    JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                    JSONObject obj = items.getJSONObject(0);
                    mResultText.append(obj.getString("w"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isLast) {
                // Rounds up to whole seconds: 2300 ms gives ceil(2.3) = 3.
                _voiceLength = (int)Math.ceil((System.currentTimeMillis() - _recordStartTime) / 1000.0);
                sendMessageToCoCos("result|" + mResultText.toString() + "|" + _voiceLength + "|" + mAudioPath);
            }

        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {
        }

        @Override
        public void onError(SpeechError speechError) {
            showTip(speechError.getPlainDescription(true));
        }
    };

    /**
     * Created during field initialisation, before the constructor body runs, so setParam in the
     * constructor already sees it.
     */
    private SpeechRecognizer mIat = SpeechRecognizer
            .createRecognizer(MainActivity.getContext(), mInitListener);

    private Toast mToast = Toast.makeText(MainActivity.getContext(), "", Toast.LENGTH_SHORT);

    /**
     * The JavaScript call must run on the GL thread, so it is queued there with runOnGLThread.
     */
    private void sendMessageToCoCos(final String msg) {
        Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // escape the message so it stays inside the JS string literal
                String escaped = ("onMsgFromSpeech|" + msg).replace("\\", "\\\\").replace("\"", "\\\"");
                // Every payload goes out as the SDK_DATA event with the prefix "onMsgFromSpeech|",
                // so "complete|1500" arrives as "onMsgFromSpeech|complete|1500".
                Cocos2dxJavascriptJavaBridge.evalString(String.format("cc.game.emit(\"SDK_DATA\", \"%s\")", escaped));
            }
        });
    }

    /**
     * Field initialisers read MainActivity's context and package name, so construct this only once
     * the activity exists.
     */
    public SpeechHelper() {
        Instance = this;
        setParam();
        mSpeechHandler = new SpeechHandler(this);
        this.voiceMediaPlayer = null;
        this.mCurrentPath = null;
    }

    /**
     * Toasts are shown on the UI thread, and the single mToast is reused, so a new tip replaces
     * the old text rather than stacking toasts.
     */
    public void showTip(String str) {

        Log.d(TAG, str);

        Cocos2dxActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToast.setText(str);
                mToast.show();
            }
        });
    }

    /**
     * Cancels and destroys the recognizer and releases any current player; nothing here recreates
     * mIat.
     */
    public void destroy() {

        mIat.cancel();
        mIat.destroy();

        if (voiceMediaPlayer != null) {
            voiceMediaPlayer.release();
        }
    }

    @SuppressLint("SdCardPath")
    public void setParam() {

        // Skips configuration when no recognizer exists.
        if (mIat == null) {
            return;
        }

        // 设置语音听写的音频采样率
        mIat.setParameter("sample_rate", "8000");
        // 设置语音听写的应用领域
        mIat.setParameter("domain", "iat");
        // 设置语音听写的语音语种
        mIat.setParameter("language", "zh_cn");
        // 设置语音听写的语音区域
        mIat.setParameter("accent", "mandarin");
        // 设置语音听写的前端超时时间
        mIat.setParameter("vad_bos", "4000");
        // 设置语音听写的后端超时时间
        mIat.setParameter("vad_eos", "1000");
        // 设置语音听写的标点
        mIat.setParameter("asr_ptt", "1");

        // Raw audio is saved as wav to mAudioPath, which getAudioPath also returns.
        mIat.setParameter("audio_format", "wav");
        mIat.setParameter("asr_audio_path", mAudioPath);

    }

    /**
     * Listening begins only after the permission request answers on the UI thread, so true means
     * only that the request was queued, not that recording started.
     */
    public boolean start() {

        checkAudioPermission(new YeahPermission.PermissionsCallBack() {
            @Override
            public void onSucceed() {

                isMusicPlaying = Cocos2dxHelper.isActivityVisible();
                Log.d(TAG, "SpeechHelper start() code = " + isMusicPlaying);

                _voiceLength = 0;

                // Parameters are reapplied and any earlier session is cancelled before
                // startListening, so a second start discards the first recording.
                setParam();

                mIat.cancel();

                int code = mIat.startListening(recognizerListener);

                if (code != 0) {
                    Log.d(TAG, "听写失败,错误码：" + code);
                    showTip("听写失败");
                }

                // Set even when startListening returned an error code, so stop still computes a
                // length from it.
                _recordStartTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure() {
                showTip("没有录音权限，无法正常使用的喔");
            }
        });


        return true;
    }

    public void stop() {

        // Same rounding as the final result (999 ms gives 1); the value is computed again when the
        // last result arrives.
        _voiceLength = (int)Math.ceil((System.currentTimeMillis() - _recordStartTime) / 1000.0);
        mIat.stopListening();

        Log.d(TAG, "SpeechHelper start() code = " + isMusicPlaying);
    }

    public void cancel() {

        // Resets the length so a cancelled session carries no duration.
        _voiceLength = 0;

        mIat.cancel();

        Log.d(TAG, "SpeechHelper start() code = " + isMusicPlaying);
    }

    /**
     * Plays one clip at a time: an existing player is stopped and released first, then a new one
     * is built from pPath. Failure paths send a bare "complete", while normal completion sends
     * "complete|<duration in ms>".
     */
    public void playVoiceInternal(final String pPath) {

        if (pPath == null) {
            Log.e(TAG, "playVoiceInternal pPath is null");
            return;
        }

        // Set before the player is built; each failure branch below clears it again.
        isVoicePlaying = true;

        if (this.voiceMediaPlayer != null) {
            try {
                voiceMediaPlayer.stop();
                voiceMediaPlayer.release();
                voiceMediaPlayer = null;
            } catch (Exception e) {
                isVoicePlaying = false;
                Log.e(TAG, "play voice: error state");
                sendMessageToCoCos("complete");
            }

        }

        Log.e(TAG, pPath);

        try {
            this.voiceMediaPlayer = this.createMediaplayerFromAssets(pPath);

            if (this.voiceMediaPlayer == null) {
                isVoicePlaying = false;
                Log.e(TAG, "voice media player is null");
                sendMessageToCoCos("complete");

            } else {

                this.voiceMediaPlayer.setLooping(false);
                // Duration is read after prepare, in milliseconds, and captured by the listener,
                // so a 3.2 s clip reports "complete|3200".
                final int duration = this.voiceMediaPlayer.getDuration();
                try {
                    this.voiceMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            // The player is released inside its own completion callback and the
                            // field cleared, so the next call starts with no old player.
                            voiceMediaPlayer.release();
                            voiceMediaPlayer = null;
                            isVoicePlaying = false;

                            if(isMusicPlaying) {
                                isMusicPlaying = false;
                            }

                            sendMessageToCoCos("complete|" + duration);
                        }
                    });

                    this.voiceMediaPlayer.start();
                } catch (Exception e) {
                    isVoicePlaying = false;
                    Log.e(TAG, "play voice: error state");
                    sendMessageToCoCos("complete");
                }

            }

        } catch (Exception e) {

        }

    }

    /**
     * A path starting with "/" is read from the file system, and anything else is opened as an APK
     * asset, for example "voice/a.mp3". prepare runs synchronously, and any exception returns
     * null, which the caller reports as "complete".
     */
    private MediaPlayer createMediaplayerFromAssets(final String path) {
        final MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            if (path.startsWith("/")) {
                mediaPlayer.setDataSource(path);
            } else {
                final AssetFileDescriptor assetFileDescriptor = MainActivity.getContext().getAssets().openFd(path);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
        } catch (Exception e) {
            mediaPlayer.release();
            return null;
        }

        return mediaPlayer;
    }

    /**
     * Handles actions on the Looper of the thread that created it, the thread that ran the
     * SpeechHelper constructor. The WeakReference keeps the handler from holding the helper alive.
     */
    static class SpeechHandler extends Handler {

        WeakReference<SpeechHelper> mReference;

        SpeechHandler(SpeechHelper helper) {
            mReference = new WeakReference<SpeechHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SpeechStart:
                    mReference.get().start();
                    break;
                case SpeechStop:
                    mReference.get().stop();
                    break;
                case SpeechCancel:
                    mReference.get().cancel();
                    break;
            }

            super.handleMessage(msg);
        }
    }



    /**
     * Static bridge methods for the game side; each uses Instance.
     */
    public static void playVoice(final String pPath) {
        Instance.playVoiceInternal(pPath);
    }

    public static String getResultText() {
        return Instance.mResultText.toString();
    }

    public static String getAudioPath() {
        return Instance.mAudioPath;
    }

    /**
     * Same base directory as mAudioPath, returned with a trailing slash and no file name.
     */
    public static String getVoicePath() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/" + MainActivity.getActivity().getPackageName()
                + "/files/";
    }

    public static boolean getIsVoicePlaying() {
        return Instance.isVoicePlaying;
    }

    /**
     * Posts instead of calling directly, so start, stop and cancel run in order on the handler's
     * thread whatever thread calls this.
     */
    public static void setSpeachAction(int action) {
        Message msg = new Message();
        msg.what = action;
        mSpeechHandler.sendMessage(msg);
    }

    /**
     * The RECORD_AUDIO request is made from the UI thread; YeahPermission answers through cb.
     */
    private void checkAudioPermission(final YeahPermission.PermissionsCallBack cb) {
        MainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YeahPermission.requestPermissions(MainActivity.getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, cb);
            }
        });

    }

}
