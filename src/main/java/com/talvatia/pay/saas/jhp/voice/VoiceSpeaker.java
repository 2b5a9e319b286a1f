/*
 * Builds a spoken meal-call announcement as an ordered list of bundled audio assets and hands that
 * list to SpeechPlayer. A caller must first run init on the singleton. After that, mealSpeaker
 * records the remote compat flag, picks the sound package, and speakMeal assembles the clips in
 * order: start chime, optional "please", channel, meal code and closing clip. speak resolves every
 * path to an opened asset descriptor, swapping single-digit clips to a "_compat" folder when
 * compat mode is on, then queues the resolved paths on the main thread. The current package name
 * is shared state that every path builder reads, and opened descriptors are cached by path.
 */
package com.talvatia.pay.saas.jhp.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.jhp.model.OrderType;
import com.talvatia.pay.saas.voice.SpeechPlayer;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 语音播报，输入资源文件名称列表，依次播放内部asset中的音频文件
 *
 */
public class VoiceSpeaker {
    public static final String PREFIX_ORDER = "order";
    /**
     * getFilePath joins this prefix with an underscore, so prefix "tran" and name
     * "number_get_goods_0" become "<pkg>/tran_number_get_goods_0.mp3".
     */
    public static final String PREFIX_AMT = "tran";

    /**
     * Used when the call info names no package, and it is the fallback folder for channel clips;
     * it is also the only package that skips the "please" clip and announces the "01" channel.
     */
    public static final String DEFAULT_PKG_NAME = "sound";
    public static final String YUEYU_PKG_NAME = "yueyu_sound";
    /**
     * Holds the start chime and the letter clips; getCommPkgName maps en, jp and id packages to
     * their own folder and every other package to this one.
     */
    public static final String COMM_PKG_NAME = "soundComm";

    public static final String EN_PKG_NAME = "en_sound";
    public static final String EN_COMM_PKG_NAME = "en_soundComm";

    public static final String JP_PKG_NAME = "jp_sound";
    public static final String JP_COMM_PKG_NAME = "jp_soundComm";

    public static final String ID_PKG_NAME = "id_sound";
    public static final String ID_COMM_PKG_NAME = "id_soundComm";

    private static final String TAG = "VoiceSpeaker";

    private static final String PREFS_NAME = "voice_speaker";
    private static final String KEY_VOICE_COMPAT_MODE = "voiceCompatMode";
    private static final String KEY_LOCAL_VOICE_COMPAT_MODE = "localVoiceCompatMode";
    /**
     * A digit run longer than six characters is read digit by digit even in English or Indonesian,
     * which keeps whole-number values below one million.
     */
    private static final int MAX_WHOLE_NUMBER_DIGITS = 6;
    /**
     * Indexed by value minus 10, so 13 gives "Thirteen"; each word also becomes part of a file
     * name such as tran_Thirteen.mp3.
     */
    private static final String[] EN_TEENS = {"Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    /**
     * Indexed by the tens digit; the first two slots are empty because values under 20 never reach
     * this table.
     */
    private static final String[] EN_TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

    /**
     * Created eagerly, but it cannot play anything until init sets the context and player; before
     * that, speak just posts onDone.
     */
    private final static VoiceSpeaker sInstance = new VoiceSpeaker();

    private SpeechPlayer speechPlayer;
    private Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Opened descriptors keyed by full asset path such as "sound/tran_5.mp3", so each asset is
     * opened at most once until its entry is removed.
     */
    private final HashMap<String, AssetFileDescriptor> fileDescriptorHashMap = new HashMap<>(30);

    /**
     * Every mealSpeaker call overwrites this, and path building, channel choice and the package
     * passed to SpeechPlayer all read it.
     */
    private String pkgName = DEFAULT_PKG_NAME;

    private VoiceSpeaker() {

    }

    public static VoiceSpeaker getInstance() {
        return sInstance;
    }

    /**
     * Keeps the application context so the singleton holds no Activity; the player is built only
     * once, so later calls only refresh the context.
     */
    public void init(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        if (speechPlayer == null) {
            speechPlayer = new SpeechPlayer(appContext);
        }
    }

    /**
     * 叫餐播报。
     */
    public boolean mealSpeaker(VoiceCallInfo voiceCall) {
        return mealSpeaker(voiceCall, null, null);
    }

    /**
     * Returns false for null info or an empty meal code; true means the clips were queued, not
     * that they finished playing.
     */
    public boolean mealSpeaker(VoiceCallInfo voiceCall, Runnable onPlay, Runnable onDone) {
        if (voiceCall == null) {
            return false;
        }
        applyVoiceCompatMode(voiceCall.voiceCompatMode);
        // The call's voice type is used directly as the asset folder name.
        pkgName = voiceCall.callVoiceType;
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = DEFAULT_PKG_NAME;
        }
        return speakMeal(voiceCall, onPlay, onDone);
    }

