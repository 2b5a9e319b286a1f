/*
 * Collects, from the log that Robolectric's ShadowLog keeps, the SpeechPlayer messages that begin
 * with "enqueue assets".
 */
package com.talvatia.pay.saas;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the announcements SpeechPlayer queued from its log.
 */
public final class SpeechLog {

    private SpeechLog() {
    }

    /** The "enqueue assets" lines SpeechPlayer logged, oldest first. */
    public static List<String> enqueued() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechPlayer")) {
            // Messages with other tags and other SpeechPlayer messages are skipped.
            if (item.msg.startsWith("enqueue assets")) lines.add(item.msg);
        }
        return lines;
    }
}
