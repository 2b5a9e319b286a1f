package com.talvatia.pay.saas.voice;

import android.content.Context;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.http.HttpUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Clips of texts spoken by the back end (HttpUri.SPEECH_CLIP), fetched once and kept as files in
 * the cache dir, one per environment, language and text.
 */
public final class OnlineSpeechCache {
    private static final String TAG = "OnlineSpeechCache";

    /** The one background thread that fetches clips and builds the WAVs of SpeechPlayer. */
    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "speech-worker");
        thread.setDaemon(true);
        return thread;
    });

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private OnlineSpeechCache() {
    }

    /**
     * The clip of text in language: the cached file when there is one, else fetched from the
     * environment's address and written to the cache first. Runs on the calling thread; throws
     * IOException when the back end fails or sends nothing.
     */
    public static File resolve(Context context, AppEnvironment environment, String language,
            String text) throws IOException {
        File directory = new File(context.getCacheDir(), "online_speech");
        File file = new File(directory, key(environment.name() + '|' + language + '|' + text) + ".mp3");
        if (file.isFile() && file.length() > 0) return file;
        HttpUrl url = HttpUrl.get(environment.getCloudConfigUrl() + HttpUri.SPEECH_CLIP.value)
                .newBuilder()
                .addQueryParameter("language", language)
                .addQueryParameter("text", text)
                .build();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Speech clip failed: HTTP " + response.code());
            }
            // Written to a temporary file and renamed, so a broken download never looks cached.
            File part = new File(directory, file.getName() + ".part");
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            if (part.length() == 0 || !part.renameTo(file)) {
                part.delete();
                throw new IOException("Empty speech clip: " + text);
            }
        }
        XLog.tag(TAG).i("在线语音已缓存 language=" + language + ", text=" + text
                + ", bytes=" + file.length());
        return file;
    }

    private static String key(String value) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                name.append(Character.forDigit((b >>> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