    public boolean speakMeal(VoiceCallInfo voiceCall) {
        return speakMeal(voiceCall, null, null);
    }

    private boolean speakMeal(VoiceCallInfo voiceCall, Runnable onPlay, Runnable onDone) {
        // Converts the cashier channel data into a two-digit code that getChannelAudio matches
        // against "01" to "07".
        String channelType = OrderType.fromCashierChannel(voiceCall.channelType, voiceCall.isTakeOut, voiceCall.orderType).channelType;
        String mealCode = voiceCall.mealCode;
        String autoCallMsg = voiceCall.autoCallMsg;
        // A call count of zero or less still plays the announcement once.
        int repeat = voiceCall.callCount > 0 ? voiceCall.callCount : 1;
        if (!TextUtils.isEmpty(mealCode)) {
            List<String> playFiles = new ArrayList<>();
            String commPkgName = getCommPkgName();
            // For en_sound this gives "en_soundComm/tran_start.mp3".
            playFiles.add(commPkgName + "/tran_start.mp3");
            if (!DEFAULT_PKG_NAME.equals(pkgName)) {
                playFiles.add(pkgName + "/tran_please.mp3");
            }
            String channelAudio = getChannelAudio(channelType);
            // A null channel clip adds nothing, so dine-in ("01") is silent for any package except
            // the default one.
            String channelPath = channelAudio == null ? null : getChannelFilePath(channelAudio);
            if (channelPath != null) {
                playFiles.add(channelPath);
            }
            // For "A12" in en_sound this adds en_soundComm/a.mp3, then en_sound/tran_Twelve.mp3.
            addMealCode(mealCode.toUpperCase(), commPkgName, playFiles);
            // An empty message selects the "0" variant, for example
            // sound/tran_number_get_goods_0.mp3.
            playFiles.add(getFilePath(PREFIX_AMT, "number_get_goods_" + (TextUtils.isEmpty(autoCallMsg) ? "0" : autoCallMsg)));
            // The empty path argument is not read by the private speak.
            speak("", playFiles, repeat, onPlay, onDone);
            return true;
        }
        return false;
    }

    private void addMealCode(String code, String commPkgName, List<String> playFiles) {
        // Only English and Indonesian read digit runs as numbers; every other package reads each
        // digit alone.
        boolean speakAsWholeNumber = EN_PKG_NAME.equals(pkgName) || ID_PKG_NAME.equals(pkgName);
        // The index moves inside the body: one step for a letter, or past the whole digit run.
        for (int i = 0; i < code.length(); ) {
            char c = code.charAt(i);
            if (!Character.isDigit(c)) {
                playFiles.add(commPkgName + "/" + Character.toLowerCase(c) + ".mp3");
                i++;
                continue;
            }

            int start = i;
            while (i < code.length() && Character.isDigit(code.charAt(i))) {
                i++;
            }
            // For "B0105" the run is "0105". In id_sound it parses to 105 and is read as
            // "seratus","5", so the leading zero is dropped. In the default package it becomes
            // tran_0, tran_1, tran_0 and tran_5.
            String digits = code.substring(start, i);
            if (speakAsWholeNumber && digits.length() <= MAX_WHOLE_NUMBER_DIGITS) {
                List<String> words = new ArrayList<>();
                long value = Long.parseLong(digits);
                if (EN_PKG_NAME.equals(pkgName)) {
                    readEnglishNumber(value, words);
                } else {
                    readIndonesianNumber(value, words);
                }
                for (String word : words) {
                    playFiles.add(pkgName + "/tran_" + word + ".mp3");
                }
            } else {
                for (char digit : digits.toCharArray()) {
                    playFiles.add(pkgName + "/tran_" + digit + ".mp3");
                }
            }
        }
    }

