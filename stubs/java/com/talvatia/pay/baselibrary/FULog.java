// Stand-in for the maker's base library (com.talvatia.pay.baselibrary): XLog set up with a file
// printer that writes the app's logs into a log folder.
package com.talvatia.pay.baselibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.flattener.Flattener2;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sets up XLog for the whole app: every log line goes to logcat and to a daily file
 * ({@code yyyy-MM-dd.log}) in the log folder. The folder is {@code files/xlog} of the app until
 * storage may be written; {@link #onStoragePermissionGranted(Context)} then moves it to
 * {@code <external storage>/<package>/xlog}, the public folder. Lines are written at once, so the
 * files can be read (e.g. uploaded) right after logging.
 */
public final class FULog {
    private static final String TAG = "FULog";
    private static final String LOG_FOLDER = "xlog";
    private static final Flattener2 FLATTENER = new ClassicFlattener();
    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static File privateDirectory;
    private static File publicDirectory;

    private FULog() {
    }

    /**
     * Sets up XLog with logcat and the file printer, writing into the app's files folder. Called
     * once by the Application; a later call only points the files at the given context's folder.
     */
    public static void init(Context context) {
        synchronized (LOCK) {
            privateDirectory = new File(context.getFilesDir(), LOG_FOLDER);
            publicDirectory = null;
            if (!initialized) {
                initialized = true;
                LogConfiguration configuration = new LogConfiguration.Builder()
                        .logLevel(LogLevel.ALL)
                        .tag("SAAS")
                        .build();
                XLog.init(configuration, new AndroidPrinter(), FILE_PRINTER);
            }
        }
        XLog.tag(TAG).i("日志初始化完成，目录=" + getLogDirectoryPath());
    }

    /**
     * Moves the log files to the public folder when storage may be written (write permission, or
     * all-files access on Android 11 and later) and the folder can be made. Returns whether the
     * public folder is now used; otherwise the logs stay in the app's files folder.
     */
    public static boolean onStoragePermissionGranted(Context context) {
        boolean writable = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED || isExternalStorageManager();
        if (!writable || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            XLog.tag(TAG).i("存储不可写，日志保留在应用目录");
            return false;
        }
        File folder = new File(new File(Environment.getExternalStorageDirectory(), context.getPackageName()), LOG_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            XLog.tag(TAG).w("公共日志目录创建失败：" + folder);
            return false;
        }
        synchronized (LOCK) {
            publicDirectory = folder;
        }
        XLog.tag(TAG).i("日志目录切换到公共目录：" + folder);
        return true;
    }

    /**
     * Whether the app has all-files access (Android 11 and later); false where the system cannot
     * tell.
     */
    private static boolean isExternalStorageManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        try {
            return Environment.isExternalStorageManager();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the absolute path of the folder the log files are written to now.
     */
    public static String getLogDirectoryPath() {
        synchronized (LOCK) {
            File folder = logDirectory();
            return folder == null ? "" : folder.getAbsolutePath();
        }
    }

    /** The public folder once it is used, else the app's folder; called under LOCK. */
    private static File logDirectory() {
        return publicDirectory != null ? publicDirectory : privateDirectory;
    }

    /**
     * Deletes every log file in the app's folder and in the public folder.
     */
    public static void deleteAllLog() {
        int count = 0;
        synchronized (LOCK) {
            for (File folder : new File[]{privateDirectory, publicDirectory}) {
                File[] files = folder == null ? null : folder.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.isFile() && file.delete()) {
                        count++;
                    }
                }
            }
        }
        XLog.tag(TAG).i("已删除日志文件数=" + count);
    }

    /**
     * Appends each line to the day's file of the current log folder.
     */
    private static final Printer FILE_PRINTER = (logLevel, tag, msg) -> {
        long now = System.currentTimeMillis();
        String line = FLATTENER.flatten(now, logLevel, tag, msg).toString();
        synchronized (LOCK) {
            File folder = logDirectory();
            if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
                return;
            }
            String name = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)) + ".log";
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(new File(folder, name), true), StandardCharsets.UTF_8)) {
                writer.write(line);
                writer.write('\n');
            } catch (IOException ignored) {
                // A log line that cannot be written is dropped; logging must not break the app.
            }
        }
    };
}
