/*
 * Small static helpers for building coloured text and for stamping the current time.
 */
package com.talvatia.pay.saas.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers.
 */
public final class StringHelp {

    private StringHelp() {
    }

    /**
     * Appends text to span, coloured with color. Null text appends nothing.
     */
    public static void highlightStr(SpannableStringBuilder span, String text, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // start is taken before the append so the colour covers only the new text. For example, a
        // span of length 4 plus "A12" is coloured from 4 to 7, and EXCLUSIVE_EXCLUSIVE leaves text
        // added later at either edge uncoloured.
        int start = span.length();
        span.append(text);
        span.setSpan(new ForegroundColorSpan(color), start, span.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** The current local date and time as "yyyy-MM-dd HH:mm:ss". */
    public static String currentDateAndTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