    /**
     * Appends word tokens recursively by magnitude. For example, 345 gives
     * "3","Hundred","Forty","5", 1200 gives "1","Thousand","2","Hundred", and 0 gives "0".
     */
    private void readEnglishNumber(long value, List<String> words) {
        if (value < 10) {
            words.add(String.valueOf(value));
        } else if (value < 20) {
            words.add(EN_TEENS[(int) value - 10]);
        } else if (value < 100) {
            words.add(EN_TENS[(int) value / 10]);
            long unit = value % 10;
            if (unit != 0) {
                words.add(String.valueOf(unit));
            }
        } else if (value < 1000) {
            words.add(String.valueOf(value / 100));
            words.add("Hundred");
            long rest = value % 100;
            if (rest != 0) {
                readEnglishNumber(rest, words);
            }
        } else {
            readEnglishNumber(value / 1000, words);
            words.add("Thousand");
            long rest = value % 1000;
            if (rest != 0) {
                readEnglishNumber(rest, words);
            }
        }
    }

    /**
     * Appends Indonesian tokens by magnitude. For example, 15 gives "5","belas", 2011 gives
     * "2","ribu","sebelas", and 1500 gives "seribu","5","ratus".
     */
    private void readIndonesianNumber(long value, List<String> words) {
        if (value < 10) {
            words.add(String.valueOf(value));
        } else if (value == 10) {
            words.add("sepuluh");
        } else if (value == 11) {
            words.add("sebelas");
        } else if (value < 20) {
            words.add(String.valueOf(value % 10));
            words.add("belas");
        } else if (value < 100) {
            words.add(String.valueOf(value / 10));
            words.add("puluh");
            long unit = value % 10;
            if (unit != 0) {
                words.add(String.valueOf(unit));
            }
        } else if (value < 1000) {
            // 100 to 199 use the single word "seratus" instead of "1","ratus", so 150 gives
            // "seratus","5","puluh".
            if (value < 200) {
                words.add("seratus");
            } else {
                words.add(String.valueOf(value / 100));
                words.add("ratus");
            }
            long rest = value % 100;
            if (rest != 0) {
                readIndonesianNumber(rest, words);
            }
        } else {
            // 1000 to 1999 likewise start with "seribu" rather than recursing on the thousands
            // digit.
            if (value < 2000) {
                words.add("seribu");
            } else {
                readIndonesianNumber(value / 1000, words);
                words.add("ribu");
            }
            long rest = value % 1000;
            if (rest != 0) {
                readIndonesianNumber(rest, words);
            }
        }
    }

    /**
     * Returns only a clip name; getChannelFilePath decides which folder it is taken from.
     */
    private String getChannelAudio(String channelType) {
        if (TextUtils.isEmpty(channelType)) {
            return null;
        }
        switch (channelType) {
            case "01":
                return DEFAULT_PKG_NAME.equals(pkgName)
                        ? "paytype_diannei"
                        : null;
            case "02":
                return "paytype_waidai";
            case "03":
                return "order_waimai";
            case "04":
                return "paytype_meituan";
            case "05":
                return "paytype_douyin";
            case "06":
                return "paytype_elm";
            case "07":
                return "paytype_other";
            default:
                return null;
        }
    }

    /**
     * 播放资源文件列表
     */
    public void speak(String path, List<String> playFiles, int repeat) {
        speak(path, playFiles, repeat, null, null);
    }

