// Stand-in for the Banner 1.4 library (com.youth.banner), not served in that form: its image loader.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Puts one of the banner's images into its ImageView.
 */
public abstract class ImageLoader {

    /**
     * Shows {@code path}, one of the items given to the banner, in {@code imageView}.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    /**
     * Makes the view for one image.
     */
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
