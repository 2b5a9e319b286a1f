// Stand-in for the Banner 1.4 library (com.youth.banner), not served in that form: the banner view.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows its images one after another, switching to the next every delay and back to the first
 * after the last. With {@link BannerConfig#CIRCLE_INDICATOR} a row of dots at the bottom marks the
 * image shown. Set it up with the setters, then call {@link #start()}.
 */
public class Banner extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ImageView> imageViews = new ArrayList<>();
    private final LinearLayout indicator;
    private int bannerStyle = BannerConfig.NOT_INDICATOR;
    private int delayTime = 2000;
    private ImageLoader imageLoader;
    private List<?> images = Collections.emptyList();
    private int currentItem;
    /**
     * Switches images only by showing one view and hiding the others, with no sliding and no touch
     * handling, unlike Banner 1.4, which pages its images in a ViewPager that the user can drag
     * and which pauses auto play while it is touched.
     */
    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (imageViews.size() > 1) {
                showItem((currentItem + 1) % imageViews.size());
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setGravity(Gravity.CENTER);
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    /**
     * Sets the time each image stays, in milliseconds.
     */
    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /**
     * Sets the images, each given to the image loader as it is.
     */
    public Banner setImages(List<?> images) {
        this.images = images == null ? Collections.emptyList() : images;
        return this;
    }

    /**
     * Builds one view per image through the image loader, shows the first and starts playing when
     * there is more than one.
     */
    public Banner start() {
        stopAutoPlay();
        removeAllViews();
        imageViews.clear();
        indicator.removeAllViews();
        for (Object image : images) {
            ImageView view = imageLoader != null ? imageLoader.createImageView(getContext()) : new ImageView(getContext());
            if (imageLoader != null) {
                imageLoader.displayImage(getContext(), image, view);
            }
            imageViews.add(view);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Only the circle style gets an indicator here. The number and title styles of Banner 1.4
        // show nothing in this stub.
        if (bannerStyle == BannerConfig.CIRCLE_INDICATOR && imageViews.size() > 1) {
            int size = dp(8);
            for (int i = 0; i < imageViews.size(); i++) {
                View dot = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size / 2, 0, size / 2, 0);
                indicator.addView(dot, params);
            }
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.bottomMargin = dp(10);
            addView(indicator, params);
        }
        showItem(0);
        startAutoPlay();
        return this;
    }

    /**
     * Switches to the next image every delay, from the one shown now.
     */
    public void startAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
        if (imageViews.size() > 1) {
            handler.postDelayed(autoPlayTask, delayTime);
        }
    }

    /**
     * Stops switching; the image shown stays.
     */
    public void stopAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
    }

    private void showItem(int position) {
        currentItem = position;
        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setVisibility(i == position ? VISIBLE : GONE);
        }
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : 0x88FFFFFF);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
