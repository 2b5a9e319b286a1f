/*
 * Maps a screen type code from the server to whether it needs a decoration template, and to the
 * decoration type that the template request uses.
 */
package com.talvatia.pay.saas.constants;

/**
 * The screen types the server assigns at login: CDP (menu board), JHP (call-number board) and
 * PDP (queue screen).
 */
public final class ScreenType {

    private ScreenType() {
    }

    /**
     * Whether the screen type draws a decoration template, so that it needs a template id:
     * CDP and JHP do, PDP does not.
     */
    public static boolean hasDecorationTemplate(String screenType) {
        // Calling equals on the literal makes a null screen type simply false rather than an
        // error.
        return "CDP".equals(screenType) || "JHP".equals(screenType);
    }

    /**
     * The decoration type that the template request names for a screen type: "01" for the menu
     * board (CDP), "02" for the call-number board (JHP), "" for others.
     */
    public static String decorationType(String screenType) {
        if ("CDP".equals(screenType)) {
            return "01";
        }
        if ("JHP".equals(screenType)) {
            return "02";
        }
        // Also reached for null, for PDP and for any unknown code.
        return "";
    }
}
