/*
 * Builds a signed login deep-link string and turns strings into QR code bitmaps with ZXing.
 * loginContent signs its fields over the alphabetically sorted keys but emits them in insertion
 * order, with the short signature last. bitmap renders a square code with a one-module margin. The
 * public createQRCodeBitmap passes fixed defaults down through two private overloads, and only the
 * last one encodes and can overlay a logo through addLogo. Every rendering path returns null on
 * empty or bad input instead of throwing, so callers must check the result.
 */
package com.talvatia.pay.saas.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.talvatia.pay.http.HttpParams;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QrCodeUtil {
    private QrCodeUtil() {
    }

    public static String loginContent(String partner, String verifyCode) {
        // A LinkedHashMap keeps insertion order, so the link lists at, ap, v, rp, id and finally
        // si, whatever order the signature uses.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("at", "SmartScreen");
        map.put("ap", partner);
        map.put("v", "1.0.1");
        map.put("rp", "0");
        map.put("id", verifyCode);
        // Sign over the key/value pairs in key order, keep the last 5 hex chars
        List<String> keys = new ArrayList<>(map.keySet());
        // Sorting gives ap, at, id, rp, v, so the signed text is "ap" + partner + "atSmartScreen"
        // + "id" + verifyCode + "rp0" + "v1.0.1" followed by the salt.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(map.get(key));
        }
        String sign = HttpParams.md5(sb.append("SIGN_SALT_PLACEHOLDER").toString());
        // si is added after the signature is computed, so it is never part of its own input.
        map.put("si", sign.substring(sign.length() - 5));
        StringBuilder link = new StringBuilder("mx://dlzhp?");
        for (Map.Entry<String, String> en : map.entrySet()) {
            if (link.charAt(link.length() - 1) != '?') {
                link.append('&');
            }
            link.append(en.getKey()).append('=').append(en.getValue());
        }
        return link.toString();
    }

    public static Bitmap bitmap(String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) {
                    // matrix.get takes (x, y), so c is the column and r the row, and the array is
                    // row-major: with size 200, row 3 and column 5 land at index 605.
                    pixels[(r * size) + c] = matrix.get(c, r) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap createQRCodeBitmap(String content, int widthPix, int heightPix, boolean isSign) {
        if (content == null) {
            return null;
        }
        // Defaults are UTF-8, margin "0" (no quiet zone), black on white and no logo. A null error
        // correction leaves ZXing's own level in place.
        return createQRCodeBitmap(content, widthPix, heightPix, "UTF-8", null, "0", Color.BLACK, Color.WHITE);
    }

    private static Bitmap createQRCodeBitmap(String content, int widthPix, int heightPix, String character_set, String error_correction, String margin, int color_black, int color_white) {
        return createQRCodeBitmap(content, widthPix, heightPix, character_set, error_correction, margin, color_black, color_white, null);
    }

    private static Bitmap createQRCodeBitmap(String content, int widthPix, int heightPix, String character_set, String error_correction, String margin, int color_black, int color_white, Bitmap logoBm) {
        // Both null and "" return null here. Zero sizes pass the next check.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (widthPix < 0 || heightPix < 0) {
            return null;
        }
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // A hint is added only when its value is non-empty, so the null-or-empty defaults
            // leave ZXing's behaviour unchanged.
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (matrix.get(x, y)) {
                        pixels[(y * widthPix) + x] = color_black;
                    } else {
                        pixels[(y * widthPix) + x] = color_white;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return logoBm != null ? addLogo(bitmap, logoBm) : bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap addLogo(Bitmap srcBm, Bitmap logoBm) {
        if (srcBm == null) {
            return null;
        }
        if (logoBm == null) {
            return srcBm;
        }
        int srcBmWidth = srcBm.getWidth();
        int srcBmHeight = srcBm.getHeight();
        int logoBmWidth = logoBm.getWidth();
        int logoBmHeight = logoBm.getHeight();
        // A zero-sized code gives null, while a zero-sized logo returns the plain code unchanged.
        if (srcBmWidth == 0 || srcBmHeight == 0) {
            return null;
        }
        if (logoBmWidth == 0 || logoBmHeight == 0) {
            return srcBm;
        }
        // Logo is scaled to a fifth of the code's width, centred
        float scaleFactor = (srcBmWidth / 5.0f) / logoBmWidth;
        Bitmap resBmp = Bitmap.createBitmap(srcBmWidth, srcBmHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(resBmp);
            canvas.drawBitmap(srcBm, 0.0f, 0.0f, null);
            // The canvas is scaled about the code's centre (using integer halves) before the logo
            // is drawn, so the logo's offsets are in scaled coordinates.
            canvas.scale(scaleFactor, scaleFactor, srcBmWidth / 2, srcBmHeight / 2);
            canvas.drawBitmap(logoBm, (srcBmWidth - logoBmWidth) / 2, (srcBmHeight - logoBmHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            // Any drawing failure discards the result and returns null.
            resBmp = null;
            e.getStackTrace();
        }
        return resBmp;
    }
}
