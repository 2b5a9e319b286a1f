/*
 * Shows a looping image slideshow for one decoration component using only two image views that
 * swap roles. bind collects the picture URLs, applies scale type, corner radius and interval,
 * shows the first image and schedules a main-thread tick. Each tick loads the next URL into the
 * hidden view through Glide; once it is ready, that view slides in from the right while the
 * visible one slides out, then the two references swap and the next tick is scheduled. Every
 * asynchronous callback captures bindGeneration, so results that started before a later bind or
 * release are dropped.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talvatia.pay.saas.model.DecorationData;

import java.util.ArrayList;
import java.util.List;

/** 轮播组件：每个时间点只维护当前图和下一张图两个视图，不缓存全部轮播素材。 */
final class JhpCarouselComponentView extends FrameLayout {
    /**
     * Used when the content has no interval; bind also applies a 1000 ms floor.
     */
    private static final long DEFAULT_INTERVAL_MS = 5000L;
    private static final long SLIDE_DURATION_MS = 500L;

    /**
     * Ticks are posted to the main looper, so they run on the same thread as the view calls they
     * make.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RequestManager glide;
    private final List<String> urls = new ArrayList<>();

    /**
     * currentImage is the visible view and incomingImage the hidden one being loaded; finishSlide
     * swaps them, so neither field stays tied to one view instance.
     */
    private RoundedImageView currentImage;
    private RoundedImageView incomingImage;
    private boolean active = true;
    /**
     * Set from the start of a load until the slide finishes or the load fails; nextImage does
     * nothing while it is set, so slides never overlap.
     */
    private boolean transitioning;
    private int index;
    private long intervalMs = DEFAULT_INTERVAL_MS;
    /**
     * Bumped by bind and release; callbacks compare their captured copy against it to detect that
     * they are stale.
     */
    private int bindGeneration;

    JhpCarouselComponentView(Context context) {
        super(context);
        glide = Glide.with(context);
        setClipChildren(true);
        currentImage = createImageView(context);
        incomingImage = createImageView(context);
        // Both views fill the frame, and only the incoming one is hidden until a slide starts.
        incomingImage.setVisibility(INVISIBLE);
        addView(currentImage, matchParentParams());
        addView(incomingImage, matchParentParams());
    }

    void bind(DecorationData.Component component) {
        // Bumping the generation first makes any in-flight load or slide from the previous binding
        // drop its result.
        bindGeneration++;
        handler.removeCallbacks(nextImage);
        cancelTransitions();
        urls.clear();
        for (DecorationData.PicData picture : component.pictures) {
            if (!TextUtils.isEmpty(picture.picUrl)) urls.add(picture.picUrl);
        }
        // The fallback URL is used only when no picture has a non-empty URL.
        if (urls.isEmpty()) {
            String fallback = JhpImageComponentView.mediaUrl(component);
            if (!TextUtils.isEmpty(fallback)) urls.add(fallback);
        }
        // "normal" in any letter case selects FIT_CENTER; any other or missing value selects
        // CENTER_CROP.
        ImageView.ScaleType scaleType = "normal".equalsIgnoreCase(
                DecorationData.string(component.content, "picShowType"))
                ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
        currentImage.setScaleType(scaleType);
        incomingImage.setScaleType(scaleType);
        float radius = Math.max(0f, DecorationData.number(component.style, "border-radius", 0f));
        currentImage.setCornerRadius(radius);
        incomingImage.setCornerRadius(radius);
        // An interval of 300 becomes 1000 ms, and a missing interval gives 5000 ms.
        intervalMs = Math.max(1000L, Math.round(DecorationData.number(
                component.content, "interval", DEFAULT_INTERVAL_MS)));
        index = 0;
        showCurrent();
        scheduleNext();
    }

    void start() {
        // scheduleNext removes any pending tick first, so calling start twice still leaves a
        // single tick queued.
        active = true;
        scheduleNext();
    }

    void pause() {
        active = false;
        handler.removeCallbacks(nextImage);
    }

    void release() {
        pause();
        // Invalidates pending Glide callbacks and slide end actions before the views are cleared.
        bindGeneration++;
        cancelTransitions();
        urls.clear();
        glide.clear(currentImage);
        glide.clear(incomingImage);
    }

    private final Runnable nextImage = new Runnable() {
        @Override
        public void run() {
            // Returning here does not reschedule; finishSlide, onLoadFailed or start restarts the
            // cycle.
            if (!active || urls.size() <= 1 || transitioning) return;
            // With three URLs and index 2, the next index is (2 + 1) % 3 = 0, wrapping to the
            // first image.
            loadAndSlide((index + 1) % urls.size());
        }
    };

