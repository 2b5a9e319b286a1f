/*
 * Turns a list of audio sources into one mono 16-bit 24 kHz WAV file in the app cache directory.
 * build walks the sources in order and takes each one's PCM from an in-memory LRU first, then from
 * the per-language PcmDiskCache. Only when both miss does it decode the source with MediaExtractor
 * and MediaCodec and resample it through normalize, storing the result in both caches. The chunks
 * are written behind a 44-byte RIFF header and followed by half a second of silence. A static lock
 * serialises builds and language switches across all instances, so the cache language cannot
 * change in the middle of a build.
 */
package com.talvatia.pay.saas.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public final class PcmWavBuilder {
    /**
     * Output rate in frames per second. Output is mono 16-bit, so one second is SAMPLE_RATE * 2 =
     * 48000 bytes; the silence size, the header byte rate and the logged duration all use this
     * figure.
     */
    private static final int SAMPLE_RATE = 24000;
    private static final int TAIL_SILENCE_MS = 500;
    private static final Object BUILD_LOCK = new Object();
    /**
     * All-zero PCM appended to every WAV: 24000 * 2 * 500 / 1000 = 24000 bytes, which is 500 ms of
     * mono 16-bit audio at 24 kHz.
     */
    private static final byte[] TAIL_SILENCE = new byte[SAMPLE_RATE * 2 * TAIL_SILENCE_MS / 1000];
    private final Context context;
    /**
     * Decoded PCM stored under build's cache key. Capacity is 2 MiB counted in bytes, because
     * sizeOf returns the array length; at 48000 bytes per second that is roughly 43 seconds of
     * audio.
     */
    private final LruCache<String, byte[]> memory =
            new LruCache<String, byte[]>(2 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, byte[] value) {
                    return value.length;
                }
            };
    private final PcmDiskCache disk;
    private String language;

    public PcmWavBuilder(Context context) {
        this.context = context.getApplicationContext();
        disk = new PcmDiskCache(this.context);
    }

    /**
     * Switches both caches to the canonical form of the given language. The memory cache is
     * emptied only when the canonical code differs from the current one, because its keys hold no
     * language and entries decoded for one language would otherwise be served for another. The
     * disk cache is updated on every call.
     */
    public void useLanguage(String language) throws IOException {
        synchronized (BUILD_LOCK) {
            String canonical = canonicalLanguage(language);
            if (!canonical.equals(this.language)) {
                memory.evictAll();
                this.language = canonical;
            }
            disk.useLanguage(canonical);
        }
    }

    /**
     * Maps package-style names and language tags to a short code. For example "en_sound" gives
     * "en", and both "in" and "id_sound" give "id". Any other value is cut at its first dash, so
     * "zh-CN" gives "zh", while "-x" is returned whole because its dash is at index 0.
     */
    private static String canonicalLanguage(String value) {
        switch (value) {
            case "sound":
                return "zh";
            case "en_sound":
                return "en";
            case "yueyu_sound":
                return "yue";
            case "jp_sound":
                return "ja";
            case "id_sound":
            case "in":
                return "id";
            default:
                int dash = value.indexOf('-');
                return dash > 0 ? value.substring(0, dash) : value;
        }
    }

    /**
     * Returns a new temp WAV holding the given sources in order, and the caller is responsible for
     * deleting it. Relative names are read as app assets and absolute ones as files. Throws
     * InterruptedException if the thread is interrupted between sources or during a decode.
     */
    public File build(List<String> assets, String locale)
            throws IOException, InterruptedException {
        synchronized (BUILD_LOCK) {
            useLanguage(locale);
            long started = SystemClock.elapsedRealtime();
            List<byte[]> chunks = new ArrayList<>();
            int total = 0;
            int cacheHits = 0;
            int diskHits = 0;
            long decodeMs = 0;
            long diskMs = 0;
            for (String name : assets) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                File source = new File(name);
                // Absolute files are keyed with their modification time and length, so a file
                // rewritten at the same path misses both caches instead of returning old PCM.
                // Asset names are used as they are.
                String key =
                        source.isAbsolute()
                                ? name
                                        + ':'
                                        + source.lastModified()
                                        + ':'
                                        + source.length()
                                : name;
                // Lookup order is memory, then disk, then decode. A disk hit or a fresh decode is
                // put into memory, so the next build of the same source is a memory hit.
                byte[] pcm = memory.get(key);
                if (pcm != null) {
                    cacheHits++;
                } else {
                    long diskStarted = SystemClock.elapsedRealtime();
                    pcm = disk.read(key);
                    diskMs += SystemClock.elapsedRealtime() - diskStarted;
                    if (pcm != null) {
                        diskHits++;
                    } else {
                        long decodeStarted = SystemClock.elapsedRealtime();
                        try {
                            pcm = decode(name);
                        } catch (IOException failure) {
                            // An absolute source that fails to decode is deleted before the
                            // failure is rethrown; assets are left untouched.
                            if (source.isAbsolute()) {
                                source.delete();
                            }
                            throw failure;
                        }
                        decodeMs += SystemClock.elapsedRealtime() - decodeStarted;
                        long diskWriteStarted = SystemClock.elapsedRealtime();
                        disk.write(key, pcm);
                        diskMs += SystemClock.elapsedRealtime() - diskWriteStarted;
                    }
                    memory.put(key, pcm);
                }
                // The CRC32 is only logged for diagnostics and does not affect the output.
                CRC32 crc = new CRC32();
                crc.update(pcm);
                Log.i("PcmCallTest", "PCM asset=" + name + " bytes=" + pcm.length
                        + " crc32=" + Long.toHexString(crc.getValue()));
                chunks.add(pcm);
                total += pcm.length;
            }

            File file = File.createTempFile("pcm-call-", ".wav", context.getCacheDir());
            try {
                long wavStarted = SystemClock.elapsedRealtime();
                // The size passed includes the silence tail because writeWav appends TAIL_SILENCE
                // after the chunks. For example, chunks of 48000 and 24000 bytes give 72000 +
                // 24000 = 96000 payload bytes.
                writeWav(file, chunks, total + TAIL_SILENCE.length);
                // audioMs leaves out the tail: 72000 bytes * 1000 / 48000 gives 1500 ms.
                Log.i("PcmCallTest", "WAV ready language=" + locale
                        + " assets=" + assets + " cache=" + cacheHits + "/" + assets.size()
                        + " diskHits=" + diskHits + " decodeMs=" + decodeMs
                        + " diskMs=" + diskMs
                        + " wavMs=" + (SystemClock.elapsedRealtime() - wavStarted)
                        + " buildMs=" + (SystemClock.elapsedRealtime() - started)
                        + " audioMs=" + (total * 1000L / (SAMPLE_RATE * 2))
                        + " tailSilenceMs=" + TAIL_SILENCE_MS);
                return file;
            } catch (IOException | RuntimeException failure) {
                file.delete();
                throw failure;
            }
        }
    }

    /**
     * Decodes the first track of a source to raw PCM and passes it to normalize. Assets are opened
     * through a file descriptor with offset and length, and absolute paths are opened directly.
     * Input and output are pumped in one loop with 5 ms dequeue waits until the decoder flags end
     * of stream. The whole decode is limited to 5 seconds, after which it throws IOException. The
     * codec and the extractor are released in nested finally blocks, so a failure while releasing
     * one still releases the other.
     */
    private byte[] decode(String source) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        // The resource is null for absolute paths; Java allows a null resource and simply skips
        // closing it.
        try (AssetFileDescriptor asset =
                new File(source).isAbsolute() ? null : context.getAssets().openFd(source)) {
            if (asset == null) extractor.setDataSource(source);
            else extractor.setDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength());

            MediaFormat inputFormat = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(inputFormat, null, null, 0);
            codec.start();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long deadline = SystemClock.elapsedRealtime() + 5_000;
            boolean inputDone = false;
            // Starts as the track format, so normalize has a rate and channel count even if the
            // codec never reports INFO_OUTPUT_FORMAT_CHANGED.
            MediaFormat outputFormat = inputFormat;

            while (SystemClock.elapsedRealtime() < deadline) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(5_000);
                    if (inputIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inputIndex);
                        input.clear();
                        int size = extractor.readSampleData(input, 0);
                        // A negative size means the extractor has no more samples. The buffer is
                        // then queued empty with END_OF_STREAM so the decoder can flush, and no
                        // more input is sent.
                        inputDone = size < 0;
                        codec.queueInputBuffer(inputIndex, 0, Math.max(0, size),
                                inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputDone) extractor.advance();
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(info, 5_000);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = codec.getOutputFormat();
                } else if (outputIndex >= 0) {
                    // Empty buffers and codec-config buffers carry no audio and are skipped, but
                    // every dequeued buffer is still released back to the codec.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(outputIndex);
                        // Only the valid region from offset to offset + size is copied out of the
                        // codec's buffer.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        byte[] decoded = new byte[info.size];
                        buffer.get(decoded);
                        output.write(decoded, 0, decoded.length);
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The final buffer's data has already been written above, so its samples
                        // are included in the result.
                        return normalize(output.toByteArray(), outputFormat, source);
                    }
                }
            }
            throw new IOException("Decode timed out: " + source);
        } finally {
            try {
                if (codec != null) codec.release();
            } finally {
                extractor.release();
            }
        }
    }

    /**
     * Converts decoded 16-bit PCM to mono 24 kHz little-endian. Interleaved frames are read in
     * native byte order, averaged across channels and then resampled by linear interpolation.
     * Throws IOException when the format reports a non-16-bit encoding or the data holds no whole
     * frame. A missing KEY_PCM_ENCODING is treated as 16-bit.
     */
    private static byte[] normalize(byte[] pcm, MediaFormat format, String source)
            throws IOException {
        int sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)
                && format.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) {
            throw new IOException("Expected PCM16: " + source);
        }
        // Trailing bytes that do not fill a whole frame are dropped. For example, 10 bytes of
        // stereo give 10 / 4 = 2 frames.
        int sourceFrames = pcm.length / (2 * channels);
        if (sourceFrames == 0) throw new IOException("Empty PCM: " + source);

        ByteBuffer input = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder());
        short[] mono = new short[sourceFrames];
        for (int frame = 0; frame < sourceFrames; frame++) {
            int sum = 0;
            for (int channel = 0; channel < channels; channel++) sum += input.getShort();
            // Integer division truncates toward zero, so samples 3 and -6 average to -3 / 2 = -1.
            mono[frame] = (short) (sum / channels);
        }

        // Output length scales by the rate ratio, is rounded, and is at least one frame. For
        // example, 22050 frames at 48000 Hz give 22050 * 24000 / 48000 = 11025 frames.
        int targetFrames = (int) Math.max(1,
                Math.round(sourceFrames * (double) SAMPLE_RATE / sourceRate));
        ByteBuffer output = ByteBuffer.allocate(targetFrames * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int frame = 0; frame < targetFrames; frame++) {
            // Each output frame maps back to source position frame * sourceRate / 24000, clamped
            // to the last frame. At 48000 Hz, frame 3 lands on 6.0. At 16000 Hz, frame 1 lands on
            // 0.667, two thirds of the way from mono[0] to mono[1].
            double position = Math.min(sourceFrames - 1, frame * (double) sourceRate / SAMPLE_RATE);
            int left = (int) position;
            // Clamping right keeps the last frame from reading past the array; in that case the
            // difference is zero and ratio has no effect.
            int right = Math.min(left + 1, sourceFrames - 1);
            double ratio = position - left;
            double mixed = mono[left] + (mono[right] - mono[left]) * ratio;
            output.putShort((short) Math.round(mixed));
        }
        return output.array();
    }

    /**
     * Writes a 44-byte PCM WAV header, then the chunks and the silence tail. DataOutputStream
     * writes big-endian, so every numeric field is byte-reversed to give the little-endian values
     * RIFF requires. payloadBytes fills both size fields, so it must equal the chunk bytes plus
     * TAIL_SILENCE.length.
     */
    private static void writeWav(File file, List<byte[]> chunks, int payloadBytes)
            throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size counts everything after this field: 36 header bytes plus the data.
            out.writeInt(Integer.reverseBytes(36 + payloadBytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format tag 1 (integer PCM), followed by a channel count of 1.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            // Byte rate is the rate times 2 bytes per mono 16-bit frame; the next field is the
            // matching block align of 2.
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(payloadBytes));
            for (byte[] chunk : chunks) out.write(chunk);
            out.write(TAIL_SILENCE);
        }
    }
}