    /**
     * Every early exit posts onDone when it is given, so a caller's completion step still runs;
     * onPlay is not run on those exits.
     */
    private void speak(String path, List<String> playFiles, int repeat, Runnable onPlay, Runnable onDone) {
        if (speechPlayer == null || repeat <= 0 || playFiles == null || playFiles.isEmpty()) {
            if (onDone != null) {
                mainHandler.post(onDone);
            }
            return;
        }
        List<String> compatPlayFiles = new ArrayList<>();
        // All clips are resolved before anything is queued, so one missing asset cancels the whole
        // announcement with a toast and a warning.
        for (String playFile : playFiles) {
            VoiceAsset voiceAsset = getCompatVoiceAsset(playFile);
            if (voiceAsset == null) {
                String message = I18nUtils.getString(R.string.yin_pin_wen_jian_bu_cun_zai_b) + playFile;
                showLongToast(message);
                XLog.w(TAG + " Voice asset not found path=" + playFile);
                if (onDone != null) {
                    mainHandler.post(onDone);
                }
                return;
            }
            // Only the path goes on to the player; the descriptor served to confirm that the asset
            // opens and to fill the cache.
            compatPlayFiles.add(voiceAsset.path);
        }
        // A local copy, so the posted task uses the package current at this call even if a later
        // mealSpeaker changes the field.
        String soundPackage = pkgName;
        mainHandler.post(() -> speechPlayer.enqueueAssets(compatPlayFiles, soundPackage, repeat, onPlay, onDone));
    }


    /**
     * Null means the call carries no remote setting, so the stored value stays; the stored value
     * needs init to have set the context.
     */
    public void applyVoiceCompatMode(Boolean compatMode) {
        if (compatMode == null || appContext == null) {
            return;
        }
        prefs().edit().putBoolean(KEY_VOICE_COMPAT_MODE, compatMode).apply();
        XLog.i(TAG + " Update remote voice compat mode=" + compatMode
                + ", local=" + isLocalVoiceCompatMode()
                + ", effective=" + isVoiceCompatEnabled());
    }