    private void showCurrent() {
        if (urls.isEmpty()) {
            glide.clear(currentImage);
            return;
        }
        // The min guards index against a list that is shorter than expected.
        String url = urls.get(Math.min(index, urls.size() - 1));
        glide.load(url).dontAnimate().into(currentImage);
    }

    private void loadAndSlide(int nextIndex) {
        transitioning = true;
        int generation = bindGeneration;
        // Hides the reused view and cancels its earlier request, so no old drawable or pending
        // load carries into this slide.
        incomingImage.setVisibility(INVISIBLE);
        glide.clear(incomingImage);
        glide.load(urls.get(nextIndex)).dontAnimate()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        // index is left unchanged, so the next tick retries the same image after
                        // another interval.
                        if (generation == bindGeneration) {
                            transitioning = false;
                            scheduleNext();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        // Posting defers the slide until after Glide has handed the drawable to
                        // the view, since returning false lets the target receive it.
                        incomingImage.post(() -> {
                            if (generation != bindGeneration || !active) {
                                // When paused, the slide is abandoned without rescheduling; start
                                // schedules the next tick later.
                                if (generation == bindGeneration) transitioning = false;
                                return;
                            }
                            startSlide(nextIndex, generation);
                        });
                        return false;
                    }
                })
                .into(incomingImage);
    }

    private void startSlide(int nextIndex, int generation) {
        float width = getWidth();
        // Before layout the width is zero, so the images are swapped at once without animation.
        if (width <= 0f) {
            finishSlide(nextIndex, generation);
            return;
        }
        ImageView outgoing = currentImage;
        ImageView incoming = incomingImage;
        // Raises the incoming view so it draws over the outgoing one while both move.
        incoming.bringToFront();
        // The incoming view starts one full width to the right, and both views move left by that
        // width over 500 ms.
        incoming.setTranslationX(width);
        incoming.setVisibility(VISIBLE);
        outgoing.animate().translationX(-width).setDuration(SLIDE_DURATION_MS).start();
        incoming.animate().translationX(0f).setDuration(SLIDE_DURATION_MS)
                .withEndAction(() -> finishSlide(nextIndex, generation)).start();
    }

    private void finishSlide(int nextIndex, int generation) {
        // An end action from an earlier binding must not swap views that bind or release has
        // already reset.
        if (generation != bindGeneration) return;
        RoundedImageView outgoing = currentImage;
        currentImage = incomingImage;
        incomingImage = outgoing;
        outgoing.setVisibility(INVISIBLE);
        // The old view is reset to the hidden, untranslated state so it can serve as the next
        // incoming view.
        outgoing.setTranslationX(0f);
        currentImage.setVisibility(VISIBLE);
        currentImage.setTranslationX(0f);
        index = nextIndex;
        transitioning = false;
        scheduleNext();
    }

    private void cancelTransitions() {
        currentImage.animate().cancel();
        incomingImage.animate().cancel();
        // Restores the resting layout: current view visible at rest, incoming view hidden at rest.
        currentImage.setTranslationX(0f);
        currentImage.setVisibility(VISIBLE);
        incomingImage.setTranslationX(0f);
        incomingImage.setVisibility(INVISIBLE);
        transitioning = false;
    }

    private void scheduleNext() {
        handler.removeCallbacks(nextImage);
        if (active && urls.size() > 1) handler.postDelayed(nextImage, intervalMs);
    }

    private static RoundedImageView createImageView(Context context) {
        RoundedImageView image = new RoundedImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    private static FrameLayout.LayoutParams matchParentParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** 只裁剪实际图片内容区域，避免 FIT/CROP 模式把视图圆角误当成画面圆角。 */
    private static final class RoundedImageView extends ImageView {
        private final RectF imageBounds = new RectF();
        private final Path clipPath = new Path();
        private float cornerRadius;

        RoundedImageView(Context context) { super(context); }

        void setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Without a radius or a drawable the normal draw path is used.
            if (cornerRadius <= 0f || getDrawable() == null) {
                super.onDraw(canvas);
                return;
            }

            // Maps the drawable bounds through the image matrix and padding, giving the screen
            // area the picture actually covers under FIT_CENTER or CENTER_CROP.
            imageBounds.set(getDrawable().getBounds());
            getImageMatrix().mapRect(imageBounds);
            imageBounds.offset(getPaddingLeft(), getPaddingTop());
            // When the picture lies entirely outside the padded area, nothing is drawn at all.
            if (!imageBounds.intersect(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom())) {
                return;
            }

            // The radius is capped at half the shorter side: radius 40 on a 60 x 200 area gives
            // 30.
            float radius = Math.min(cornerRadius, Math.min(
                    imageBounds.width(), imageBounds.height()) / 2f);
            clipPath.reset();
            clipPath.addRoundRect(imageBounds, radius, radius, Path.Direction.CW);
            // Save and restore keep the clip from affecting anything drawn after this view.
            int saved = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
