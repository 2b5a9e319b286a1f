/*
 * Describes one piece of an announcement as a type plus a content string. For a NUMBER item,
 * numberAssets maps each sign of the content to an asset path. It keeps the result together with
 * the two package names it used, so a repeated call with the same packages returns the same list
 * without rebuilding it.
 */
package com.talvatia.pay.saas.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One part of an utterance for SpeechPlayer: a text spoken by the back end (ONLINE), a number read
 * from the sound assets (NUMBER), or one sound asset by its path (ASSET).
 */
public final class SpeechItem {
    public enum Type {
        /** content is a text whose clip is fetched from the back end, see OnlineSpeechCache. */
        ONLINE,
        /** content is a number (digits and letters), read one sign at a time from the assets. */
        NUMBER,
        /** content is an asset path such as "soundComm/tran_start.mp3". */
        ASSET
    }

    public final Type type;
    public final String content;
    /** The asset paths of a NUMBER item, kept with the packages they were resolved for. */
    private List<String> numberAssets;
    /**
     * This is the package pair of the cached list. All three fields change together under the
     * object's lock, and a call with a different pair rebuilds and replaces them.
     */
    private String resolvedSoundPackage;
    private String resolvedCommPackage;

    public SpeechItem(Type type, String content) {
        this.type = type;
        this.content = content;
    }

    public static SpeechItem asset(String name) {
        return new SpeechItem(Type.ASSET, name);
    }

    public static SpeechItem number(String number) {
        return new SpeechItem(Type.NUMBER, number);
    }

    /**
     * The assets that speak this number: each digit as soundPackage/tran_<digit>.mp3, each letter
     * as commPackage/<letter>.mp3 in lower case, e.g. "A12" gives soundComm/a.mp3,
     * sound/tran_1.mp3, sound/tran_2.mp3. The list is kept once resolved and given again for the
     * same packages. Throws IllegalArgumentException for an empty number or any other sign.
     */
    public synchronized List<String> numberAssets(String soundPackage, String commPackage) {
        if (numberAssets != null && soundPackage.equals(resolvedSoundPackage)
                && commPackage.equals(resolvedCommPackage)) {
            return numberAssets;
        }
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("Empty number");
        }
        List<String> assets = new ArrayList<>();
        // Only ASCII digits and letters are accepted. For example, "B-1" throws at '-', and
        // because nothing has been stored yet, the earlier list and package pair stay as they
        // were.
        for (char c : content.toCharArray()) {
            if (c >= '0' && c <= '9') {
                assets.add(soundPackage + "/tran_" + c + ".mp3");
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                assets.add(commPackage + "/" + Character.toLowerCase(c) + ".mp3");
            } else {
                throw new IllegalArgumentException("Cannot read '" + c + "' in number " + content);
            }
        }
        // The list is unmodifiable because the same instance is handed to every caller that asks
        // with these packages.
        numberAssets = Collections.unmodifiableList(assets);
        resolvedSoundPackage = soundPackage;
        resolvedCommPackage = commPackage;
        return numberAssets;
    }
}