    /**
     * Static and given its own context so it can run before init; it writes the same preferences
     * file that prefs reads.
     */
    public static void setLocalVoiceCompatMode(Context context, boolean enabled) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_LOCAL_VOICE_COMPAT_MODE, enabled)
                .apply();
    }

    public boolean isLocalVoiceCompatMode() {
        return prefs().getBoolean(KEY_LOCAL_VOICE_COMPAT_MODE, false);
    }

    public boolean isRemoteVoiceCompatMode() {
        return prefs().getBoolean(KEY_VOICE_COMPAT_MODE, false);
    }

    /**
     * Compat mode is on when either the remote or the local flag is true; both default to false.
     */
    public boolean isVoiceCompatEnabled() {
        return isRemoteVoiceCompatMode() || isLocalVoiceCompatMode();
    }

    /**
     * Needs appContext from init; applyVoiceCompatMode and getAssetFileDescriptor check for it
     * first.
     */
    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Tries the compat variant first and falls back to the original path when the compat asset
     * does not open; null means neither opened.
     */
    private VoiceAsset getCompatVoiceAsset(String path) {
        String compatPath = getCompatNumberPath(path);
        if (compatPath != null) {
            AssetFileDescriptor fd = getAssetFileDescriptor(compatPath);
            if (fd != null) {
                return new VoiceAsset(compatPath, fd);
            }
            XLog.w(TAG + " Voice compat asset not found, fallback path=" + path);
        }

        AssetFileDescriptor fd = getAssetFileDescriptor(path);
        return fd == null ? null : new VoiceAsset(path, fd);
    }

    /**
     * For example, "en_sound/tran_7.mp3" becomes "en_sound_compat/tran_7.mp3"; word clips such as
     * tran_Twenty are never redirected.
     */
    private String getCompatNumberPath(String path) {
        if (!isVoiceCompatEnabled() || !isNumberVoicePath(path)) {
            return null;
        }

        int packageSeparator = path.indexOf('/');
        // A path with no slash, or one starting with a slash, has no package part to rename.
        if (packageSeparator <= 0) {
            return null;
        }

        return path.substring(0, packageSeparator) + "_compat" + path.substring(packageSeparator);
    }

    private boolean isNumberVoicePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Matches only single-digit clips, tran_0 through tran_9.
        for (char i = '0'; i <= '9'; i++) {
            if (path.endsWith("/tran_" + i + ".mp3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param prefix   前缀
     * @param fileName 文件名称
     * @return 资源文件名称
     */
    private String getFilePath(String prefix, String fileName) {
        String packageName = pkgName;
        if (TextUtils.isEmpty(packageName)) {
            packageName = DEFAULT_PKG_NAME;
        }

        if (TextUtils.isEmpty(prefix)) {
            //eg: en_sound/order_name.mp3
            return packageName + "/" + fileName + ".mp3";
        } else {
            //eg: en_sound/order_name.mp3
            return packageName + "/" + prefix + "_" + fileName + ".mp3";
        }

    }

    /**
     * id_sound uses its own channel clip or none at all; en_sound uses its own clip or the default
     * one; every other package uses the default folder.
     */
    private String getChannelFilePath(String fileName) {
        try {
            if (ID_PKG_NAME.equals(pkgName)) {
                String idChannelPath = pkgName + "/" + fileName + ".mp3";
                return getAssetFileDescriptor(idChannelPath) == null ? null : idChannelPath;
            }

            // For jp_sound this gives "sound/paytype_waidai.mp3".
            String pkgPath = EN_PKG_NAME.equals(pkgName) ? pkgName : DEFAULT_PKG_NAME;
            String channelFilePath = pkgPath + "/" + fileName + ".mp3";
            if (EN_PKG_NAME.equals(pkgName) && getAssetFileDescriptor(channelFilePath) == null) {
                XLog.d(TAG + " 未找到语种渠道音频，使用默认音频：" + channelFilePath);
                // This fallback path is not checked here; speak reports it if it is missing.
                return DEFAULT_PKG_NAME + "/" + fileName + ".mp3";
            }
            return channelFilePath;
        } catch (Exception e) {
            XLog.e(TAG + " getChannelFilePath failed", e);
            return DEFAULT_PKG_NAME + "/" + fileName + ".mp3";
        }
    }

    /**
     * @return 提示音文件目录
     */
    private String getCommPkgName() {
        if (EN_PKG_NAME.equals(pkgName)) {
            return EN_COMM_PKG_NAME;
        } else if (JP_PKG_NAME.equals(pkgName)) {
            return JP_COMM_PKG_NAME;
        } else if (ID_PKG_NAME.equals(pkgName)) {
            return ID_COMM_PKG_NAME;
        } else {
            return COMM_PKG_NAME;
        }
    }

    /**
     * Returns a cached descriptor when there is one; otherwise it opens the asset.
     * AssetManager.openFd throws when the asset is missing or stored compressed, and that is
     * logged and returns null. A null result is not cached, so the next call tries again.
     */
    private AssetFileDescriptor getAssetFileDescriptor(String fileName) {
        if (fileDescriptorHashMap == null || appContext == null) {
            return null;
        }

        AssetFileDescriptor assetFileDescriptor = fileDescriptorHashMap.get(fileName);
        if (assetFileDescriptor != null) {
            return assetFileDescriptor;
        }

        AssetManager assetManager = appContext.getAssets();
        try {
            assetFileDescriptor = assetManager.openFd(fileName);
            if (assetFileDescriptor != null) {
                fileDescriptorHashMap.put(fileName, assetFileDescriptor);
            }
        } catch (Exception e) {
            XLog.e(TAG + " Open voice asset failed path=" + fileName, e);
        }
        return assetFileDescriptor;
    }

    /**
     * Pairs the path that actually opened, which may be the compat one, with its descriptor.
     */
    private static class VoiceAsset {
        final String path;
        final AssetFileDescriptor fileDescriptor;

        VoiceAsset(String path, AssetFileDescriptor fileDescriptor) {
            this.path = path;
            this.fileDescriptor = fileDescriptor;
        }
    }

    /**
     * Posted to the main looper because a Toast must be shown from a thread with a looper.
     */
    private void showLongToast(String message) {
        if (TextUtils.isEmpty(message) || appContext == null) {
            return;
        }
        mainHandler.post(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
    }

    //移除缓存的文件描述符
    private void removeAssetFileDescriptor(String fileName) {
        if (fileName == null) {
            return;
        }
        if (fileDescriptorHashMap == null) {
            return;
        }
        // Only the map entry is dropped; the next lookup for this path opens the asset again.
        fileDescriptorHashMap.remove(fileName);
    }
}
