/*
 * Tests VoiceSpeaker's meal-number announcements: which asset clips a meal code is read as, in
 * each voice package and in compat mode, plus the pickup path that joins the clips into one WAV
 * and times the pickup display from playback. Robolectric's media shadows are set up so that each
 * asset decodes to fixed PCM and the player reports a set duration. Before each test, a fresh
 * SpeechPlayer is built on VoiceSpeaker. After each test, the worker is drained, so that no build
 * outlives its test.
 */
package com.talvatia.pay.saas.jhp.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Looper;

import com.talvatia.pay.saas.Await;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.SpeechLog;
import com.talvatia.pay.saas.StandIns;
import com.talvatia.pay.saas.TestLogin;
import com.talvatia.pay.saas.jhp.model.JhpOnlineOrderStore;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.UserModel;
import com.talvatia.pay.saas.voice.OnlineSpeechCache;
import com.talvatia.translateLib.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Meal-number announcements. Robolectric has no MP3 decoder and no audio output, so the pickup test
 * stops short of both: Robolectric's extractor and codec hand each asset's PCM to PcmWavBuilder,
 * and its MediaPlayer "plays" the built WAV for a set time; the rest is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSpeakerTest {
    /**
     * The same Application is used for assets, strings, the online store and the local compat
     * switch.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Started by the pickup and online clip tests only. */
    @Rule
    public final StandIns standIns = StandIns.saasOnDemand();

    /**
     * The singleton outlives each test's Application; a fresh SpeechPlayer on this test's one
     * keeps an utterance of an earlier test from holding the queue.
     */
    @Before
    public void freshPlayer() throws Exception {
        // The private field is looked up by name; renaming it in VoiceSpeaker makes every test
        // here fail in setup with NoSuchFieldException.
        Field player = VoiceSpeaker.class.getDeclaredField("speechPlayer");
        player.setAccessible(true);
        player.set(VoiceSpeaker.getInstance(), null);
        VoiceSpeaker.getInstance().init(context);
    }

    /** Lets the build in flight end, and its result reach the main thread. */
    @After
    public void drainWorker() throws Exception {
        // get() blocks until the empty task has run on the worker; idling the main looper
        // afterwards runs whatever the finished work posted there.
        OnlineSpeechCache.WORKER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickupVoiceBuildsOneWavAndTimesThePickupFromPlayback() throws Exception {
        // Every clip the a12 call on channel 01 reads needs a track registered below, or the
        // extractor has nothing to decode for it.
        List<String> clips = Arrays.asList("soundComm/tran_start.mp3", "sound/paytype_diannei.mp3",
                "soundComm/a.mp3", "sound/tran_1.mp3", "sound/tran_2.mp3",
                "sound/tran_number_get_goods_0.mp3");
        // Each clip "decodes" to 100 samples of 24000 Hz mono PCM16.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 24000, 1);
        for (String clip : clips) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(clip)) {
                // 200 bytes of PCM16 is 100 samples of 2 bytes each.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(fd.getFileDescriptor(),
                        fd.getStartOffset(), fd.getLength()), format, new byte[200]);
            }
        }
        // Input and output buffers are both 200 bytes, and the codec copies input to output, so
        // each clip's decoded PCM is exactly its 200 bytes.
        ShadowMediaCodec.addDecoder("audio/mpeg",
                new ShadowMediaCodec.CodecConfig(200, 200, (in, out) -> out.put(in)));
        // One entry per WAV handed to the player; a single expected entry of 44 + 6 × 200 + 24000
        // shows that all six clips and the silence went into one file, and 24000 bytes is 0.5 s ×
        // 24000 Hz × 2 bytes.
        List<Long> wavSizes = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The player is given the WAV's path; the test reads its size before it is played.
            wavSizes.add(new File(dataSourcePath(source)).length());
            // The 1000 ms duration is why the test later idles 2 seconds: by then playback has
            // ended and completion has been logged.
            return new ShadowMediaPlayer.MediaInfo(1000, 10);
        });

        // This rule starts its servers only when asked, so tests that do not call start run
        // without them.
        standIns.start();
        // A logged-in board's online store holds the ready order a12.
        assertTrue(TestLogin.as("jhp01").success);
        UserModel user = LoginCtrl.getInstance().getUserModel();
        JhpOnlineOrderStore store = JhpOnlineOrderStore.get(context);
        // A one-element array because the lambda may only assign to an effectively final local.
        boolean[] stored = new boolean[1];
        store.apply(new JSONObject().put("shopId", user.getShopId()).put("mchntCd", user.getMchntCd())
                .put("orderNo", "N1").put("orderSt", "05").put("mealCode", "a12")
                .put("channelType", "01").put("mqttId", "m1"),
                handled -> stored[0] = handled);
        // apply reports through its callback instead of returning a result, so the test waits for
        // it.
        Await.until(() -> stored[0]);
        // Baseline pickup time stored when the order became ready, before any voice is played.
        long readySince = pickupSince(store);

        VoiceCallInfo call = new VoiceCallInfo();
        call.orderNo = "N1";
        call.mealCode = "a12";
        call.channelType = "01";
        store.playPickupVoice(call);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling queues the call and drainWorker waits for the WAV build; playback has not begun
        // yet, so pickup_since must be unchanged.
        drainWorker();
        assertEquals(readySince, pickupSince(store));
        // One WAV: 44-byte header, six clips of 200 bytes, 500 ms of silence.
        assertEquals(Arrays.asList(44L + 6 * 200 + 24000), wavSizes);
        // Playback starts after the player's 10 ms preparation: the pickup display is timed
        // from then on.
        Await.until(() -> pickupSince(store) > readySince);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowLog.getLogsForTag("SpeechPlayer").stream()
                .anyMatch(item -> item.msg.startsWith("completed call=")));
    }

    private static long pickupSince(JhpOnlineOrderStore store) {
        // Reads the column straight from the store's SQLite database; the query assumes the N1 row
        // written above exists.
        try (Cursor row = store.getReadableDatabase().rawQuery(
                "SELECT pickup_since FROM orders WHERE order_no='N1'", null)) {
            row.moveToFirst();
            return row.getLong(0);
        }
    }

    @Test
    public void eachTextGetsItsOwnClipFromTheBackEnd() throws Exception {
        standIns.start();
        File first = OnlineSpeechCache.resolve(context, LMAppConfig.getEnvironment(), "zh-CN", "请A12取餐");
        File second = OnlineSpeechCache.resolve(context, LMAppConfig.getEnvironment(), "zh-CN", "请B34取餐");
        // The two texts differ only in the meal code; different file contents show each text got
        // its own clip from the back end.
        assertFalse(Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath())));
    }

    @Test
    public void numbersAreReadWholeInEnglishAndIndonesianElseDigitByDigit() throws Exception {
        // A12 in English is read as a letter clip followed by one whole-number word, Twelve.
        assertEquals(Arrays.asList("en_soundComm/a.mp3", "en_sound/tran_Twelve.mp3"),
                numberClips("en_sound", "A12", null));
        // 4521 is read as 4, Thousand, 5, Hundred, Twenty, 1.
        assertEquals(words("en_sound", "4", "Thousand", "5", "Hundred", "Twenty", "1"),
                numberClips("en_sound", "4521", null));
        // A zero units digit adds no clip, so 1150 ends at the tens: seribu, seratus, 5, puluh.
        assertEquals(words("id_sound", "seribu", "seratus", "5", "puluh"),
                numberClips("id_sound", "1150", null));
        // 211 reads the 11 as one word, sebelas, after 2 ratus.
        assertEquals(words("id_sound", "2", "ratus", "sebelas"), numberClips("id_sound", "211", null));
        // More than six digits, and every other package: one clip per digit.
        assertEquals(words("en_sound", "1", "2", "3", "4", "5", "6", "7"),
                numberClips("en_sound", "1234567", null));
        // An empty package uses the plain sound and soundComm folders, reading b12 as b, 1, 2.
        assertEquals(Arrays.asList("soundComm/b.mp3", "sound/tran_1.mp3", "sound/tran_2.mp3"),
                numberClips("", "b12", null));
        // jp_sound reads even a two-digit number digit by digit.
        assertEquals(words("jp_sound", "3", "5"), numberClips("jp_sound", "35", null));
    }

    @Test
    public void compatModeTakesTheCompatDigitClips() throws Exception {
        // A remote switch of true moves the digit clips to sound_compat.
        assertEquals(Arrays.asList("sound_compat/tran_1.mp3", "sound_compat/tran_2.mp3"),
                numberClips("sound", "12", true));
        // Only the digit clips have compat ones, not the whole-number words.
        assertEquals(Arrays.asList("en_sound/tran_Twenty.mp3", "en_sound_compat/tran_1.mp3"),
                numberClips("en_sound", "21", null));
        assertEquals(words("en_sound_compat", "1", "2", "3", "4", "5", "6", "7"),
                numberClips("en_sound", "1234567", null));
        // The remote switch off leaves the local one in force.
        VoiceSpeaker.setLocalVoiceCompatMode(context, true);
        // The local switch is on and the remote value is false, yet compat clips are used.
        assertEquals(words("yueyu_sound_compat", "7"), numberClips("yueyu_sound", "7", false));
        VoiceSpeaker.setLocalVoiceCompatMode(context, false);
        // The local switch is turned off again before this check so that it cannot affect later
        // tests, which share the Application's setting.
        assertEquals(words("yueyu_sound", "7"), numberClips("yueyu_sound", "7", null));
    }

    @Test
    public void missingClipToastsAndEndsWithoutPlaying() throws Exception {
        VoiceCallInfo call = new VoiceCallInfo();
        call.mealCode = "12";
        call.autoCallMsg = "9";
        List<String> events = new ArrayList<>();
        // autoCallMsg 9 selects a closing clip that has no asset; mealSpeaker still returns true
        // because a meal code is present.
        assertTrue(VoiceSpeaker.getInstance().mealSpeaker(call,
                () -> events.add("play"), () -> events.add("done")));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is the string resource followed by the path of the missing clip.
        assertEquals(context.getString(R.string.yin_pin_wen_jian_bu_cun_zai_b)
                + "sound/tran_number_get_goods_9.mp3", ShadowToast.getTextOfLatestToast());
        // The done callback runs once and the play callback never does, since nothing was queued.
        assertEquals(Arrays.asList("done"), events);
        assertTrue(enqueued().isEmpty());
        // Without a meal code nothing is said and no callback runs.
        call.mealCode = "";
        // An empty meal code makes mealSpeaker return false; the events list keeps only the
        // earlier done.
        assertFalse(VoiceSpeaker.getInstance().mealSpeaker(call,
                () -> events.add("play"), () -> events.add("done")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("done"), events);
    }

    /**
     * Reads Robolectric's private dataSource field, which holds the path the player was given; a
     * missing field fails the test through AssertionError.
     */
    private static String dataSourcePath(DataSource source) {
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            return (String) path.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The clips queued for the meal code, without the start tone, please, channel and closing. */
    private List<String> numberClips(String voicePackage, String mealCode, Boolean compat)
            throws Exception {
        ShadowLog.clear();
        VoiceCallInfo call = new VoiceCallInfo();
        call.mealCode = mealCode;
        call.callVoiceType = voicePackage;
        call.channelType = "01";
        // Null leaves the remote compat switch unset, so the local switch decides.
        call.voiceCompatMode = compat;
        // Returns true whenever a meal code is present, even if a clip is missing.
        assertTrue(VoiceSpeaker.getInstance().mealSpeaker(call));
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is read from the log before the worker is drained.
        List<String> clips = enqueued();
        drainWorker();
        // Drops the first two and the last path; for the pickup call's list (start tone, channel
        // clip, a, 1, 2, closing) that leaves a, 1, 2.
        return clips.subList(2, clips.size() - 1);
    }

    /** The paths of the last utterance queued on SpeechPlayer, as it logs them. */
    private static List<String> enqueued() {
        List<String> lines = SpeechLog.enqueued();
        if (lines.isEmpty()) return new ArrayList<>();
        String last = lines.get(lines.size() - 1);
        int at = last.indexOf("paths=[");
        // at + 7 skips the seven characters of "paths=[" and length() - 1 drops the closing
        // bracket, so "... paths=[x.mp3, y.mp3]" becomes [x.mp3, y.mp3].
        return Arrays.asList(last.substring(at + 7, last.length() - 1).split(", "));
    }

    private static List<String> words(String voicePackage, String... words) {
        List<String> clips = new ArrayList<>();
        // For example, ("jp_sound", "3") gives jp_sound/tran_3.mp3.
        for (String word : words) clips.add(voicePackage + "/tran_" + word + ".mp3");
        return clips;
    }
}
