// Stand-in for the Banner 1.4 library (com.youth.banner), not served in that form: its settings.
package com.youth.banner;

/**
 * Banner styles for {@link Banner#setBannerStyle(int)}.
 */
public final class BannerConfig {
    /** No indicator. */
    public static final int NOT_INDICATOR = 0;
    /** A row of dots, the current image's dot highlighted. */
    public static final int CIRCLE_INDICATOR = 1;

    /**
     * Only two styles are defined in this stub; the library's BannerConfig also defines number and
     * title indicator styles.
     */
    private BannerConfig() {
    }
}
