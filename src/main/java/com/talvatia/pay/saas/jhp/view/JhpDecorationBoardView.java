/*
 * Lays out a decoration: the canvas-type component sets the logical canvas size and background,
 * and every other supported component becomes a child view placed at its logical position inside a
 * canvas layer. The canvas layer keeps its logical pixel size and is scaled uniformly and centred
 * to fit this view, and the transform is recomputed on each size change. Text, carousel, video and
 * order views are tracked in per-type lists so startMedia, pauseMedia and releaseComponents can
 * reach them, while setOrders feeds the shared order lists to the order views. Components are
 * released on detach and on each new decoration, and reattaching rebuilds them from the stored
 * decoration.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** 装修看板：画布背后全屏铺底，组件在画布内绝对定位，画布按比例缩放居中。 */
public final class JhpDecorationBoardView extends FrameLayout {
    private static final String TAG = "JhpDecorationBoard";
    /**
     * Component type codes as they appear in componentType; createComponentView builds no view for
     * any other code.
     */
    private static final String TYPE_CANVAS = "000";
    private static final String TYPE_IMAGE = "001";
    private static final String TYPE_CAROUSEL = "002";
    private static final String TYPE_TEXT = "003";
    private static final String TYPE_VIDEO = "028";
    private static final String TYPE_MAKING = "047";
    private static final String TYPE_PICKUP = "048";

    /**
     * Only views with playback or timers are tracked; image views are not, since they need no
     * start, pause or release.
     */
    private final List<JhpTextComponentView> textViews = new ArrayList<>();
    private final List<JhpCarouselComponentView> carouselViews = new ArrayList<>();
    private final List<JhpVideoComponentView> videoViews = new ArrayList<>();
    private final List<JhpOrderComponentView> makingViews = new ArrayList<>();
    private final List<JhpOrderComponentView> pickupViews = new ArrayList<>();
    /**
     * Records each placed component for scale logging; an empty list after detach tells
     * onAttachedToWindow that the views must be rebuilt.
     */
    private final List<ComponentPlacement> componentPlacements = new ArrayList<>();
    /**
     * Order views are bound to these exact list instances, so setOrders refills them in place
     * rather than replacing them.
     */
    private final List<OrderItem> makingOrders = new ArrayList<>();
    private final List<OrderItem> pickupOrders = new ArrayList<>();
    private final FrameLayout canvasLayer;

    /**
     * Logical canvas size, used when the decoration has no canvas component or the component omits
     * a dimension.
     */
    private float canvasWidth = 1920f;
    private float canvasHeight = 1080f;
    private DecorationData.Component canvasComponent;
    private DecorationData decoration;
    private boolean active;
    /**
     * The revision and the last logged screen size let logScaleProcess write its log once per
     * decoration and size combination.
     */
    private int decorationRevision;
    private int loggedRevision = -1;
    private int loggedScreenWidth = -1;
    private int loggedScreenHeight = -1;

    public JhpDecorationBoardView(Context context) { this(context, null); }

