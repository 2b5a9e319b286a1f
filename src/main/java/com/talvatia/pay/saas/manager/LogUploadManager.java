/*
 * Uploads the log folder: appLogUpload sets the uploading flag, and on a single worker thread zips
 * and Base64-encodes every file in FULog's log directory. It then moves to the main thread, which
 * either reports the zip failure or sends the content through asyncSpUploadWithUri. The uploading
 * flag is guarded by the instance lock and only finish clears it, so every path has to end in
 * finish before another upload can start. The callback gets an HttpStatus in both cases; a local
 * failure carries code "-1".
 */
package com.talvatia.pay.saas.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.data.OnDataListener;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uploads the app's logs: zips FULog's log folder off the main thread and sends the zip to the
 * SP data address. One upload at a time.
 */
public final class LogUploadManager {

    private static final String TAG = "LogUploadManager";
    private static final LogUploadManager INSTANCE = new LogUploadManager();

    /**
     * A single thread runs the zip jobs one after another, off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here, so send and the callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside the synchronized appLogUpload and finish.
     */
    private boolean uploading;

    public static LogUploadManager getInstance() {
        return INSTANCE;
    }

    private LogUploadManager() {
    }

    /**
     * Starts an upload and returns true; returns false, doing nothing, while one runs. callback
     * gets the outcome on the main thread.
     */
    public synchronized boolean appLogUpload(OnDataListener callback) {
        if (uploading) {
            XLog.tag(TAG).w("日志正在上传，忽略本次请求");
            return false;
        }
        uploading = true;
        // The path is read on the calling thread before the work is handed to the worker.
        String directory = FULog.getLogDirectoryPath();
        worker.execute(() -> {
            String content = null;
            String error;
            try {
                content = zip(new File(directory));
                // A null result means the folder held no file; it becomes an error message
                // carrying the path.
                error = content == null ? "没有可上传的日志：" + directory : null;
            } catch (Exception e) {
                error = "日志压缩失败：" + e.getMessage();
            }
            // Copied into locals that are never reassigned, because the lambda posted below can
            // only capture effectively final variables, and content and error are assigned on
            // several paths.
            String zipped = content;
            String failure = error;
            mainHandler.post(() -> {
                if (failure != null) {
                    XLog.tag(TAG).w(failure);
                    // A local failure is wrapped in an HttpStatus, so the callback sees the same
                    // shape as a server reply and can read the message from msg.
                    HttpStatus status = new HttpStatus();
                    status.code = "-1";
                    status.msg = failure;
                    finish(callback, status);
                    return;
                }
                send(zipped, callback);
            });
        });
        return true;
    }

    private void send(String content, OnDataListener callback) {
        HttpParams params = HttpUtils.getSPBaseParams();
        params.longRequest = true;
        // The name holds appSn and the current milliseconds, so repeated uploads from one terminal
        // get different names.
        params.put("fileName", "log_" + LMAppConfig.appSn + "_" + System.currentTimeMillis() + ".zip");
        params.put("fileContent", content);
        XLog.tag(TAG).i("开始上传日志，大小=" + content.length());
        HttpUtils.asyncSpUploadWithUri(HttpUri.LOG_UPLOAD, params, status -> {
            XLog.tag(TAG).i("日志上传结果 success=" + status.success + ", code=" + status.code);
            finish(callback, status);
        });
    }

    /**
     * Synchronized because it clears the flag that appLogUpload reads under the same lock,
     * possibly from another thread.
     */
    private synchronized void finish(OnDataListener callback, HttpStatus status) {
        uploading = false;
        if (callback != null) {
            callback.callBack(status);
        }
    }

    /** The folder's files zipped, Base64; null when the folder holds no file. */
    private static String zip(File directory) throws Exception {
        // listFiles returns null when the path is not a readable directory; that is reported as
        // having nothing to upload.
        File[] files = directory.listFiles();
        if (files == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = 0;
        // The closing try-with-resources writes the zip's trailing directory, which is why bytes
        // are read only after this block ends.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : files) {
                // Subfolders are skipped; entries are named by the plain file name, so only the
                // top level of the folder is included.
                if (!file.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // A read into a non-empty buffer returns at least one byte or -1 at end of
                    // file, so the loop stops at end of file.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
                count++;
            }
        }
        // A folder holding only subfolders gives count 0 and null, which becomes the no-logs
        // error; NO_WRAP keeps the Base64 text on one line without line breaks.
        return count == 0 ? null : Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
