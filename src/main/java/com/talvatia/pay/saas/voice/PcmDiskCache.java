/*
 * Keeps a size-capped disk cache of PCM voice clips, one file per asset, under the app's files
 * directory. Each file is named by the SHA-256 of a version tag plus the asset key. Its content is
 * a length and CRC32 header followed by the clip, written through AtomicFile and fully validated
 * on read. A SharedPreferences identity of version plus language makes useLanguage wipe all files
 * when either changes. Every operation locks one static monitor, so separate instances, including
 * the background startup trim, never touch the directory at the same time.
 */
package com.talvatia.pay.saas.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AtomicFile;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.CRC32;

public final class PcmDiskCache {
    private static final String TAG = "PcmCallTest";
    /**
     * 2 MiB per clip. read applies the same cap, so a larger write would be rejected on read
     * anyway.
     */
    private static final int MAX_CLIP_BYTES = 2 * 1024 * 1024;
    private static final long MAX_BYTES = 30L * 1024 * 1024;
    /**
     * Trimming starts above 30 MiB and stops at 24 MiB, so one cleanup frees at least 6 MiB before
     * the limit is hit again.
     */
    private static final long CLEAN_TARGET_BYTES = 24L * 1024 * 1024;
    /**
     * Static so that all instances, each built per call, share one lock.
     */
    private static final Object LOCK = new Object();
    private final File directory;
    private final SharedPreferences state;
    private final String version;

    public PcmDiskCache(Context context) {
        state = context.getSharedPreferences("pcm_voice_cache", Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), "pcm_voice");
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Because lastUpdateTime changes with each app update, both file names and the stored
            // identity change, and earlier files are never read.
            version = info.lastUpdateTime + "-pcm24k-mono16-v1-";
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void cleanOnStartup(Context context) {
        Context app = context.getApplicationContext();
        // Takes the application context so the thread holds no shorter-lived context. trim then
        // waits on LOCK behind any running read or write.
        new Thread(() -> new PcmDiskCache(app).trim(), "pcm-cache-cleanup").start();
    }

    public void useLanguage(String language) throws IOException {
        synchronized (LOCK) {
            String identity = version + language;
            // The default "" never matches a real identity, so the first call always wipes.
            if (identity.equals(state.getString("identity", ""))) return;
            int removed = 0;
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) if (file.isFile()) {
                if (!file.delete()) {
                    // Throwing here skips saving the identity, so the next call sees a mismatch
                    // and retries the whole wipe.
                    throw new IOException("Cannot remove PCM cache " + file.getName());
                }
                removed++;
            }
            if (!state.edit().putString("identity", identity).commit()) {
                throw new IOException("Cannot save PCM cache language");
            }
            Log.i(TAG, "PCM disk language=" + language + " removed=" + removed);
        }
    }

    public byte[] read(String asset) {
        synchronized (LOCK) {
            File file = file(asset);
            if (!file.isFile()) return null;
            // Layout: int length, long CRC32, then the raw PCM bytes
            try (DataInputStream input = new DataInputStream(
                    new AtomicFile(file).openRead())) {
                int length = input.readInt();
                long checksum = input.readLong();
                // The length must be positive, at most 2 MiB and even, which means whole 16-bit
                // samples.
                if (length <= 0 || length > MAX_CLIP_BYTES || length % 2 != 0) {
                    throw new IOException("Invalid PCM size");
                }
                byte[] bytes = new byte[length];
                input.readFully(bytes);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                // Leftover bytes after the clip count as corruption, just like a checksum
                // mismatch.
                if (input.read() != -1 || crc.getValue() != checksum) {
                    throw new IOException("Invalid PCM checksum");
                }
                // Touching the modification time marks the file as recently used, and trim deletes
                // oldest first by that time.
                file.setLastModified(System.currentTimeMillis());
                return bytes;
            } catch (IOException e) {
                Log.w(TAG, "PCM disk read failed asset=" + asset, e);
                // A damaged or truncated file is removed and null is returned, so the caller can
                // produce the clip again and write it anew.
                new AtomicFile(file).delete();
                return null;
            }
        }
    }

    public void write(String asset, byte[] bytes) {
        synchronized (LOCK) {
            if (bytes.length == 0 || bytes.length > MAX_CLIP_BYTES) return;
            if (!directory.isDirectory() && !directory.mkdirs()) {
                Log.w(TAG, "PCM disk cache directory unavailable");
                return;
            }
            // AtomicFile publishes the new content only at finishWrite. failWrite discards the
            // partial write and keeps any earlier file intact.
            AtomicFile target = new AtomicFile(file(asset));
            FileOutputStream output = null;
            try {
                output = target.startWrite();
                DataOutputStream data = new DataOutputStream(output);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                // The header order (int, then long) must match read. A 48000-byte clip gives a
                // 48012-byte file.
                data.writeInt(bytes.length);
                data.writeLong(crc.getValue());
                data.write(bytes);
                data.flush();
                target.finishWrite(output);
            } catch (IOException e) {
                if (output != null) target.failWrite(output);
                Log.w(TAG, "PCM disk write failed asset=" + asset, e);
            }
        }
    }

    private File file(String asset) {
        // The language is not part of the name, and useLanguage empties the directory instead when
        // it changes.
        return new File(directory, sha256Hex(version + asset) + ".pcm");
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes of value, a safe file name. */
    static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte item : digest) {
                // The byte is sign-extended to an int, but masking each nibble with 0xF keeps only
                // its four bits, so 0xA3 yields "a3" and the result is always 64 characters.
                name.append(Character.forDigit((item >>> 4) & 0xF, 16));
                name.append(Character.forDigit(item & 0xF, 16));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void trim() {
        synchronized (LOCK) {
            File[] files = directory.listFiles();
            // null means the directory is missing or unreadable, so there is nothing to trim.
            if (files == null) return;
            long bytes = 0;
            for (File file : files) if (file.isFile()) bytes += file.length();
            if (bytes <= MAX_BYTES) {
                Log.i(TAG, "PCM disk startup bytes=" + bytes + " limitBytes=" + MAX_BYTES);
                return;
            }
            // Drop least recently used files first
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            int removed = 0;
            long total = bytes;
            for (File file : files) {
                if (total <= CLEAN_TARGET_BYTES) break;
                // The size is read before deleting, because a deleted file reports length 0. A
                // failed delete leaves the total unchanged.
                long size = file.length();
                if (file.isFile() && file.delete()) {
                    total -= size;
                    removed++;
                }
            }
            Log.i(TAG, "PCM disk startup cleanup beforeBytes=" + bytes
                    + " afterBytes=" + total + " removed=" + removed);
        }
    }
}