    public JhpDecorationBoardView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public JhpDecorationBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(true);
        canvasLayer = new FrameLayout(context);
        canvasLayer.setClipChildren(true);
        // Scaling about the top-left corner lets updateCanvasTransform place the layer with plain
        // X and Y offsets.
        canvasLayer.setPivotX(0f);
        canvasLayer.setPivotY(0f);
        addView(canvasLayer, new FrameLayout.LayoutParams(
                Math.round(canvasWidth), Math.round(canvasHeight)));
    }

    public void setDecoration(DecorationData decoration) {
        // A new revision makes the next transform log again even if the screen size is unchanged.
        decorationRevision++;
        this.decoration = decoration;
        // Running components are released before their views are removed, so timers and players
        // stop first.
        releaseComponents();
        canvasLayer.removeAllViews();
        canvasWidth = 1920f;
        canvasHeight = 1080f;
        canvasComponent = null;
        int background = Color.WHITE;
        if (decoration != null) {
            for (DecorationData.Component component : decoration.components) {
                // Only the first canvas component is used; later ones are skipped here and also in
                // the placement loop.
                if (!TYPE_CANVAS.equals(component.componentType)) continue;
                canvasComponent = component;
                JsonObject canvasSize = DecorationData.object(component.content, "canvasSize");
                // The floor of 1 keeps the scale division in updateCanvasTransform away from zero.
                canvasWidth = Math.max(1f, DecorationData.number(canvasSize, "width", canvasWidth));
                canvasHeight = Math.max(1f, DecorationData.number(canvasSize, "height", canvasHeight));
                background = JhpDecorationStyle.color(
                        DecorationData.string(canvasSize, "backgroundColor"), Color.WHITE);
                break;
            }
        }

        // The same colour fills the letterbox around the scaled canvas and the canvas itself, so
        // the bars blend in.
        setBackgroundColor(background);
        canvasLayer.setBackgroundColor(background);

        FrameLayout.LayoutParams layerParams = (FrameLayout.LayoutParams)
                canvasLayer.getLayoutParams();
        layerParams.width = Math.round(canvasWidth);
        layerParams.height = Math.round(canvasHeight);
        canvasLayer.setLayoutParams(layerParams);

        // Only the first visible video with a media source is created with startVideo set.
        boolean hasPrimaryVideo = false;
        if (decoration != null) {
            for (DecorationData.Component component : decoration.components) {
                if (TYPE_CANVAS.equals(component.componentType)) continue;
                boolean visible = JhpDecorationStyle.opacity(JhpDecorationStyle.resolvedStyle(
                        component.style, TYPE_TEXT.equals(component.componentType))) > 0f;
                boolean primaryVideo = TYPE_VIDEO.equals(component.componentType)
                        && !hasPrimaryVideo && visible && hasMediaSource(component);
                View view = createComponentView(component, primaryVideo);
                // The primary-video flag is recorded only after the component is actually placed,
                // so a skipped one leaves the role for the next video.
                if (view == null || component.width() <= 0f || component.height() <= 0f) continue;
                hasPrimaryVideo |= primaryVideo;

                // The wrapper carries the component-wide style, while the component view fills it.
                FrameLayout componentLayer = new FrameLayout(getContext());
                JhpDecorationStyle.applyWhole(componentLayer, component.style,
                        TYPE_TEXT.equals(component.componentType));
                // A fully transparent component is also marked invisible.
                if (componentLayer.getAlpha() <= 0f) componentLayer.setVisibility(INVISIBLE);
                componentLayer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                componentPlacements.add(new ComponentPlacement(
                        componentLayer, component, view instanceof JhpVideoComponentView));

                // Sizes and margins are in canvas units, and the layer's scale converts them to
                // screen pixels; each side is at least 1 pixel.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        Math.max(1, Math.round(component.width())),
                        Math.max(1, Math.round(component.height())));
                params.leftMargin = Math.round(component.x());
                params.topMargin = Math.round(component.y());
                canvasLayer.addView(componentLayer, params);
            }
        }
        updateCanvasTransform();
        // Newly created media views follow whatever playback state was last requested.
        if (active) startMedia(); else pauseMedia();
    }

    public void setOrders(List<OrderItem> making, List<OrderItem> pickup) {
        // Clearing and refilling keeps the list instances the order views already hold.
        makingOrders.clear();
        pickupOrders.clear();
        if (making != null) makingOrders.addAll(making);
        if (pickup != null) pickupOrders.addAll(pickup);
        for (JhpOrderComponentView view : makingViews) view.setOrders(makingOrders);
        for (JhpOrderComponentView view : pickupViews) view.setOrders(pickupOrders);
    }

    public void startMedia() {
        // The flag is kept so a later setDecoration starts or pauses its new views to match.
        active = true;
        for (JhpTextComponentView view : textViews) view.start();
        for (JhpCarouselComponentView view : carouselViews) view.start();
        for (JhpVideoComponentView view : videoViews) view.start();
        for (JhpOrderComponentView view : makingViews) view.start();
        for (JhpOrderComponentView view : pickupViews) view.start();
    }

    public void pauseMedia() {
        active = false;
        for (JhpTextComponentView view : textViews) view.pause();
        for (JhpCarouselComponentView view : carouselViews) view.pause();
        for (JhpVideoComponentView view : videoViews) view.pause();
        for (JhpOrderComponentView view : makingViews) view.pause();
        for (JhpOrderComponentView view : pickupViews) view.pause();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The transform depends only on this view's size and the canvas size, so it is refreshed
        // on every size change.
        updateCanvasTransform();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing here stops timers and playback while the board is off screen.
        releaseComponents();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Components released at detach are made again for the same decoration.
        if (decoration != null && componentPlacements.isEmpty()) setDecoration(decoration);
    }

    /** 未知类型返回 null，由调用方丢弃。 */
    private View createComponentView(DecorationData.Component component, boolean startVideo) {
        switch (component.componentType) {
            case TYPE_IMAGE:
                JhpImageComponentView image = new JhpImageComponentView(getContext());
                image.bind(component);
                return image;
            // Each stateful view is registered in its list as it is created, before the caller
            // checks its size.
            case TYPE_CAROUSEL:
                JhpCarouselComponentView carousel = new JhpCarouselComponentView(getContext());
                carousel.bind(component);
                carouselViews.add(carousel);
                return carousel;
            case TYPE_TEXT:
                JhpTextComponentView text = new JhpTextComponentView(getContext());
                text.bind(component);
                textViews.add(text);
                return text;
            case TYPE_VIDEO:
                JhpVideoComponentView video = new JhpVideoComponentView(getContext());
                video.bind(component, startVideo);
                videoViews.add(video);
                return video;
            case TYPE_MAKING:
            case TYPE_PICKUP:
                JhpOrderComponentView order = new JhpOrderComponentView(getContext());
                boolean making = TYPE_MAKING.equals(component.componentType);
                // The view receives the board's shared list for its type, which setOrders later
                // refills.
                order.bind(component, making ? makingOrders : pickupOrders);
                (making ? makingViews : pickupViews).add(order);
                return order;
            default:
                return null;
        }
    }

    private void updateCanvasTransform() {
        // Before the first layout the size is zero, so nothing is applied until onSizeChanged
        // runs.
        if (getWidth() <= 0 || getHeight() <= 0 || canvasWidth <= 0f || canvasHeight <= 0f) return;
        float scaleX = getWidth() / canvasWidth;
        float scaleY = getHeight() / canvasHeight;
        // For a 1280 x 800 screen and a 1920 x 1080 canvas, scale = min(0.667, 0.741) = 0.667,
        // giving offsetX 0 and offsetY (800 - 720) / 2 = 40.
        float scale = Math.min(scaleX, scaleY);
        float offsetX = (getWidth() - canvasWidth * scale) / 2f;
        float offsetY = (getHeight() - canvasHeight * scale) / 2f;
        canvasLayer.setScaleX(scale);
        canvasLayer.setScaleY(scale);
        canvasLayer.setX(offsetX);
        canvasLayer.setY(offsetY);
        logScaleProcess(scale, scale, offsetX, offsetY);
    }

    private void releaseComponents() {
        // Each view is released before the lists are cleared, so no tracked view is dropped while
        // still running.
        for (JhpTextComponentView view : textViews) view.release();
        for (JhpCarouselComponentView view : carouselViews) view.release();
        for (JhpVideoComponentView view : videoViews) view.release();
        for (JhpOrderComponentView view : makingViews) view.release();
        for (JhpOrderComponentView view : pickupViews) view.release();
        textViews.clear();
        carouselViews.clear();
        videoViews.clear();
        componentPlacements.clear();
        makingViews.clear();
        pickupViews.clear();
    }

    private static boolean hasMediaSource(DecorationData.Component component) {
        // Any picture counts as a source; otherwise the content is read under the keys videoUrl,
        // url and src.
        if (!component.pictures.isEmpty()) return true;
        String url = DecorationData.string(component.content, "videoUrl", "url", "src");
        return !TextUtils.isEmpty(url);
    }

    private void logScaleProcess(float scaleX, float scaleY, float translateX, float translateY) {
        // Repeated transform updates with the same revision and screen size are not logged again.
        if (loggedRevision == decorationRevision
                && loggedScreenWidth == getWidth() && loggedScreenHeight == getHeight()) return;
        loggedRevision = decorationRevision;
        loggedScreenWidth = getWidth();
        loggedScreenHeight = getHeight();
        // The canvas component is counted along with the placed components.
        int componentCount = componentPlacements.size() + (canvasComponent == null ? 0 : 1);
        XLog.tag(TAG).i("画布缩放 screen=" + getWidth() + "x" + getHeight()
                + ", canvas=" + canvasWidth + "x" + canvasHeight
                + ", scaleX=" + scaleX + ", scaleY=" + scaleY
                + ", offsetX=" + translateX + ", offsetY=" + translateY
                + ", componentCount=" + componentCount);

        if (canvasComponent != null) {
            XLog.tag(TAG).i("组件缩放 id=" + canvasComponent.id
                    + ", type=" + canvasComponent.componentType
                    + ", sort=" + canvasComponent.sort
                    + ", renderer=canvas-background"
                    + ", logical={x=" + 0f + ", y=" + 0f
                    + ", width=" + canvasWidth + ", height=" + canvasHeight + "}"
                    + ", screen={x=" + translateX + ", y=" + translateY
                    + ", width=" + canvasWidth * scaleX
                    + ", height=" + canvasHeight * scaleY + "}");
        }
        // Screen positions are derived as offset plus logical position times scale, matching what
        // the layer transform produces.
        for (ComponentPlacement placement : componentPlacements) {
            DecorationData.Component component = placement.component;
            JsonObject rect = component.rect();
            float rawX = DecorationData.number(rect, "x", 0f);
            float rawY = DecorationData.number(rect, "y", 0f);
            float rawWidth = DecorationData.number(rect, "width", 0f);
            float rawHeight = DecorationData.number(rect, "height", 0f);
            float rawScale = DecorationData.number(rect, "scale", 1f);
            float width = component.width();
            float height = component.height();
            XLog.tag(TAG).i("组件缩放 id=" + component.id
                    + ", type=" + component.componentType
                    + ", sort=" + component.sort
                    + ", renderer=" + (placement.video ? "texture-video" : "canvas-layer")
                    + ", rawRect={x=" + rawX + ", y=" + rawY
                    + ", width=" + rawWidth + ", height=" + rawHeight
                    + ", scale=" + rawScale + "}"
                    + ", logical={x=" + component.x() + ", y=" + component.y()
                    + ", width=" + width + ", height=" + height + "}"
                    + ", screen={x=" + (translateX + component.x() * scaleX)
                    + ", y=" + (translateY + component.y() * scaleY)
                    + ", width=" + width * scaleX
                    + ", height=" + height * scaleY + "}");
        }
    }

    /**
     * Links a placed wrapper to its component; the video flag only selects the renderer label in
     * the scale log.
     */
    private static final class ComponentPlacement {
        final FrameLayout container;
        final DecorationData.Component component;
        final boolean video;

        ComponentPlacement(FrameLayout container, DecorationData.Component component, boolean video) {
            this.container = container;
            this.component = component;
            this.video = video;
        }
    }
}
