/*
 * Exercises SpeechHelper under Robolectric through the GameTest base. Dictation is driven by
 * numeric speech actions, recognizer callbacks are fired by hand through reflection, and voice
 * playback runs on the shadow media player. Results are checked in two places: the recognizer's
 * log lines, and the pipe-separated messages sent to the game, which start with onMsgFromSpeech
 * followed by a kind and its fields. The record-audio permission is set per test with grantAudio
 * before any action that needs it.
 */
package com.belberio.plugin;

import android.Manifest;
import android.os.Environment;

import com.belberio.sgyxg.GameTest;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpeechHelperTest extends GameTest {

    /**
     * Expected voice directory: external storage plus the app's files folder under Android/data.
     * getVoicePath must equal it exactly, trailing slash included, and the audio path is this
     * directory plus wavaudio.pcm.
     */
    private static final String FILES = Environment.getExternalStorageDirectory() + "/Android/data/com.belberio.sdk.belberio/files/";

    private static void grantAudio(boolean granted) {
        if (granted) {
            app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            app().denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Every speech action goes through here, so settle runs after setSpeachAction and before the
     * next assertion or action.
     */
    private static void action(int action) throws InterruptedException {
        SpeechHelper.setSpeachAction(action);
        settle();
    }

    @Test
    public void dictationStartsWithTheCodesParametersAndStopSendsTheResult() throws InterruptedException {
        grantAudio(true);
        assertEquals(FILES, SpeechHelper.getVoicePath());
        assertEquals(FILES + "wavaudio.pcm", SpeechHelper.getAudioPath());

        // Action 1 starts listening, and the first recognizer log line must carry an 8000 sample
        // rate, zh_cn, and the pcm path as the recorded audio file.
        action(1);
        String listening = logs("SpeechRecognizer").get(0);
        assertTrue(listening.contains("sample_rate=8000"));
        assertTrue(listening.contains("language=zh_cn"));
        assertTrue(listening.contains("asr_audio_path=" + FILES + "wavaudio.pcm"));
        action(2);
        List<String> game = gameMessages();
        assertEquals(1, game.size());
        // Nothing was recognised, so the text field between result and the number is empty, and
        // the message ends with the pcm path.
        assertTrue(game.get(0), game.get(0).matches("onMsgFromSpeech\\|result\\|\\|\\d+\\|" + FILES + "wavaudio.pcm"));

        // After action 1 and then action 3, action 2 adds no message, so action 3 ends a session
        // without sending a result.
        action(1);
        action(3);
        action(2);
        assertEquals(1, gameMessages().size());
    }

    @Test
    public void recognisedWordsAreJoined() throws Exception {
        // The listener is a private field of the singleton, read by reflection so the test can
        // fire the callbacks the recognizer would.
        Field field = SpeechHelper.class.getDeclaredField("recognizerListener");
        field.setAccessible(true);
        RecognizerListener listener = (RecognizerListener) field.get(SpeechHelper.Instance);
        listener.onBeginOfSpeech();
        // The w of each ws entry is appended in order, so ni plus hao gives nihao. The true flag
        // marks the last result, which is then sent to the game.
        listener.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"ni\"}]},{\"cw\":[{\"w\":\"hao\"}]}]}"), true);
        assertEquals("nihao", SpeechHelper.getResultText());
        assertTrue(gameMessages().get(0).startsWith("onMsgFromSpeech|result|nihao|"));
    }

    @Test
    public void withoutRecordAudioItToastsAndDoesNotListen() throws InterruptedException {
        grantAudio(false);
        action(1);
        // Without the permission, action 1 shows exactly one toast with this text and writes no
        // recognizer log.
        assertEquals("没有录音权限，无法正常使用的喔", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(logs("SpeechRecognizer").isEmpty());
    }

    @Test
    public void playVoiceReportsCompletionWithTheDuration() throws IOException {
        // Half a second of 8 kHz, 16-bit mono silence.
        File wav = new File(FILES, "clip.wav");
        wav.getParentFile().mkdirs();
        int samples = 4000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.writeBytes("RIFF");
            // The RIFF chunk size is 36 header bytes plus the data: 36 + 4000 * 2 = 8036.
            // reverseBytes turns DataOutputStream's big-endian int into the little-endian form WAV
            // uses.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.write(new byte[]{16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0, 2, 0, 16, 0});
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            out.write(new byte[samples * 2]);
        }
        // 4000 samples at 8000 per second gives 4000 * 1000 / 8000 = 500 ms, the duration
        // registered with the shadow player and expected in the completion message.
        int durationMs = samples * 1000 / 8000;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));

        SpeechHelper.playVoice(wav.getPath());
        assertTrue(SpeechHelper.getIsVoicePlaying());
        // Advancing the main looper by the clip's length lets playback finish and the completion
        // report be sent.
        ShadowLooper.idleMainLooper(durationMs, TimeUnit.MILLISECONDS);
        assertFalse(SpeechHelper.getIsVoicePlaying());
        assertEquals(Arrays.asList("onMsgFromSpeech|complete|" + durationMs), gameMessages());

        // Between them, the path with no registered media info and the null path add a single
        // complete message that carries no duration.
        SpeechHelper.playVoice(FILES + "missing.wav");
        SpeechHelper.playVoice(null);
        assertEquals(Arrays.asList("onMsgFromSpeech|complete|" + durationMs, "onMsgFromSpeech|complete"), gameMessages());
    }
}
