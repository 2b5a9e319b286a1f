/*
 * Fetches the spoken clip of a text from the back end once and serves later requests from a file
 * in the app cache. resolve builds the file name from the environment, language and text, and
 * returns that file if it already exists and is not empty. Otherwise it posts the text, checks the
 * reply code, decodes the Base64 audio and writes it to that file. WORKER is the single background
 * thread meant for this work, so fetches run one after another.
 */
package com.talvatia.pay.saas.voice;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import com.elvishew.xlog.XLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvatia.pay.http.HttpManager;
import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.http.HttpUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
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

    /**
     * One client serves all fetches, with 10 s allowed to connect and 20 s to read a reply.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private OnlineSpeechCache() {
    }

    /**
     * The clip of text in language: the cached file when there is one, else asked of the
     * environment's address and written to the cache first. Runs on the calling thread; throws
     * IOException when the back end cannot be reached, refuses or sends nothing.
     */
    public static File resolve(Context context, AppEnvironment environment, String language,
            String text) throws IOException {
        File directory = new File(context.getCacheDir(), "online_speech");
        // The key joins the three values with '|', so the same text in another language or
        // environment maps to a different file.
        File file = new File(directory, PcmDiskCache.sha256Hex(environment.name() + '|' + language + '|' + text) + ".mp3");
        // An empty file counts as missing, and its clip is fetched again.
        if (file.isFile() && file.length() > 0) return file;
        JsonObject body = new JsonObject();
        body.addProperty("language", language);
        body.addProperty("text", text);
        Request request = new Request.Builder()
                .url(environment.getCloudConfigUrl() + HttpUri.SPEECH_CLIP.value)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        byte[] audio;
        // try-with-resources closes the response on every path, including the throws inside.
        try (Response response = CLIENT.newCall(request).execute()) {
            // The reply is the back end's {"code", "msg", "obj": {"audio": Base64}}.
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            if (!HttpManager.CODE_SUCCESS.equals(reply.get("code").getAsString())) {
                throw new IOException("Speech clip refused: " + reply);
            }
            audio = Base64.decode(reply.getAsJsonObject("obj").get("audio").getAsString(), Base64.DEFAULT);
        } catch (RuntimeException e) {
            // A missing body, code or obj field, a reply that is not a JSON object, and bad Base64
            // all surface as runtime exceptions and become an IOException here. The refused case
            // above is already an IOException and passes through unchanged.
            throw new IOException("Speech clip failed: " + text, e);
        }
        if (audio.length == 0) throw new IOException("Empty speech clip: " + text);
        // The cache directory is created only when the first clip is written.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // Written atomically, so a broken write never looks cached.
        AtomicFile target = new AtomicFile(file);
        FileOutputStream out = target.startWrite();
        try {
            out.write(audio);
            target.finishWrite(out);
        } catch (IOException e) {
            // failWrite drops the partial bytes before the error is rethrown.
            target.failWrite(out);
            throw e;
        }
        XLog.tag(TAG).i("在线语音已缓存 language=" + language + ", text=" + text
                + ", bytes=" + file.length());
        return file;
    }
}
