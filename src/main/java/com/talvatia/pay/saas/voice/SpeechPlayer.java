/*
 * Plays queued announcements one at a time through MediaPlayer. Public calls must come from the
 * main thread, and each one appends an Utterance to the queue. When the player is idle,
 * nextUtterance takes an utterance, turns its items into clips on OnlineSpeechCache.WORKER, has
 * PcmWavBuilder merge them into one WAV and posts the file back to the main thread for playWav.
 * Playback can repeat, is guarded by a timeout, and ends in completeUtterance, which releases the
 * player, runs the finish callback and starts the next utterance. stop bumps a generation counter
 * so that background work started earlier is discarded.
 */
package com.talvatia.pay.saas.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.config.AppEnvironment;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SpeechPlayer implements AutoCloseable {
    private static final String TAG = "SpeechPlayer";
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private final PcmWavBuilder wavBuilder;
    private final ArrayDeque<Utterance> queue = new ArrayDeque<>();
    /**
     * True from dequeue until completeUtterance or stop, including the time the WAV is built in
     * the background; it keeps nextUtterance from starting a second utterance.
     */
    private boolean busy;
    private boolean closed;
    private boolean hasAudioFocus;
    private long nextId;
    /**
     * Incremented only by stop. Worker jobs capture it when they start and read it from the worker
     * thread, hence volatile.
     */
    private volatile long generation;
    private Utterance active;
    private MediaPlayer player;
    private File currentWav;
    /**
     * Clips of the playing utterance; the error listener deletes their files.
     */
    private List<Clip> clips;
    /**
     * Plays left for the active utterance, counting the current one; decremented after each
     * completion.
     */
    private int remainingRepeats;
    /**
     * Kept as one shared Runnable so removeCallbacks can cancel it. If it fires, the utterance is
     * failed and the queue moves on.
     */
    private final Runnable playbackTimeout =
            () -> fail(new IllegalStateException("Speech playback timeout"));

    public SpeechPlayer(Context context) {
        this.context = context.getApplicationContext();
        wavBuilder = new PcmWavBuilder(this.context);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Any focus loss (a negative change code), transient or permanent, stops the active and
        // all pending utterances. The stop call is posted because stop requires the main thread.
        focusListener = change -> {
            if (change < 0) main.post(this::stop);
        };
    }

    /**
     * Queues items in the activity configuration's locale, as a tag such as "en-US", to play once
     * with no callbacks. The list is copied, so later changes by the caller do not affect the
     * queue. NUMBER items are expanded here with the locale's packages, so a null item or an
     * exception from numberAssets surfaces on the caller's thread before anything is queued. The
     * worker expands them again at play time.
     */
    public void enqueue(Context activeActivity, List<SpeechItem> items) {
        requireMainThread();
        if (closed) throw new IllegalStateException("SpeechPlayer is closed");
        if (items == null || items.isEmpty()) return;
        List<SpeechItem> copy = new ArrayList<>(items);
        String activeLocale = activeActivity.getResources().getConfiguration()
                .locale.toLanguageTag();
        String soundPackage = soundPackage(activeLocale);
        String commPackage = commPackage(activeLocale);
        for (SpeechItem item : copy) {
            if (item == null) throw new IllegalArgumentException("Null speech item");
            if (item.type == SpeechItem.Type.NUMBER) item.numberAssets(soundPackage, commPackage);
        }
        queue.add(new Utterance(++nextId, copy, activeLocale,
                LMAppConfig.getEnvironment(), 1, null, null));
        Log.i(TAG, "enqueue call=" + nextId + " language=" + activeLocale
                + " pending=" + queue.size());
        nextUtterance();
    }

    /**
     * Queues asset paths to play count times, at least once, in the given language. onStarted runs
     * on the first start only, and onFinished runs when the utterance ends for any reason,
     * including failure and stop.
     */
    public void enqueueAssets(List<String> assets, String language, int count,
            Runnable onStarted, Runnable onFinished) {
        requireMainThread();
        if (closed) throw new IllegalStateException("SpeechPlayer is closed");
        List<SpeechItem> items = new ArrayList<>();
        for (String asset : assets) items.add(SpeechItem.asset(asset));
        queue.add(new Utterance(++nextId, items, language, LMAppConfig.getEnvironment(),
                Math.max(1, count), onStarted, onFinished));
        Log.i(TAG, "enqueue assets call=" + nextId
                + " pending=" + queue.size() + " paths=" + assets);
        nextUtterance();
    }

    /**
     * Starts the next queued utterance if the player is idle and not closed. When the queue is
     * empty it gives up audio focus, so focus is held across back-to-back utterances. The captured
     * generation is checked before each item, before the build and again on the main thread, so
     * after stop the worker returns early or the finished WAV is deleted. Failures reach fail only
     * if the generation is unchanged.
     */
    private void nextUtterance() {
        if (closed || busy) return;
        Utterance next = queue.poll();
        if (next == null) {
            abandonFocus();
            return;
        }
        busy = true;
        active = next;
        remainingRepeats = next.count;
        Log.i(TAG, "dequeue call=" + next.id
                + " pending=" + queue.size()
                + " queueMs=" + (SystemClock.elapsedRealtime() - next.queuedAt));
        long expectedGeneration = generation;
        String soundPackage = soundPackage(next.language);
        String commPackage = commPackage(next.language);
        OnlineSpeechCache.WORKER.execute(() -> {
            List<Clip> loaded = new ArrayList<>();
            File wav = null;
            try {
                for (SpeechItem item : next.items) {
                    if (expectedGeneration != generation) return;
                    switch (item.type) {
                        case ONLINE:
                            loaded.add(new Clip(null, OnlineSpeechCache.resolve(
                                    context, next.environment, next.language, item.content)));
                            break;
                        case NUMBER:
                            for (String asset : item.numberAssets(soundPackage, commPackage)) {
                                loaded.add(assetClip(asset));
                            }
                            break;
                        case ASSET:
                            loaded.add(assetClip(item.content));
                            break;
                    }
                }
                if (expectedGeneration != generation) return;
                List<String> paths = new ArrayList<>();
                // PcmWavBuilder reads absolute paths as files and relative ones as assets, so file
                // clips pass their absolute path and asset clips pass their asset name.
                for (Clip clip : loaded) paths.add(clip.file == null ? clip.asset : clip.file.getAbsolutePath());
                wav = wavBuilder.build(paths, next.language);
                File built = wav;
                // Playback state is touched only on the main thread. If stop or close ran during
                // the build, the WAV is deleted instead of played.
                main.post(() -> {
                    if (expectedGeneration == generation && !closed) {
                        currentWav = built;
                        clips = loaded;
                        playWav();
                    } else {
                        built.delete();
                    }
                });
            } catch (Exception failure) {
                // A WAV that was already built is deleted, so nothing stays behind in the cache
                // directory.
                if (wav != null) wav.delete();
                main.post(() -> {
                    if (expectedGeneration == generation && !closed) fail(failure);
                });
            }
        });
    }

    /**
     * Opens the asset only to check that it is readable and non-empty, then closes the descriptor;
     * the clip keeps just the name. An exception from openFd or the empty check fails the whole
     * utterance through the worker's catch.
     */
    private Clip assetClip(String asset) throws Exception {
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(asset)) {
            if (descriptor.getLength() <= 0) {
                throw new IllegalArgumentException("Empty speech asset");
            }
        }
        return new Clip(asset, null);
    }

    /**
     * Requests transient focus only when it is not already held, then plays currentWav with a new
     * MediaPlayer. Each listener first checks that its player is still the current one, so
     * callbacks from a released or replaced player are ignored. Any exception during setup fails
     * the utterance, which also moves the queue on.
     */
    private void playWav() {
        if (!hasAudioFocus) {
            hasAudioFocus = audioManager != null
                    && audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!hasAudioFocus) {
                fail(new IllegalStateException("Audio focus unavailable"));
                return;
            }
        }
        MediaPlayer next = new MediaPlayer();
        // player is assigned before setup, so if setup throws, fail releases this instance through
        // releasePlayer.
        player = next;
        try {
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            next.setDataSource(currentWav.getAbsolutePath());
            long requestedAt = SystemClock.elapsedRealtime();
            // A one-element array lets the listener lambdas share and update the start time.
            long[] playbackStartedAt = {0};
            next.setOnPreparedListener(p -> {
                if (player != p) return;
                try {
                    p.start();
                    playbackStartedAt[0] = SystemClock.elapsedRealtime();
                    main.removeCallbacks(playbackTimeout);
                    // Once playback has started, the preparation timeout is replaced by the
                    // duration plus 30 seconds; a 4000 ms WAV gets a 34000 ms timeout.
                    main.postDelayed(playbackTimeout, p.getDuration() + 30_000L);
                    Log.i(TAG, "started call=" + active.id
                            + " playerPrepareMs=" + (playbackStartedAt[0] - requestedAt)
                            + " playerDurationMs=" + p.getDuration());
                    if (active.onStarted != null) active.onStarted.run();
                } catch (RuntimeException failure) {
                    fail(failure);
                }
            });
            next.setOnCompletionListener(p -> {
                if (player != p) return;
                Log.i(TAG, "completed call=" + active.id
                        + " positionMs=" + p.getCurrentPosition()
                        + " playerDurationMs=" + p.getDuration()
                        + " playbackCallbackMs="
                        + (SystemClock.elapsedRealtime() - playbackStartedAt[0]));
                // Repeats restart the same prepared player. With count 3, the WAV plays three
                // times and the third completion brings remainingRepeats to 0.
                if (--remainingRepeats > 0) {
                    try {
                    p.start();
                    playbackStartedAt[0] = SystemClock.elapsedRealtime();
                    main.removeCallbacks(playbackTimeout);
                    main.postDelayed(playbackTimeout, p.getDuration() + 30_000L);
                    Log.i(TAG, "repeat call=" + active.id + " remaining=" + remainingRepeats);
                    } catch (RuntimeException failure) {
                        fail(failure);
                    }
                } else {
                    completeUtterance();
                }
            });
            next.setOnErrorListener((p, what, extra) -> {
                if (player == p) {
                    // Clip files are deleted on the worker thread to keep disk work off the main
                    // thread. Returning true marks the error as handled, so MediaPlayer does not
                    // also call the completion listener.
                    for (Clip clip : clips) {
                        if (clip.file != null) {
                            OnlineSpeechCache.WORKER.execute(() -> clip.file.delete());
                        }
                    }
                    fail(new IllegalStateException("Speech playback error " + what + "/" + extra));
                }
                return true;
            });
            // Posted before prepareAsync, so a preparation that never calls back still ends the
            // utterance after 120 seconds.
            main.postDelayed(playbackTimeout, 120_000);
            next.prepareAsync();
        } catch (Exception failure) {
            fail(failure);
        }
    }

    /**
     * Logs the error and ends the active utterance like a normal completion, so onFinished still
     * runs and the queue keeps moving.
     */
    private void fail(Exception failure) {
        Log.e(TAG, "Announcement failed", failure);
        completeUtterance();
    }

    /**
     * active is cleared and busy reset before the callback runs, so onFinished can enqueue more
     * work and have it start. The later nextUtterance call then either sees busy and returns, or
     * starts the next item or abandons focus.
     */
    private void completeUtterance() {
        Utterance finished = active;
        active = null;
        releasePlayer();
        clips = null;
        busy = false;
        notifyFinished(finished);
        nextUtterance();
    }

    private void notifyFinished(Utterance utterance) {
        if (utterance == null || utterance.onFinished == null) return;
        try {
            utterance.onFinished.run();
        } catch (RuntimeException failure) {
            Log.e(TAG, "Completion callback failed call=" + utterance.id, failure);
        }
    }

    /**
     * Increments generation to invalidate in-flight worker jobs, empties the queue, releases the
     * player and WAV, and abandons focus. onFinished then runs for the active utterance and for
     * each pending one in queue order, after the state has been reset.
     */
    public void stop() {
        requireMainThread();
        generation++;
        List<Utterance> pending = new ArrayList<>(queue);
        queue.clear();
        Utterance finished = active;
        active = null;
        clips = null;
        busy = false;
        releasePlayer();
        abandonFocus();
        notifyFinished(finished);
        for (Utterance utterance : pending) notifyFinished(utterance);
    }

    @Override
    public void close() {
        requireMainThread();
        closed = true;
        stop();
    }

    /**
     * Cancels the timeout, releases the player and deletes the WAV. Listeners are cleared before
     * release so the released player cannot call back. Fields that are already null are skipped.
     */
    private void releasePlayer() {
        main.removeCallbacks(playbackTimeout);
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        if (currentWav != null) {
            currentWav.delete();
            currentWav = null;
        }
    }

    /**
     * Abandons focus only when it is held, then always clears the flag.
     */
    private void abandonFocus() {
        if (hasAudioFocus) audioManager.abandonAudioFocus(focusListener);
        hasAudioFocus = false;
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main thread required");
        }
    }

    /**
     * Chooses an asset package from the lowercased primary subtag. "in" is treated like "id", and
     * any unknown language, including Chinese, falls back to "sound".
     */
    private static String soundPackage(String language) {
        switch (primaryLanguage(language)) {
            case "en": return "en_sound";
            case "ja": return "jp_sound";
            case "id":
            case "in": return "id_sound";
            case "yue": return "yueyu_sound";
            default: return "sound";
        }
    }

    /**
     * Uses the same mapping as soundPackage, except that "yue" has no entry here and falls back to
     * "soundComm".
     */
    public static String commPackage(String language) {
        switch (primaryLanguage(language)) {
            case "en": return "en_soundComm";
            case "ja": return "jp_soundComm";
            case "id":
            case "in": return "id_soundComm";
            default: return "soundComm";
        }
    }

    /**
     * Null or empty input falls back to "zh". Otherwise it returns the part before the first dash,
     * lowercased, so "EN-gb" gives "en".
     */
    private static String primaryLanguage(String language) {
        if (language == null || language.isEmpty()) return "zh";
        int dash = language.indexOf('-');
        String primary = dash > 0 ? language.substring(0, dash) : language;
        String lower = primary.toLowerCase(Locale.ROOT);
        return lower.isEmpty() ? "zh" : lower;
    }

    /**
     * In the shown code exactly one field is set: asset for app assets, or file for clips resolved
     * through OnlineSpeechCache.
     */
    private static final class Clip {
        final String asset;
        final File file;

        Clip(String asset, File file) {
            this.asset = asset;
            this.file = file;
        }
    }

    /**
     * One queued request. queuedAt is taken at construction so the dequeue log can report waiting
     * time, and count is how many times the WAV plays in a row.
     */
    private static final class Utterance {
        final long id;
        final long queuedAt = SystemClock.elapsedRealtime();
        final int count;
        final Runnable onStarted;
        final Runnable onFinished;
        final List<SpeechItem> items;
        final String language;
        final AppEnvironment environment;

        Utterance(long id, List<SpeechItem> items, String language,
                AppEnvironment environment, int count, Runnable onStarted, Runnable onFinished) {
            this.id = id;
            this.items = items;
            this.language = language;
            this.environment = environment;
            this.count = count;
            this.onStarted = onStarted;
            this.onFinished = onFinished;
        }
    }
}
