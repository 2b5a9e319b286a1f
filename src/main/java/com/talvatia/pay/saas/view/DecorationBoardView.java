/*
 * Draws a layout designed on a fixed 1920×1080 canvas into this view. The layout is scaled
 * uniformly and centred, so spare space shows as bands of the canvas background colour.
 * setDecoration swaps in the component list, builds VideoView children over video components and
 * restarts the carousel and scrolling-text clocks; setGoodsData and setCurrencyConfig supply the
 * names, prices and currency used by goods lists. onDraw sends each component to a drawing routine
 * by its type code. All routines share one Paint, RectF and Path, so alpha, style, alignment or
 * typeface left by one routine carries into the next unless it is reset. Images arrive from Glide
 * into keyed maps and trigger a redraw; carousels and scrolling text redraw through reposted
 * runnables that stop on pause, detach or hide.
 */
package com.talvatia.pay.saas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.saas.model.EmenuGoodsData;
import com.talvatia.pay.saas.util.QrCodeUtil;
import com.talvatia.pay.translate.I18nUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The canvas drawing is done in onDraw, and the only children this class adds are VideoView
 * instances laid over video components. removeVideoViews removes every VideoView child, whichever
 * code added it.
 */
public final class DecorationBoardView extends FrameLayout {
    /**
     * Design-space width. Component coordinates and sizes are in this space, and onDraw,
     * layoutVideoViews and loadBoardImage each derive the same factor, min(viewWidth / 1920,
     * viewHeight / 1080). For a 1280×800 view that is min(0.667, 0.741) = 0.667, giving 1280×720
     * of content with 40 px bands above and below.
     */
    private static final int BASE_WIDTH = 1920;
    /**
     * Design-space height, used with BASE_WIDTH in the scale and in the vertical centring offset.
     */
    private static final int BASE_HEIGHT = 1080;
    /**
     * Time each carousel picture stays up. pictureUrl divides the time since carouselStartedAt by
     * it to pick the index, and reposts a redraw after this delay.
     */
    private static final int CAROUSEL_SWITCH_INTERVAL_MS = 5000;
    /**
     * The type codes below are compared as strings with componentType in drawComponent. A code not
     * listed falls through to a plain styled box.
     */
    private static final String TYPE_IMAGE = "001";
    private static final String TYPE_CAROUSEL = "002";
    private static final String TYPE_TEXT = "003";
    private static final String TYPE_LINE = "006";
    private static final String TYPE_VIDEO = "028";
    private static final String TYPE_GOODS = "043";
    private static final String TYPE_QR = "044";
    private static final String TYPE_RECTANGLE = "045";
    /**
     * layoutStyle values for a goods list. An empty layoutStyle counts as this no-image layout; 02
     * and 03 put the logo above or to the left of the text.
     */
    private static final String GOODS_LAYOUT_NO_IMAGE = "01";
    private static final String GOODS_LAYOUT_TOP_IMAGE = "02";
    private static final String GOODS_LAYOUT_LEFT_IMAGE = "03";
    /**
     * Scroll speed in design pixels per second. It is multiplied by elapsed seconds, so after 4 s
     * a line has moved 200 design pixels.
     */
    private static final float TEXT_SCROLL_SPEED = 50.0F;

    /**
     * The one paint used by every drawing routine. Callers set the colour, size, typeface and
     * alignment they need, and some routines leave their settings behind for the next user.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Reused bounds. drawComponent sets it to the component box and drawStyledBox and
     * drawLegacyGoodsBox read it from there, so the border code resets it to 0,0,width,height
     * after insetting it.
     */
    private final RectF rect = new RectF();
    /**
     * Source rectangle for drawBitmap. drawScaledBitmap narrows it to the centred crop region or
     * leaves it as the whole bitmap.
     */
    private final Rect bitmapSource = new Rect();
    private final Path path = new Path();
    /**
     * Glide targets keyed by url, target size and fit mode. A key present here means a request was
     * already made, so loadImage returns null instead of asking again.
     */
    private final Map<String, CustomTarget<Bitmap>> imageTargets = new HashMap<>();
    /**
     * Bitmaps delivered by Glide under the same keys as imageTargets. They are read on every draw
     * until clearImageRequests or onLoadCleared drops them.
     */
    private final Map<String, Bitmap> loadedImages = new HashMap<>();
    /**
     * QR bitmaps keyed by URL alone. The budget is 8 × 1024 units and sizeOf counts kilobytes, so
     * about 8 MB of bitmaps are kept before the least recently used ones are evicted.
     */
    private final LruCache<String, Bitmap> qrBitmapCache = new LruCache<String, Bitmap>(8 * 1024) {
        @Override
        protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
            // At least 1 so a bitmap under 1 KB still counts against the budget.
            return Math.max(1, value.getAllocationByteCount() / 1024);
        }
    };

    /**
     * Set to an empty DecorationData when null is passed, so onDraw can iterate components without
     * a null check.
     */
    private DecorationData decoration = new DecorationData();
    private EmenuGoodsData goodsData = new EmenuGoodsData();
    /**
     * True while playback is wanted. The prepared listener starts a video only while this is set,
     * and text scrolling is paused while it is false.
     */
    private boolean videosActive = true;
    /**
     * True only after setGoodsData received a non-null value. It switches names, logos and prices
     * from the decoration's own copies to the goods data, and makes visibleGoods drop goods that
     * are not found.
     */
    private boolean goodsDataLoaded;
    /**
     * Base time for carousel indexes, reset by setDecoration so every carousel restarts at its
     * first picture.
     */
    private long carouselStartedAt;
    /**
     * Whether any text component has autoScroll set and non-empty text. When false, the per-frame
     * refresh loop is not started.
     */
    private boolean hasAutoScrollingText;
    /**
     * Scroll clock origin. resumeTextScroll moves it forward by the paused span, so elapsed time
     * resumes where it stopped instead of jumping.
     */
    private long textScrollStartedAt;
    private long textScrollPausedAt;
    private boolean textScrollPaused;
    private String currencySign = "";
    private String currencyPosition = "";
    /**
     * Redraws once. pictureUrl reposts it after each carousel draw, which keeps the carousel
     * changing.
     */
    private final Runnable carouselRefresh = this::invalidate;
    /**
     * Per-frame refresh for scrolling text. Each run invalidates and posts itself for the next
     * animation frame until shouldRefreshScrollingText turns false.
     */
    private final Runnable textScrollRefresh = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; updateTextScrollRefresh or
            // resumeTextScroll starts it again.
            if (!shouldRefreshScrollingText()) {
                return;
            }
            invalidate();
            postOnAnimation(this);
        }
    };

    public DecorationBoardView(Context context) {
        super(context);
        init();
    }

    public DecorationBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecorationBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Common setup for the three constructors.
     */
    private void init() {
        // FrameLayout skips onDraw by default. Without this call the decoration would not be drawn
        // at all.
        setWillNotDraw(false);
        textScrollStartedAt = SystemClock.uptimeMillis();
    }

    /**
     * The steps run in order. Old image requests and video views are cleared before the decoration
     * is replaced, so nothing from the old layout survives; then videos are built from the new
     * components. Those videos are sized only if the view already has a size, and otherwise
     * onSizeChanged sizes them later.
     */
    public void setDecoration(@Nullable DecorationData value) {
        // Decoration images and goods logos share the image maps, so a new decoration drops every
        // pending and cached bitmap.
        clearImageRequests();
        removeVideoViews();
        decoration = value != null ? value : new DecorationData();
        carouselStartedAt = SystemClock.uptimeMillis();
        resetTextScroll();
        addVideoViews();
        layoutVideoViews();
        updateTextScrollRefresh();
        invalidate();
    }

    /**
     * Clears image requests because logos and sales-tag pictures may change with the goods data.
     * Passing null returns the list to the decoration's own stored names and prices.
     */
    public void setGoodsData(@Nullable EmenuGoodsData value) {
        clearImageRequests();
        goodsData = value != null ? value : new EmenuGoodsData();
        // Distinguishes "no goods data yet" from loaded data, which drawGoodsList, buildPriceLine
        // and visibleGoods treat differently.
        goodsDataLoaded = value != null;
        invalidate();
    }

    /**
     * Null values become empty strings. formatAmount adds a sign only when currencySign is not
     * empty and the position is "0" or "1".
     */
    public void setCurrencyConfig(@Nullable String currencySign, @Nullable String currencyPosition) {
        this.currencySign = currencySign != null ? currencySign : "";
        this.currencyPosition = currencyPosition != null ? currencyPosition : "";
        invalidate();
    }

    /**
     * Draws the background, then every component inside the scaled and centred design space.
     * Children such as the videos are drawn by the framework after this method returns.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Painted over the whole view, bands included, before the size check, so even a zero-size
        // view gets its background.
        canvas.drawColor(parseColor(decoration.canvasBackgroundColor, Color.WHITE));
        // A zero width or height would give a scale of 0, so nothing further is drawn.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Uniform fit. With a 1920×1200 view, min(1.0, 1.111) = 1, so top is (1200 − 1080) / 2 =
        // 60 and left is 0.
        float scale = Math.min(getWidth() / (float) BASE_WIDTH, getHeight() / (float) BASE_HEIGHT);
        float left = (getWidth() - BASE_WIDTH * scale) / 2f;
        float top = (getHeight() - BASE_HEIGHT * scale) / 2f;
        // Restoring to this count afterwards undoes the translate and scale even if a component
        // routine leaves its own save unbalanced.
        int save = canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        for (DecorationData.Component component : decoration.components) {
            drawComponent(canvas, component);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Video children are sized from the view size, so a resize repositions them to match the newly
     * scaled canvas.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutVideoViews();
    }

    /**
     * Draws one component in its own coordinate frame, with 0,0 at its top-left corner and rect
     * set to its box.
     */
    private void drawComponent(Canvas canvas, DecorationData.Component component) {
        float width = component.width();
        float height = component.height();
        // Components with no area, or a negative one, are skipped entirely, including their
        // background and border.
        if (width <= 0 || height <= 0) {
            return;
        }
        int save = canvas.save();
        // After this translate every routine draws in the range 0..width by 0..height in design
        // units.
        canvas.translate(component.x(), component.y());
        rect.set(0, 0, width, height);
        // Image and carousel share drawImage, and pictureUrl picks the carousel frame. Rectangles
        // and lines are drawn only as their box style.
        switch (component.componentType) {
            case TYPE_IMAGE:
            case TYPE_CAROUSEL:
                drawImage(canvas, component, width, height);
                break;
            case TYPE_TEXT:
                drawText(canvas, component, width, height);
                break;
            case TYPE_RECTANGLE:
            case TYPE_LINE:
                drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
                break;
            case TYPE_QR:
                drawQr(canvas, component, width, height);
                break;
            case TYPE_VIDEO:
                drawVideo(canvas, component, width, height);
                break;
            case TYPE_GOODS:
                drawGoodsList(canvas, component, width, height);
                break;
            // Unknown type codes still show their background and border.
            default:
                drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
                break;
        }
        canvas.restoreToCount(save);
    }

    /**
     * Draws the box, an optional background image, then either scrolling text or static text.
     * Static text is shrunk to fit the width, aligned and centred vertically.
     */
    private void drawText(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
        drawTextBackgroundImage(canvas, component, width, height);
        // Text is read from content under the keys text, content and value. Empty text still
        // leaves the box and background image drawn.
        String text = DecorationData.string(component.content, "text", "content", "value");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int color = parseColor(DecorationData.string(component.style, "color"), Color.BLACK);
        float textSize = DecorationData.number(component.style, "font-size", 18f);
        // Bold when font-weight is "bold" in any case, or a number of 600 or more. numberWeight
        // gives 0 for anything unparsable.
        boolean bold = "bold".equalsIgnoreCase(DecorationData.string(component.style, "font-weight"))
                || numberWeight(component.style) >= 600;
        boolean italic = "italic".equalsIgnoreCase(DecorationData.string(component.style, "font-style"));
        int typefaceStyle = Typeface.NORMAL;
        if (bold && italic) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (bold) {
            typefaceStyle = Typeface.BOLD;
        } else if (italic) {
            typefaceStyle = Typeface.ITALIC;
        }
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, typefaceStyle));
        String textDecoration = DecorationData.string(component.style, "text-decoration");
        // Both flags stay set on the shared paint until resetTextPaint runs at each exit past this
        // point.
        paint.setUnderlineText(textDecoration.contains("underline"));
        paint.setStrikeThruText(textDecoration.contains("line-through"));
        paint.setTextSize(textSize);
        // applyOpacity accepts opacity either as a 0..1 fraction or as a percentage above 1.
        paint.setColor(applyOpacity(color, DecorationData.number(component.style, "opacity", 1f)));
        // The two-character sequences backslash-r-backslash-n must be replaced before backslash-n.
        // In the other order, a literal backslash-r would be left before each break. A real CR LF
        // is one break, as is a lone CR.
        String normalized = text.replace("\\r\\n", "\n")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace("\\n", "\n");
        // The -1 limit keeps trailing empty strings, and the loop below then trims them. For
        // "A\n\n" the split gives ["A","",""] and lineCount becomes 1. Blank lines between text
        // stay, and at least one line is kept.
        String[] lines = normalized.split("\n", -1);
        int lineCount = lines.length;
        // Keeps at least one line, so text made only of breaks still has lineCount 1.
        while (lineCount > 1 && TextUtils.isEmpty(lines[lineCount - 1])) {
            lineCount--;
        }
        // Width of the widest kept line at the configured size. It drives both the shrink factor
        // and the horizontal scroll cycle.
        float contentWidth = 0;
        for (int index = 0; index < lineCount; index++) {
            contentWidth = Math.max(contentWidth, paint.measureText(lines[index]));
        }
        // Metrics before any shrinking. The scrolling branch uses these, because it draws at the
        // configured size.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float configuredLineHeight = DecorationData.number(component.style, "line-height", 0f);
        float lineHeight = configuredLineHeight > 0 ? configuredLineHeight : paint.getFontSpacing();
        // One full glyph height for the first line plus one line step for each later line. Three
        // lines at a step of 30 and a glyph height of 24 give 24 + 2 × 30 = 84.
        float contentHeight = metrics.descent - metrics.ascent + Math.max(0, lineCount - 1) * lineHeight;
        // Scrolling text is not shrunk or ellipsized. It moves through the clipped box instead,
        // and the paint is reset before returning.
        if (DecorationData.bool(component.content, "autoScroll", false)) {
            drawScrollingText(canvas, component, lines, lineCount, contentWidth, metrics, lineHeight,
                    contentHeight, width, height);
            resetTextPaint();
            return;
        }
        float drawX = 0;
        // Scales the size so the widest line fits. Size 40 with a widest line of 500 in a 400-wide
        // box becomes 40 × 400 / 500 = 32, with a floor of 1.
        if (width > 0 && contentWidth > width) {
            paint.setTextSize(Math.max(1f, textSize * width / contentWidth));
        }
        // Alignment sets both the paint alignment and the x anchor: width for right, width / 2 for
        // center, 0 for left.
        String align = DecorationData.string(component.style, "text-align");
        if ("right".equalsIgnoreCase(align)) {
            paint.setTextAlign(Paint.Align.RIGHT);
            drawX = width;
        } else if ("center".equalsIgnoreCase(align)) {
            paint.setTextAlign(Paint.Align.CENTER);
            drawX = width / 2f;
        } else {
            paint.setTextAlign(Paint.Align.LEFT);
        }
        // Metrics and line height are read again because the shrink above changed the text size.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float contentLineHeight = configuredLineHeight > 0 ? configuredLineHeight : paint.getFontSpacing();
        float fittedContentHeight = fontMetrics.descent - fontMetrics.ascent
                + Math.max(0, lineCount - 1) * contentLineHeight;
        // Centres the block vertically. Height 100 and block height 60 put the block top at 20,
        // and subtracting an ascent of −40 puts the first baseline at 60.
        float baseline = (height - fittedContentHeight) / 2f - fontMetrics.ascent;
        for (int index = 0; index < lineCount; index++) {
            // ellipsize still runs per line, but after the shrink the widest line fits, so it only
            // cuts text when the width is tiny.
            canvas.drawText(ellipsize(lines[index], width), drawX, baseline + index * contentLineHeight, paint);
        }
        resetTextPaint();
    }

    /**
     * Moves the whole text block across the box along one axis, wrapping after it has fully left.
     * Time comes from the shared scroll clock, so it freezes while paused.
     */
    private void drawScrollingText(Canvas canvas, DecorationData.Component component, String[] lines,
                                   int lineCount, float contentWidth, Paint.FontMetrics metrics,
                                   float lineHeight, float contentHeight, float width, float height) {
        String direction = DecorationData.string(component.content, "scrollDirection");
        // Any value other than the three named directions, including an empty one, scrolls left to
        // right.
        if (!"rightToLeft".equals(direction) && !"bottomToTop".equals(direction)
                && !"topToBottom".equals(direction)) {
            direction = "leftToRight";
        }
        // While paused, time is held at the pause moment, so the text stays where it stopped.
        long currentTime = textScrollPaused ? textScrollPausedAt : SystemClock.uptimeMillis();
        // The clamp at 0 guards against a start time set after the current or paused time.
        float elapsedSeconds = Math.max(0L, currentTime - textScrollStartedAt) / 1000f;
        String align = DecorationData.string(component.style, "text-align");
        int save = canvas.save();
        // Clips to the box so text entering or leaving is cut at its edges.
        canvas.clipRect(0, 0, width, height);
        if ("leftToRight".equals(direction) || "rightToLeft".equals(direction)) {
            float travel = elapsedSeconds * TEXT_SCROLL_SPEED;
            // One cycle is the box width plus the text width, so the text enters fully from one
            // side and leaves fully before repeating. With width 300, text 200 and 12 s elapsed,
            // travel 600 mod 500 gives 100.
            float cycle = Math.max(1f, width + contentWidth);
            float startX = travel % cycle;
            // Continuing that example, rightToLeft gives x = 300 − 100 = 200, and leftToRight
            // gives x = −200 + 100 = −100.
            float x = "rightToLeft".equals(direction) ? width - startX : -contentWidth + startX;
            // Vertically centred the same way as static text, using the unshrunk metrics.
            float baseline = (height - contentHeight) / 2f - metrics.ascent;
            paint.setTextAlign(Paint.Align.LEFT);
            // Lines move as one block. text-align only shifts a line inside the block width, for
            // example by half of the width difference when centred.
            for (int index = 0; index < lineCount; index++) {
                float lineContentWidth = paint.measureText(lines[index]);
                float offset = 0;
                if ("right".equalsIgnoreCase(align)) {
                    offset = contentWidth - lineContentWidth;
                } else if ("center".equalsIgnoreCase(align)) {
                    offset = (contentWidth - lineContentWidth) / 2f;
                }
                canvas.drawText(lines[index], x + offset, baseline + index * lineHeight, paint);
            }
        } else {
            float travel = elapsedSeconds * TEXT_SCROLL_SPEED;
            // Vertical cycle is box height plus block height, so the block starts fully outside
            // and ends fully outside.
            float cycle = Math.max(1f, height + contentHeight);
            float offset = travel % cycle;
            // This value is the block's top edge; the ascent correction below turns it into the
            // first baseline.
            float baseline = "bottomToTop".equals(direction) ? height - offset : -contentHeight + offset;
            float alignX = 0;
            if ("right".equalsIgnoreCase(align)) {
                paint.setTextAlign(Paint.Align.RIGHT);
                alignX = width;
            } else if ("center".equalsIgnoreCase(align)) {
                paint.setTextAlign(Paint.Align.CENTER);
                alignX = width / 2f;
            } else {
                paint.setTextAlign(Paint.Align.LEFT);
            }
            // The ascent is negative, so subtracting it moves the baseline down by the glyph's
            // height above the baseline.
            baseline -= metrics.ascent;
            for (int index = 0; index < lineCount; index++) {
                canvas.drawText(lines[index], alignX, baseline + index * lineHeight, paint);
            }
        }
        canvas.restoreToCount(save);
    }

    /**
     * Clears only underline, strike-through and typeface. Text size, alignment and colour stay as
     * the last text drawing left them.
     */
    private void resetTextPaint() {
        paint.setUnderlineText(false);
        paint.setStrikeThruText(false);
        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Draws the optional bgPicUrl image cropped to fill the box, clipped to the border radius and
     * faded by the style opacity. The border is then redrawn on top.
     */
    private void drawTextBackgroundImage(Canvas canvas, DecorationData.Component component,
                                         float width, float height) {
        String url = DecorationData.string(component.content, "bgPicUrl");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap bitmap = loadBoardImage(url, width, height, true);
        if (bitmap == null) {
            return;
        }
        // The clip is undone before the border is drawn, so the border stroke is not cut by the
        // rounded clip.
        int save = clipToRadius(canvas, component.style, width, height);
        paint.setAlpha(mediaAlpha(component.style));
        drawScaledBitmap(canvas, bitmap, width, height, true);
        paint.setAlpha(255);
        canvas.restoreToCount(save);
        // Redrawn because the image covered the border drawStyledBox had already stroked.
        drawBorderOnly(canvas, component.style, width, height);
    }

    /**
     * Fills and strokes rect. Fill, colour and opacity come from the "whole" sub-object when it
     * has entries, and from the style itself otherwise. Radius, border width, style and colour
     * take a top-level value first through styleNumber and styleString.
     */
    private void drawStyledBox(Canvas canvas, JsonObject propertyStyle, float width, float height,
                               int defaultBackgroundColor) {
        // An empty or missing "whole" object means the style is flat.
        JsonObject fillStyle = DecorationData.object(propertyStyle, "whole");
        JsonObject style = fillStyle.size() > 0 ? fillStyle : propertyStyle;
        float opacity = DecorationData.number(style, "opacity", 1f);
        int backgroundColor = parseColor(DecorationData.string(style, "background-color"),
                defaultBackgroundColor);
        // A top-level border-radius overrides the one inside "whole".
        float borderRadius = styleNumber(propertyStyle, style, "border-radius", 0f);
        // A fully transparent fill, which is the default for most callers, is not drawn at all.
        if (Color.alpha(backgroundColor) > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(applyOpacity(backgroundColor, opacity));
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        }
        float borderWidth = styleNumber(propertyStyle, style, "border-width", 0f);
        String borderStyle = styleString(propertyStyle, style, "border-style");
        if (borderWidth > 0 && !"none".equalsIgnoreCase(borderStyle)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            // Dashes scale with the stroke. A 2-pixel border gives 4 on and 3 off.
            paint.setPathEffect("dashed".equalsIgnoreCase(borderStyle)
                    ? new DashPathEffect(new float[]{borderWidth * 2f, borderWidth * 1.5f}, 0f)
                    : null);
            paint.setColor(applyOpacity(parseColor(styleString(propertyStyle, style, "border-color"),
                    Color.BLACK), opacity));
            // Insets by half the stroke so the line stays inside the box, then restores rect,
            // because the next component relies on the shared rectangle.
            rect.inset(borderWidth / 2f, borderWidth / 2f);
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
            rect.set(0, 0, width, height);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Strokes only the border, with the same lookup rules as drawStyledBox, for routines that
     * painted media over the earlier border.
     */
    private void drawBorderOnly(Canvas canvas, JsonObject propertyStyle, float width, float height) {
        JsonObject fillStyle = DecorationData.object(propertyStyle, "whole");
        JsonObject style = fillStyle.size() > 0 ? fillStyle : propertyStyle;
        float borderWidth = styleNumber(propertyStyle, style, "border-width", 0f);
        String borderStyle = styleString(propertyStyle, style, "border-style");
        if (borderWidth <= 0 || "none".equalsIgnoreCase(borderStyle)) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setPathEffect("dashed".equalsIgnoreCase(borderStyle)
                ? new DashPathEffect(new float[]{borderWidth * 2f, borderWidth * 1.5f}, 0f)
                : null);
        paint.setColor(applyOpacity(parseColor(styleString(propertyStyle, style, "border-color"),
                Color.BLACK), DecorationData.number(style, "opacity", 1f)));
        float radius = styleNumber(propertyStyle, style, "border-radius", 0f);
        // The inset is built from width and height directly rather than by insetting rect, and
        // rect is reset after drawing.
        rect.set(borderWidth / 2f, borderWidth / 2f, width - borderWidth / 2f,
                height - borderWidth / 2f);
        canvas.drawRoundRect(rect, radius, radius, paint);
        rect.set(0, 0, width, height);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Saves the canvas and clips to the rounded box when a radius is set. The caller must restore
     * to the returned count, even when no clip was applied.
     */
    private int clipToRadius(Canvas canvas, JsonObject propertyStyle, float width, float height) {
        int save = canvas.save();
        JsonObject fillStyle = DecorationData.object(propertyStyle, "whole");
        JsonObject style = fillStyle.size() > 0 ? fillStyle : propertyStyle;
        float radius = styleNumber(propertyStyle, style, "border-radius", 0f);
        if (radius > 0) {
            path.reset();
            // A fresh RectF is used because rect may be changed by the border drawing nested
            // inside the caller.
            path.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        return save;
    }

    /**
     * Converts style opacity to a 0..255 alpha. Values above 1 count as percentages: 0.5 gives
     * 128, 80 gives 204, and anything outside the range is clamped.
     */
    private int mediaAlpha(JsonObject propertyStyle) {
        JsonObject fillStyle = DecorationData.object(propertyStyle, "whole");
        JsonObject style = fillStyle.size() > 0 ? fillStyle : propertyStyle;
        float opacity = DecorationData.number(style, "opacity", 1f);
        // An opacity of exactly 1 is taken as a fraction, so it gives 255, not 2.55.
        return Math.round(255f * Math.max(0f, Math.min(1f, opacity > 1f ? opacity / 100f : opacity)));
    }

    /**
     * Lays goods out in a grid of columnCount columns, filled row by row. In image layouts each
     * row's height is computed separately and spare height is shared out. In text layouts rows are
     * equal. Each cell draws sales tags, the name, the attribute text, a price line with spec
     * brackets and an optional sold-out mark. Drawing stops once a baseline passes the box.
     */
    private void drawGoodsList(Canvas canvas, DecorationData.Component component,
                               float width, float height) {
        JsonObject content = component.content;
        JsonObject propertyStyle = component.style;
        JsonObject whole = DecorationData.object(propertyStyle, "whole");
        JsonObject columns = DecorationData.object(propertyStyle, "columns");
        JsonObject goodsStyle = DecorationData.object(propertyStyle, "goods");
        JsonObject priceStyle = DecorationData.object(propertyStyle, "price");
        JsonObject specStyle = DecorationData.object(propertyStyle, "spec");
        JsonObject practiceStyle = DecorationData.object(propertyStyle, "practice");
        // A non-empty "whole" style selects the newer style format; otherwise the fill and border
        // come from legacy content fields.
        if (whole.size() > 0) {
            drawStyledBox(canvas, propertyStyle, width, height, Color.TRANSPARENT);
        } else {
            drawLegacyGoodsBox(canvas, content, width, height);
        }
        int save = canvas.save();
        canvas.clipRect(0, 0, width, height);
        // Each size falls back in turn: the style object's font-size, then the legacy content key,
        // then the goods name size, with 26 as the final default.
        float baseGoodsSize = DecorationData.number(goodsStyle, "font-size",
                DecorationData.number(content, "goodsFontSize", 26f));
        float priceSize = DecorationData.number(priceStyle, "font-size",
                DecorationData.number(content, "priceFontSize", baseGoodsSize));
        float specSize = DecorationData.number(specStyle, "font-size",
                DecorationData.number(content, "specFontSize", baseGoodsSize));
        float practiceSize = DecorationData.number(practiceStyle, "font-size",
                DecorationData.number(content, "practiceFontSize", baseGoodsSize));
        // Legacy line height defaults to 10. In the legacy branch below it counts as extra
        // spacing, not as a full line height.
        float configuredLineHeight = DecorationData.number(goodsStyle, "line-height",
                DecorationData.number(content, "goodsLineHeight", 10f));
        float configuredBottomMargin = DecorationData.number(goodsStyle, "margin-bottom", 0f);
        float configuredRightMargin = DecorationData.number(goodsStyle, "margin-right", 0f);
        float configuredGoodsWidth = DecorationData.number(goodsStyle, "width",
                DecorationData.number(propertyStyle, "goods-width", 0f));
        float textMaxSize = Math.max(Math.max(baseGoodsSize, priceSize),
                Math.max(specSize, practiceSize));
        // With a goods style, a line is max(largest text size, line-height) plus margin-bottom, so
        // size 26 and line-height 10 give 26. Without one, it is largest size plus at least 12,
        // which gives 38.
        float contentLineHeight = goodsStyle.size() > 0
                ? Math.max(textMaxSize, configuredLineHeight) + configuredBottomMargin
                : textMaxSize + Math.max(12f, configuredLineHeight);
        boolean showName = DecorationData.bool(content, "showGoodsName", true);
        boolean showPrice = DecorationData.bool(content, "showGoodsPrice", true);
        boolean showSpec = DecorationData.bool(content, "showSpecName", true);
        boolean showPractice = DecorationData.bool(content, "showPracticeName", true);
        int nameColor = parseColor(DecorationData.string(goodsStyle, "color"),
                parseColor(DecorationData.string(content, "goodsFontColor"), Color.BLACK));
        int priceColor = parseColor(DecorationData.string(priceStyle, "color"),
                parseColor(DecorationData.string(content, "priceFontColor"), Color.BLACK));
        int specColor = parseColor(DecorationData.string(specStyle, "color"), nameColor);
        int practiceColor = parseColor(DecorationData.string(practiceStyle, "color"), nameColor);
        boolean nameBold = isBold(goodsStyle, DecorationData.string(content, "goodsFontWeight"));
        boolean priceBold = isBold(priceStyle, DecorationData.string(content, "priceFontWeight"));
        boolean specBold = isBold(specStyle, DecorationData.string(content, "specFontWeight"));
        boolean practiceBold = isBold(practiceStyle, DecorationData.string(content, "practiceFontWeight"));
        // Gap between the name column and the price, at least 4 design pixels.
        float priceGap = Math.max(4f, DecorationData.number(propertyStyle, "goods-price-gap",
                DecorationData.number(content, "goodsPriceGap", 10f)));
        float marginLeft = DecorationData.number(columns, "margin-left", 0f);
        float marginRight = DecorationData.number(columns, "margin-right", 0f);
        float marginTop = DecorationData.number(columns, "margin-top", 0f);
        float marginBottom = DecorationData.number(columns, "margin-bottom", 0f);
        float paddingLeft = DecorationData.number(columns, "padding-left", 5f);
        float paddingRight = DecorationData.number(columns, "padding-right", 5f);
        float paddingTop = DecorationData.number(columns, "padding-top", 0f);
        float paddingBottom = DecorationData.number(columns, "padding-bottom", 0f);
        // Rounded and clamped, so 0, negative or missing counts give one column.
        int columnCount = Math.max(1, Math.round(DecorationData.number(content, "columnCount", 1f)));
        String layoutStyle = DecorationData.string(content, "layoutStyle");
        if (TextUtils.isEmpty(layoutStyle)) {
            layoutStyle = GOODS_LAYOUT_NO_IMAGE;
        }
        // Only layout codes 02 and 03 draw logos. Any other code, including unknown ones, uses the
        // text layout.
        boolean hasImage = GOODS_LAYOUT_TOP_IMAGE.equals(layoutStyle) || GOODS_LAYOUT_LEFT_IMAGE.equals(layoutStyle);
        boolean imageTop = GOODS_LAYOUT_TOP_IMAGE.equals(layoutStyle);
        // Columns split the width left after the outer margins. 800 wide with no margins and 2
        // columns gives 400 per cell.
        float cellWidth = Math.max(1f, width - marginLeft - marginRight) / columnCount;
        List<DecorationData.RecommendGoods> visibleGoods = visibleGoods(component);
        boolean hideSoldOut = shouldHideSoldOut(content);
        // True only if some visible goods actually yields attribute text; before goods data
        // arrives, any attribute ids count.
        boolean hasPractice = showPractice && hasLiveAttributes(visibleGoods, hideSoldOut);
        // Multiple prices only matter when both price and spec are shown, since they are what
        // forces a second text line.
        boolean multiplePrice = showPrice && showSpec && hasLiveMultiPrices(visibleGoods, hideSoldOut);
        // Inner width of one cell after padding and the goods right margin, floored at 1.
        float usableWidth = Math.max(1f, cellWidth - paddingLeft - paddingRight - configuredRightMargin);
        // Logo side is three times the name size, at least 52. It is capped by the cell width for
        // top images, or 32% of it for left images: size 26 and usable width 390 give min(78,
        // 124.8) = 78.
        float imageSize = hasImage
                ? (imageTop ? Math.min(Math.max(52f, baseGoodsSize * 3f), Math.max(1f, usableWidth))
                : Math.min(Math.max(52f, baseGoodsSize * 3f), Math.max(1f, usableWidth * 0.32f)))
                : 0f;
        // The gap between a top logo and its text, or between a left logo and its text, is at
        // least 8.
        float rowGap = Math.max(8f, priceGap);
        // Name line, plus a price line and an attribute line when those are shown.
        int contentLines = 1 + (showPrice ? 1 : 0) + (hasPractice ? 1 : 0);
        float logicalRowHeight;
        if (imageTop) {
            logicalRowHeight = imageSize + rowGap + contentLines * contentLineHeight;
        } else if (hasImage) {
            logicalRowHeight = Math.max(imageSize, contentLines * contentLineHeight) + configuredBottomMargin;
        } else {
            // Text rows are one line, or two when any goods needs an attribute line or a
            // multi-price line.
            logicalRowHeight = contentLineHeight * ((hasPractice || multiplePrice) ? 2f : 1f);
        }
        List<Float> rowTops = new ArrayList<>();
        List<Float> rowHeights = new ArrayList<>();
        // Image layouts size each row by its own content, then spread any unused height evenly
        // over the rows. rowTops and rowHeights are filled only here, and the text layout uses
        // logicalRowHeight instead.
        if (hasImage && !visibleGoods.isEmpty()) {
            int rowCount = (visibleGoods.size() + columnCount - 1) / columnCount;
            float usableHeight = height - marginTop - marginBottom - paddingTop - paddingBottom;
            float naturalHeight = 0f;
            for (int row = 0; row < rowCount; row++) {
                // A row grows by one line if any goods in it has attribute text to show.
                int rowLines = 1 + (showPrice ? 1 : 0);
                for (int column = 0; column < columnCount; column++) {
                    int index = row * columnCount + column;
                    if (index >= visibleGoods.size()) {
                        break;
                    }
                    DecorationData.RecommendGoods item = visibleGoods.get(index);
                    EmenuGoodsData.Goods product = goodsData.findGoods(item.goodsId, item.goodsName);
                    if (showPractice && !TextUtils.isEmpty(buildAttributeLine(item, product, hideSoldOut))) {
                        rowLines = Math.max(rowLines, 2 + (showPrice ? 1 : 0));
                    }
                }
                float rowHeight = imageTop
                        ? imageSize + rowGap + rowLines * contentLineHeight
                        : Math.max(imageSize, rowLines * contentLineHeight) + configuredBottomMargin;
                rowHeights.add(rowHeight);
                naturalHeight += rowHeight;
            }
            // Spare height is shared equally. A usable height of 600 with 400 of natural height
            // over 2 rows adds 100 to each row; when content overflows, nothing is added or
            // removed.
            float extra = usableHeight > naturalHeight ? (usableHeight - naturalHeight) / rowCount : 0f;
            float currentTop = marginTop + paddingTop;
            for (int row = 0; row < rowCount; row++) {
                rowTops.add(currentTop);
                float adjusted = rowHeights.get(row) + extra;
                rowHeights.set(row, adjusted);
                currentTop += adjusted;
            }
        }

        // Row and column come from the index, so goods fill each row left to right.
        for (int index = 0; index < visibleGoods.size(); index++) {
            DecorationData.RecommendGoods item = visibleGoods.get(index);
            int column = index % columnCount;
            int row = index / columnCount;
            float cellLeft = Math.max(0f, marginLeft + column * cellWidth + paddingLeft);
            float cellRight = Math.min(width,
                    marginLeft + (column + 1) * cellWidth - paddingRight - configuredRightMargin);
            float rowHeight = hasImage ? rowHeights.get(row) : logicalRowHeight;
            float top = hasImage
                    ? rowTops.get(row)
                    : marginTop + paddingTop + row * logicalRowHeight;
            float baseline = top + Math.max(baseGoodsSize, priceSize);
            // break, not continue: once a baseline is below the box or a cell has no width, the
            // remaining goods are not drawn either.
            if (baseline > height || cellRight <= cellLeft) {
                break;
            }
            EmenuGoodsData.Goods product = goodsData.findGoods(item.goodsId, item.goodsName);
            boolean soldOut = product != null && product.soldOut;
            // When goods data is loaded, visibleGoods has already dropped goods without a product,
            // so product is not null on that path. Before loading, the decoration's stored name is
            // used unless a product supplies one.
            String goodsName = goodsDataLoaded ? product.name
                    : (product != null && !TextUtils.isEmpty(product.name)) ? product.name : item.goodsName;
            String priceText = "";
            String practiceText = showPractice ? buildAttributeLine(item, product, hideSoldOut) : "";
            // Image layouts draw everything for this cell here and continue; the text layout
            // follows below.
            if (hasImage) {
                String logoUrl = goodsDataLoaded ? product.logoUrl
                        : (product != null && !TextUtils.isEmpty(product.logoUrl))
                        ? product.logoUrl : item.logoUrl;
                float imageLeft = imageTop
                        ? cellLeft + (cellRight - cellLeft - imageSize) / 2f
                        : cellLeft;
                // A top logo is centred in the cell, and a left logo sits at the cell's left edge.
                drawGoodsImage(canvas, logoUrl, imageLeft, top, imageSize, false);
                // Text starts at the cell edge under a top image, or after the logo and gap for a
                // left image.
                float rightStart = imageTop ? cellLeft : cellLeft + imageSize + rowGap;
                baseline = imageTop ? top + imageSize + rowGap + baseGoodsSize : top + baseGoodsSize;
                // Skips only the text of this cell. The logo is already drawn, and later cells may
                // still fit.
                if (baseline > height || cellRight <= rightStart) {
                    continue;
                }
                // The mark shows only for sold-out goods when a style or picture is configured.
                // Its position is left, cover or, by default, right.
                boolean drawSoldOut = soldOut && shouldDrawSoldOut(content);
                boolean soldOutLeft = drawSoldOut && isSoldOutAtLeft(content);
                boolean soldOutCover = drawSoldOut && isSoldOutCover(content);
                // drawSoldOut returns the mark width. A left mark pushes the text start right by
                // that width plus 4. A right mark with no price line takes space from the end of
                // the name line; with a price it goes on the price line instead.
                if (soldOutLeft) {
                    rightStart += drawSoldOut(canvas, content, rightStart, cellRight, baseline, baseGoodsSize) + 4f;
                } else if (drawSoldOut && !soldOutCover && !showPrice) {
                    cellRight -= drawSoldOut(canvas, content, rightStart, cellRight, baseline, baseGoodsSize) + 4f;
                }
                // Front tags are drawn first, and the name starts where they end.
                float nameStart = drawSalesTags(canvas, component, item.frontSalesTags,
                        rightStart, baseline, baseGoodsSize, false);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, nameBold ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(baseGoodsSize);
                paint.setColor(nameColor);
                // Space for back tags is reserved before ellipsizing, so the tags still fit after
                // a long name.
                float backTagsWidth = salesTagsWidth(component, item.backSalesTags, baseGoodsSize);
                String visibleGoodsName = showName
                        ? ellipsize(goodsName, Math.max(0f, cellRight - nameStart - backTagsWidth)) : "";
                if (showName) {
                    canvas.drawText(visibleGoodsName, nameStart, baseline, paint);
                }
                float backTagStart = nameStart + paint.measureText(visibleGoodsName);
                // Back tags follow the name plus 4, but are pulled left so they end inside the
                // cell, though not before nameStart.
                drawSalesTags(canvas, component, item.backSalesTags,
                        Math.min(backTagStart + 4f, Math.max(nameStart, cellRight - backTagsWidth + 4f)),
                        baseline, baseGoodsSize, false);
                // A cover mark is centred over the name's drawn width, or over at least its own
                // size, and limited to the cell.
                if (soldOutCover && showName) {
                    drawSoldOut(canvas, content, nameStart,
                            Math.min(cellRight, Math.max(backTagStart, nameStart + soldOutSize(baseGoodsSize))),
                            baseline, baseGoodsSize);
                }
                // The attribute line comes after the name, a single line ellipsized to the text
                // width.
                if (!TextUtils.isEmpty(practiceText)) {
                    baseline += contentLineHeight;
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT,
                            practiceBold ? Typeface.BOLD : Typeface.NORMAL));
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTextSize(practiceSize);
                    paint.setColor(practiceColor);
                    canvas.drawText(ellipsize(practiceText, cellRight - rightStart), rightStart, baseline, paint);
                }
                if (showPrice) {
                    baseline += contentLineHeight;
                    if (baseline <= height) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT,
                                priceBold ? Typeface.BOLD : Typeface.NORMAL));
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setTextSize(priceSize);
                        paint.setColor(priceColor);
                        // drawSoldOut changes the typeface, alignment, size and colour, so the
                        // price paint is set again after the mark is drawn.
                        if (drawSoldOut && !soldOutLeft && !soldOutCover) {
                            cellRight -= drawSoldOut(canvas, content, rightStart, cellRight, baseline, priceSize) + 4f;
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT,
                                    priceBold ? Typeface.BOLD : Typeface.NORMAL));
                            paint.setTextAlign(Paint.Align.LEFT);
                            paint.setTextSize(priceSize);
                            paint.setColor(priceColor);
                        }
                        priceText = buildPriceLine(item, product,
                                DecorationData.string(content, "pricePrefix"), showSpec, hideSoldOut);
                        // With a right-hand sold-out mark, the price may wrap over the rows left
                        // in the cell, otherwise it gets one line. Top 0, row height 200, baseline
                        // 130 and line height 38 give (70 / 38) + 1 = 2 lines.
                        drawStyledPriceText(canvas, priceText, rightStart, baseline, cellRight - rightStart, contentLineHeight,
                                drawSoldOut && !soldOutLeft && !soldOutCover
                                        ? Math.max(1, (int) ((top + rowHeight - baseline) / contentLineHeight) + 1)
                                        : 1,
                                priceSize, priceColor, priceBold,
                                specSize, specColor, specBold);
                    }
                }
                continue;
            }

            // Text layout: the name column has the configured goods width, or half of the cell,
            // and the price starts after priceGap. Without a price the name takes the whole cell.
            float nameRight = configuredGoodsWidth > 0f
                    ? configuredGoodsWidth : Math.max(1f, (cellRight - cellLeft) * 0.5f);
            if (showPrice) {
                nameRight = Math.min(cellRight, cellLeft + nameRight);
            } else {
                nameRight = cellRight;
            }
            float priceLeft = nameRight + priceGap;
            // If the name column leaves no room for the price, the cell is split evenly. Cell
            // 0..300 with a gap of 10 and a width of 320 gives nameRight 145 and priceLeft 155.
            if (showPrice && priceLeft >= cellRight) {
                float pairWidth = Math.max(1f, (cellRight - cellLeft - priceGap) * 0.5f);
                nameRight = cellLeft + pairWidth;
                priceLeft = nameRight + priceGap;
            }
            boolean drawSoldOut = soldOut && shouldDrawSoldOut(content);
            boolean soldOutLeft = drawSoldOut && isSoldOutAtLeft(content);
            boolean soldOutCover = drawSoldOut && isSoldOutCover(content);
            priceText = showPrice ? buildPriceLine(item, product,
                    DecorationData.string(content, "pricePrefix"), showSpec, hideSoldOut) : "";
            // A right-hand sold-out mark on the price side needs room for the full price text plus
            // the mark. The price column moves left as far as the cell start, and the name column
            // shrinks with it.
            if (showPrice && drawSoldOut && !soldOutLeft && !soldOutCover) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT,
                        priceBold ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextSize(priceSize);
                float requiredWidth = measureStyledPriceText(priceText, priceSize, priceColor, priceBold,
                        specSize, specColor, specBold)
                        + soldOutSize(priceSize) + 4f;
                float calculatedPriceLeft = Math.max(cellLeft, cellRight - requiredWidth);
                if (calculatedPriceLeft < priceLeft) {
                    priceLeft = calculatedPriceLeft;
                    nameRight = Math.min(nameRight, Math.max(cellLeft, priceLeft - priceGap));
                }
            }
            float nameLeft = cellLeft;
            float priceRight = cellRight;
            // Each branch draws the mark once and shrinks the region it took: the name start for
            // left marks, the price end for right marks with a price, or the name end without one.
            if (soldOutLeft) {
                nameLeft += drawSoldOut(canvas, content, cellLeft, nameRight, baseline, baseGoodsSize) + 4f;
            } else if (drawSoldOut && !soldOutCover) {
                if (showPrice) {
                    priceRight -= drawSoldOut(canvas, content, priceLeft, priceRight, baseline, priceSize) + 4f;
                } else {
                    nameRight -= drawSoldOut(canvas, content, cellLeft, nameRight, baseline, baseGoodsSize) + 4f;
                }
            }

            float nameStart = drawSalesTags(canvas, component, item.frontSalesTags, nameLeft, baseline,
                    baseGoodsSize, false);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, nameBold ? Typeface.BOLD : Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(baseGoodsSize);
            paint.setColor(nameColor);
            // A cover mark spans the name's measured width, or at least the mark size, but not
            // past the name column.
            float coverRight = Math.min(nameRight, Math.max(
                    nameStart + paint.measureText(goodsName),
                    nameStart + soldOutSize(baseGoodsSize)));
            int nameLines = 1;
            if (showName) {
                // The name may take two lines only when no attribute text is shown and the row is
                // at least two lines tall. drawWrappedGoodsName reports how many lines it used.
                nameLines = drawWrappedGoodsName(canvas, component, item, goodsName, nameLeft, nameStart, nameRight,
                        baseline, contentLineHeight, showPractice && !practiceText.isEmpty()
                                ? 1 : (rowHeight >= contentLineHeight * 2f ? 2 : 1),
                        false);
            }
            if (soldOutCover && showName) {
                drawSoldOut(canvas, content, nameStart, coverRight, baseline, baseGoodsSize);
            }

            if (showPrice) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, priceBold ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(priceSize);
                paint.setColor(priceColor);
                drawStyledPriceText(canvas, priceText, priceLeft, baseline, priceRight - priceLeft,
                        contentLineHeight, rowHeight >= contentLineHeight * 2f ? 2 : 1,
                        priceSize, priceColor, priceBold, specSize, specColor, specBold);
            }
            if (!TextUtils.isEmpty(practiceText)) {
                // The attribute text starts below the name lines, across the full cell width, and
                // wraps over whatever lines remain before the row bottom.
                if (baseline + contentLineHeight <= height) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, practiceBold ? Typeface.BOLD : Typeface.NORMAL));
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTextSize(practiceSize);
                    paint.setColor(practiceColor);
                    // A two-line name pushes the attribute text down one more line.
                    float practiceBaseline = baseline + Math.max(1, nameLines) * contentLineHeight;
                    float practiceBottom = top + rowHeight;
                    if (practiceBaseline <= practiceBottom) {
                        drawWrappedText(canvas, practiceText, cellLeft, practiceBaseline,
                                cellRight - cellLeft, contentLineHeight,
                                Math.max(1, (int) ((practiceBottom - practiceBaseline) / contentLineHeight) + 1));
                    }
                }
            }
        }

        // Only the typeface is reset; the clip and its save are undone by the restore.
        paint.setTypeface(Typeface.DEFAULT);
        canvas.restoreToCount(save);
    }

    /**
     * Draws a logo cropped into a square. Until Glide delivers it, a light rounded placeholder is
     * drawn instead, with corners at 5% of the size and at least 3. The soldOut flag dims the logo
     * and darkens the placeholder.
     */
    private void drawGoodsImage(Canvas canvas, @Nullable String logoUrl,
                                float left, float top, float imageSize, boolean soldOut) {
        RectF imageRect = new RectF(left, top, left + imageSize, top + imageSize);
        Bitmap logo = loadBoardImage(logoUrl, imageSize, imageSize, true);
        if (logo == null) {
            paint.setColor(soldOut ? Color.rgb(224, 224, 224) : Color.rgb(242, 242, 242));
            canvas.drawRoundRect(imageRect, Math.max(3f, imageSize * 0.05f),
                    Math.max(3f, imageSize * 0.05f), paint);
            return;
        }
        int previousAlpha = paint.getAlpha();
        paint.setAlpha(soldOut ? 100 : 255);
        drawScaledBitmap(canvas, logo, imageRect, true);
        paint.setAlpha(previousAlpha);
    }

    /**
     * With goods data loaded, prices come from variant goods found by the product name, one price
     * each, or else from the product's own prices. Before loading, the product's prices are used,
     * then the item's discount price. Each price is followed by its spec in brackets.
     */
    private String buildPriceLine(DecorationData.RecommendGoods item, @Nullable EmenuGoodsData.Goods product,
                                  String pricePrefixStyle,
                                  boolean showSpecName, boolean hideSoldOutPrice) {
        StringBuilder priceLine = new StringBuilder();
        // Variants are matched by product name, and each contributes only its first price.
        if (goodsDataLoaded && product != null) {
            List<EmenuGoodsData.Goods> variants = goodsData.findVariantGoods(product.name);
            if (!variants.isEmpty()) {
                for (EmenuGoodsData.Goods variant : variants) {
                    if (hideSoldOutPrice && variant.soldOut) {
                        continue;
                    }
                    appendPrice(priceLine, firstPrice(variant, 0L), pricePrefixStyle,
                            showSpecName ? shortSpecName(product.name, variant.name) : "");
                }
            } else {
                for (EmenuGoodsData.Price price : product.prices) {
                    if (hideSoldOutPrice && price.soldOut) {
                        continue;
                    }
                    appendPrice(priceLine, price.amount, pricePrefixStyle, showSpecName ? price.specName : "");
                }
            }
        } else if (product != null && !product.prices.isEmpty()) {
            for (EmenuGoodsData.Price price : product.prices) {
                if (hideSoldOutPrice && price.soldOut) {
                    continue;
                }
                appendPrice(priceLine, price.amount, pricePrefixStyle, showSpecName ? price.specName : "");
            }
        }
        // With loaded data and every price skipped, the line stays empty, so no price is drawn. A
        // line with no bracket gets the standard spec name: 1250 alone becomes 12.50 followed by
        // the standard-spec resource in brackets.
        if (priceLine.length() == 0) {
            if (goodsDataLoaded) {
                return "";
            }
            // Before goods data arrives, an empty line falls back to the product's first price, or
            // to the item's discountPrice.
            appendPrice(priceLine, product == null ? item.discountPrice : firstPrice(product, item.discountPrice),
                    pricePrefixStyle, showSpecName ? standardSpecName() : "");
        } else if (showSpecName && priceLine.indexOf("(") < 0 && priceLine.indexOf("（") < 0) {
            priceLine.append('(').append(standardSpecName()).append(')');
        }
        return priceLine.toString();
    }

    /**
     * Prices are separated by single spaces, and a non-empty spec follows in ASCII brackets, which
     * createStyledPriceText later styles as spec text.
     */
    private void appendPrice(StringBuilder priceLine, long amount, String pricePrefixStyle, String specName) {
        if (priceLine.length() > 0) {
            priceLine.append(' ');
        }
        priceLine.append(formatAmount(amount, pricePrefixStyle));
        if (!TextUtils.isEmpty(specName)) {
            priceLine.append('(').append(specName).append(')');
        }
    }

    /**
     * Reads the localised standard-spec label from app resources.
     */
    private String standardSpecName() {
        return getResources().getString(com.talvatia.pay.saas.R.string.menu_standard_spec);
    }

    /**
     * Shortens a variant name to its spec part: the goods name prefix is removed, then one
     * enclosing pair of matching brackets. Goods "Tea" with variant "Tea[Large]" gives "Large".
     */
    private String shortSpecName(String goodsName, String specName) {
        if (TextUtils.isEmpty(specName)) {
            return "";
        }
        String result = specName;
        // The prefix is removed only when the whole goods name starts the variant name.
        if (!TextUtils.isEmpty(goodsName) && result.startsWith(goodsName)) {
            result = result.substring(goodsName.length());
        }
        // Handles ASCII square and round brackets and their full-width forms. The strip happens
        // only when both ends belong to the same pair.
        if (result.length() >= 2) {
            char first = result.charAt(0);
            char last = result.charAt(result.length() - 1);
            if ((first == '[' && last == ']') || (first == '(' && last == ')')
                    || (first == '【' && last == '】') || (first == '（' && last == '）')) {
                result = result.substring(1, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Legacy goods box. Fill opacity is a percentage, defaulting to 100, the corner radius comes
     * from borderRadius, and any borderType other than none draws a 1-pixel stroke in borderColor.
     */
    private void drawLegacyGoodsBox(Canvas canvas, JsonObject content, float width, float height) {
        int fillColor = parseColor(DecorationData.string(content, "fillColor"), Color.TRANSPARENT);
        // Divided by 100 here, so applyOpacity sees a fraction.
        float opacity = DecorationData.number(content, "opacity", 100f) / 100f;
        float radius = DecorationData.number(content, "borderRadius", 0f);
        if (Color.alpha(fillColor) > 0) {
            paint.setColor(applyOpacity(fillColor, opacity));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        String borderType = DecorationData.string(content, "borderType");
        if (!TextUtils.isEmpty(borderType) && !"none".equalsIgnoreCase(borderType)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(parseColor(DecorationData.string(content, "borderColor"), Color.BLACK));
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Before goods data loads, the decoration's own list is returned as is. Afterwards goods
     * missing from the data are dropped, and sold-out goods too when soldOutStyle is hide.
     */
    private List<DecorationData.RecommendGoods> visibleGoods(DecorationData.Component component) {
        // Returns the component's list object itself, not a copy.
        if (!goodsDataLoaded) {
            return component.goods;
        }
        List<DecorationData.RecommendGoods> result = new ArrayList<>();
        boolean hideSoldOut = shouldHideSoldOut(component.content);
        for (DecorationData.RecommendGoods item : component.goods) {
            EmenuGoodsData.Goods product = goodsData.findGoods(item.goodsId, item.goodsName);
            if (product == null || (hideSoldOut && product.soldOut)) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * True if any goods would show an attribute line. Before loading, attribute ids alone count,
     * since no names can be looked up yet.
     */
    private boolean hasLiveAttributes(List<DecorationData.RecommendGoods> visibleGoods, boolean hideSoldOut) {
        for (DecorationData.RecommendGoods item : visibleGoods) {
            // This pre-load check comes first, because findGoods may return null before loading
            // and buildAttributeLine then returns "".
            if (!goodsDataLoaded && !item.attributeIds.isEmpty()) {
                return true;
            }
            if (!item.attributeIds.isEmpty()
                    && !TextUtils.isEmpty(buildAttributeLine(item,
                    goodsData.findGoods(item.goodsId, item.goodsName), hideSoldOut))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the text layout needs a second line for several prices. Before loading it
     * looks for bound goods ids; afterwards, for one goods with more than one price or variant
     * left after hidden sold-out ones are skipped.
     */
    private boolean hasLiveMultiPrices(List<DecorationData.RecommendGoods> visibleGoods, boolean hideSoldOutPrice) {
        if (!goodsDataLoaded) {
            for (DecorationData.RecommendGoods item : visibleGoods) {
                if (!item.priceBindGoodsIds.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        for (DecorationData.RecommendGoods item : visibleGoods) {
            EmenuGoodsData.Goods product = goodsData.findGoods(item.goodsId, item.goodsName);
            if (product == null) {
                continue;
            }
            List<EmenuGoodsData.Goods> variants = goodsData.findVariantGoods(product.name);
            int count = 0;
            if (!variants.isEmpty()) {
                for (EmenuGoodsData.Goods variant : variants) {
                    if (hideSoldOutPrice && variant.soldOut) {
                        continue;
                    }
                    count++;
                }
            } else {
                for (EmenuGoodsData.Price price : product.prices) {
                    if (hideSoldOutPrice && price.soldOut) {
                        continue;
                    }
                    count++;
                }
            }
            if (count > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a goods name on up to two lines with the paint the caller set. The first line starts
     * after the front tags and the second at lineLeft, both leaving room for back tags. The tags
     * go after the last line drawn. Returns the lines used, or 1 when nothing is drawn.
     */
    private int drawWrappedGoodsName(Canvas canvas, DecorationData.Component component,
                                     DecorationData.RecommendGoods item, String name,
                                     float lineLeft, float firstLineLeft, float maxRight,
                                     float baseline, float lineHeight, int maxLines,
                                     boolean onImage) {
        if (TextUtils.isEmpty(name) || maxRight <= lineLeft || maxLines <= 0) {
            return 1;
        }
        float textSize = paint.getTextSize();
        float reservedWidth = salesTagsWidth(component, item.backSalesTags, textSize);
        // The back-tag reserve shrinks the first line, which cannot end before its own start.
        float firstLineRight = Math.max(firstLineLeft, maxRight - reservedWidth);
        // breakText counts whole characters that fit, with no word boundaries, so a first line may
        // end mid-word.
        int breakLength = paint.breakText(name, true,
                Math.max(0f, firstLineRight - firstLineLeft), null);
        String firstLine = breakLength <= 0 ? "" : name.substring(0, breakLength);
        if (!TextUtils.isEmpty(firstLine)) {
            canvas.drawText(firstLine, firstLineLeft, baseline, paint);
        }
        float backTagsLeft = firstLineLeft + paint.measureText(firstLine);
        String remaining = name.substring(Math.max(0, breakLength));
        int nameLines = 1;
        // The rest of the name goes to a second line only when two are allowed, ellipsized there,
        // so any third line's worth is cut.
        if (!TextUtils.isEmpty(remaining) && maxLines > 1) {
            String secondLine = ellipsize(remaining, Math.max(lineLeft, maxRight - reservedWidth) - lineLeft);
            canvas.drawText(secondLine, lineLeft, baseline + lineHeight, paint);
            backTagsLeft = lineLeft + paint.measureText(secondLine);
            nameLines = 2;
        }
        // Back tags sit after the last drawn line, but are moved left to end inside maxRight, and
        // not before lineLeft.
        drawSalesTags(canvas, component, item.backSalesTags,
                Math.min(backTagsLeft + 4f, Math.max(lineLeft, maxRight - reservedWidth + 4f)),
                baseline + (nameLines - 1) * lineHeight, paint.getTextSize(), onImage);
        return nameLines;
    }

    /**
     * Wraps text over at most maxLines lines with the current paint, breaking at spaces where it
     * can. On the last allowed line, any leftover text is joined on and ellipsized.
     */
    private void drawWrappedText(Canvas canvas, String text, float left, float baseline,
                                 float width, float lineHeight, int maxLines) {
        if (TextUtils.isEmpty(text) || width <= 0 || maxLines <= 0) {
            return;
        }
        String remaining = text;
        for (int line = 0; line < maxLines && !TextUtils.isEmpty(remaining); line++) {
            int count = paint.breakText(remaining, true, width, null);
            if (count <= 0) {
                break;
            }
            if (count < remaining.length()) {
                // Moves the break back to the last space inside the fitting part. If no space is
                // found after index 0, the cut stays mid-word.
                int breakAt = remaining.lastIndexOf(' ', count - 1);
                if (breakAt > 0) {
                    count = breakAt;
                }
            }
            String lineText = remaining.substring(0, count).trim();
            remaining = remaining.substring(count).trim();
            // On the last line the leftover is appended and cut with an ellipsis, so text that
            // does not fit ends with "…".
            if (line == maxLines - 1 && !TextUtils.isEmpty(remaining)) {
                lineText = ellipsize(lineText + " " + remaining, width);
                remaining = "";
            }
            canvas.drawText(lineText, left, baseline + line * lineHeight, paint);
        }
    }

    /**
     * Lays out the price string with StaticLayout so that price and spec parts can differ in size,
     * colour and weight. The layout wraps to maxLines and ends with an ellipsis. It is translated
     * so its first baseline lands on the given baseline.
     */
    private void drawStyledPriceText(Canvas canvas, String text, float left, float baseline, float width,
                                     float lineHeight, int maxLines,
                                     float priceTextSize, int priceTextColor, boolean priceTextBold,
                                     float bracketTextSize, int bracketTextColor,
                                     boolean bracketTextBold) {
        if (TextUtils.isEmpty(text) || width <= 0 || maxLines <= 0) {
            return;
        }
        TextPaint textPaint = createPriceTextPaint(priceTextSize, priceTextColor);
        SpannableString spannable = createStyledPriceText(text, priceTextSize, priceTextColor, priceTextBold,
                bracketTextSize, bracketTextColor, bracketTextBold);
        // StaticLayout needs an integer width, rounded up and at least 1.
        int layoutWidth = Math.max(1, (int) Math.ceil(width));
        // Metrics use the larger of the two sizes, so the spacing below accounts for the tallest
        // glyphs in either style.
        textPaint.setTextSize(Math.max(priceTextSize, bracketTextSize));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float maxGlyphHeight = metrics.descent - metrics.ascent;
        textPaint.setTextSize(priceTextSize);
        // The extra spacing adds what is missing from the glyph height to reach lineHeight. A line
        // height of 38 and a glyph height of 35 add 3, and a negative gap becomes 0.
        StaticLayout layout = StaticLayout.Builder.obtain(spannable, 0, spannable.length(), textPaint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(Math.max(0f, lineHeight - maxGlyphHeight), 1f)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setMaxLines(maxLines)
                .build();
        int save = canvas.save();
        // Shifts the layout so its first line's baseline matches the baseline of the other text in
        // the cell.
        canvas.translate(left, baseline - layout.getLineBaseline(0));
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Width the styled price would take on one unwrapped line. It is used to pull the price column
     * left enough for a sold-out mark.
     */
    private float measureStyledPriceText(String text, float priceTextSize, int priceTextColor,
                                         boolean priceTextBold, float bracketTextSize,
                                         int bracketTextColor, boolean bracketTextBold) {
        if (TextUtils.isEmpty(text)) {
            return 0f;
        }
        TextPaint textPaint = createPriceTextPaint(priceTextSize, priceTextColor);
        SpannableString spannable = createStyledPriceText(text, priceTextSize, priceTextColor, priceTextBold,
                bracketTextSize, bracketTextColor, bracketTextBold);
        // Spans are included in this measure, so smaller or bold spec text changes the width.
        return Layout.getDesiredWidth(spannable, textPaint);
    }

    private TextPaint createPriceTextPaint(float priceTextSize, int priceTextColor) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(priceTextSize);
        textPaint.setColor(priceTextColor);
        return textPaint;
    }

    /**
     * Gives the price style to text outside brackets, and the spec style to each bracketed run,
     * brackets included, in ASCII or full-width form. "12(Large) 15" styles "12", then "(Large)",
     * then " 15".
     */
    private SpannableString createStyledPriceText(String text, float priceTextSize, int priceTextColor,
                                                  boolean priceTextBold, float bracketTextSize,
                                                  int bracketTextColor, boolean bracketTextBold) {
        SpannableString spannable = new SpannableString(text);
        int priceStart = 0;
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            // Each opening bracket only matches its own closing form, so a full-width opener needs
            // a full-width closer.
            if (current != '(' && current != '（') {
                continue;
            }
            if (priceStart < i) {
                applyTextStyle(spannable, priceStart, i, priceTextSize, priceTextColor, priceTextBold);
            }
            char closing = current == '(' ? ')' : '）';
            int bracketEnd = text.indexOf(closing, i + 1);
            // An opening bracket with no closer gives spec styling from there to the end of the
            // text.
            int end = bracketEnd >= 0 ? bracketEnd + 1 : text.length();
            applyTextStyle(spannable, i, end, bracketTextSize, bracketTextColor, bracketTextBold);
            priceStart = end;
            // The for loop's increment then continues just after the closing bracket.
            i = end - 1;
        }
        if (priceStart < text.length()) {
            applyTextStyle(spannable, priceStart, text.length(), priceTextSize, priceTextColor, priceTextBold);
        }
        return spannable;
    }

    private void applyTextStyle(SpannableString spannable, int start, int end,
                                float textSize, int textColor, boolean textBold) {
        if (start >= end) {
            return;
        }
        // AbsoluteSizeSpan with one argument is in pixels, so the design-unit size is used as is
        // inside the scaled canvas, rounded to at least 1.
        spannable.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(textSize))),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(textColor),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (textBold) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The style's font-weight wins, and the legacy value is used only when it is empty. Bold means
     * "bold" in any case, or a number of 600 or more.
     */
    private boolean isBold(JsonObject style, @Nullable String fallbackWeight) {
        String weight = DecorationData.string(style, "font-weight");
        if (TextUtils.isEmpty(weight)) {
            weight = fallbackWeight;
        }
        if ("bold".equalsIgnoreCase(weight)) {
            return true;
        }
        // Integer.parseInt throws NumberFormatException for null and non-numeric text, which this
        // treats as not bold.
        try {
            return Integer.parseInt(weight) >= 600;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Draws the listed tags left to right with their bottoms on the given baseline. Returns the x
     * just after the last tag plus a 4-pixel gap, or left unchanged when tags are disabled or the
     * list is empty.
     */
    private float drawSalesTags(Canvas canvas, DecorationData.Component component, List<Integer> indexes,
                                float left, float bottom, float goodsNameSize, boolean onImage) {
        // Tags are drawn only when content has salesTagEnabled equal to "01".
        if (!"01".equals(DecorationData.string(component.content, "salesTagEnabled")) || indexes.isEmpty()) {
            return left;
        }
        // Tag height follows the name size, clamped to 16..28.
        float size = Math.max(16f, Math.min(28f, goodsNameSize));
        float x = left;
        for (Integer index : indexes) {
            if (index == null || index < 0 || index >= component.salesTags.size()) {
                continue;
            }
            DecorationData.SalesTag tag = component.salesTags.get(index);
            float nextX;
            // Three cases. A loaded picture fills a square. A picture still loading, or one that
            // failed, gets a square fallback with the name. A tag with no picture gets a box wide
            // enough for its name plus 8.
            Bitmap bitmap = loadBoardImage(tag.picUrl, size, size, false);
            if (bitmap != null) {
                drawScaledBitmap(canvas, bitmap, new RectF(x, bottom - size, x + size, bottom), false);
                nextX = x + size;
            } else if (!TextUtils.isEmpty(tag.picUrl)) {
                drawTagFallback(canvas, tag.name, x, bottom, size, size, onImage);
                nextX = x + size;
            } else {
                paint.setTextSize(Math.max(11f, size * 0.55f));
                nextX = x + Math.max(size, paint.measureText(tag.name) + 8f);
                drawTagFallback(canvas, tag.name, x, bottom, nextX - x, size, onImage);
            }
            // Every drawn tag adds a 4-pixel gap after itself.
            x = nextX + 4f;
        }
        return x;
    }

    /**
     * Reserved width for tags, counted as one square plus 4 per valid index, under the same enable
     * rule as drawSalesTags.
     */
    private float salesTagsWidth(DecorationData.Component component, List<Integer> indexes, float goodsNameSize) {
        if (!"01".equals(DecorationData.string(component.content, "salesTagEnabled")) || indexes.isEmpty()) {
            return 0;
        }
        float size = Math.max(16f, Math.min(28f, goodsNameSize));
        float width = 0f;
        for (Integer index : indexes) {
            if (index == null || index < 0 || index >= component.salesTags.size()) {
                continue;
            }
            // Indexes out of range or null are skipped here just as drawSalesTags skips them.
            width += size + 4f;
        }
        return width;
    }

    /**
     * Rounded box in blue, or light grey for tags on an image, with the name centred in white
     * bold. The bold typeface and centre alignment stay on the shared paint.
     */
    private void drawTagFallback(Canvas canvas, String name, float x, float bottom,
                                 float width, float height, boolean onImage) {
        paint.setColor(onImage ? Color.LTGRAY : Color.rgb(51, 112, 235));
        RectF tagRect = new RectF(x, bottom - height, x + width, bottom);
        canvas.drawRoundRect(tagRect, height * 0.2f, height * 0.2f, paint);
        if (!TextUtils.isEmpty(name)) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(Math.max(10f, height * 0.5f));
            canvas.drawText(ellipsize(name, width - 4f), x + width / 2f, bottom - height * 0.27f, paint);
        }
    }

    /**
     * Draws one sold-out mark, a picture if loaded or else short red text, within left..right at
     * the given baseline. Returns the width used, or 0 when there is no room.
     */
    private float drawSoldOut(Canvas canvas, JsonObject content, float left, float right,
                              float baseline, float fontSize) {
        String position = DecorationData.string(content, "soldOutPosition");
        String picUrl = DecorationData.string(content, "soldOutPicUrl");
        float xOffset = 0f;
        float availableWidth = right - left;
        // The mark is at least 24 and 1.35 times the font size, but no wider than the space. Size
        // 26 gives 35.1, cut to 20 if only 20 is free.
        float markSize = Math.min(soldOutSize(fontSize), Math.max(0f, availableWidth));
        if (markSize <= 0f) {
            return 0f;
        }
        // Left marks sit at the start of the space, cover marks are centred, and anything else is
        // right-aligned.
        if ("left".equalsIgnoreCase(position)) {
            xOffset = 0f;
        } else if ("cover".equalsIgnoreCase(position)) {
            xOffset = (availableWidth - markSize) / 2f;
        } else {
            xOffset = availableWidth - markSize;
        }
        Bitmap bitmap = loadBoardImage(picUrl, markSize, markSize, false);
        if (bitmap != null) {
            drawScaledBitmap(canvas, bitmap, new RectF(left + xOffset, baseline - markSize,
                    left + xOffset + markSize, baseline), false);
            return markSize;
        }
        // Text fallback while the mark picture is absent, loading or failed; it leaves bold,
        // centred, red settings on the paint.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(10f, fontSize * 0.45f));
        paint.setColor(Color.rgb(180, 35, 35));
        // The soldOutText from content is used when set, otherwise a translated string resource.
        String fallbackSoldOutText = DecorationData.string(content, "soldOutText");
        if (TextUtils.isEmpty(fallbackSoldOutText)) {
            fallbackSoldOutText = I18nUtils.getString(com.talvatia.translateLib.R.string.yi_shou_qing);
        }
        canvas.drawText(ellipsize(fallbackSoldOutText, markSize),
                left + xOffset + markSize / 2f, baseline - markSize * 0.28f, paint);
        return markSize;
    }

    /**
     * No mark for hide or none. Otherwise a mark is drawn when any soldOutStyle or a soldOutPicUrl
     * is set.
     */
    private boolean shouldDrawSoldOut(JsonObject content) {
        String style = DecorationData.string(content, "soldOutStyle");
        if ("hide".equalsIgnoreCase(style) || "none".equalsIgnoreCase(style)) {
            return false;
        }
        return !TextUtils.isEmpty(style)
                || !TextUtils.isEmpty(DecorationData.string(content, "soldOutPicUrl"));
    }

    /**
     * Hide removes sold-out goods from the list after loading, and also skips sold-out prices,
     * variants and attributes.
     */
    private boolean shouldHideSoldOut(JsonObject content) {
        return "hide".equalsIgnoreCase(DecorationData.string(content, "soldOutStyle"));
    }

    private boolean isSoldOutAtLeft(JsonObject content) {
        return "left".equalsIgnoreCase(DecorationData.string(content, "soldOutPosition"));
    }

    private boolean isSoldOutCover(JsonObject content) {
        return "cover".equalsIgnoreCase(DecorationData.string(content, "soldOutPosition"));
    }

    /**
     * Font size 26 gives 35.1, and 12 gives the floor of 24.
     */
    private float soldOutSize(float fontSize) {
        return Math.max(24f, fontSize * 1.35f);
    }

    /**
     * Joins the attribute names of the item's ids with '/', in id order. Ids without a name, and
     * sold-out ones when hiding, are skipped; missing data gives "".
     */
    private String buildAttributeLine(DecorationData.RecommendGoods item,
                                      @Nullable EmenuGoodsData.Goods product,
                                      boolean hideSoldOutPractice) {
        if (item.attributeIds.isEmpty() || product == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Long id : item.attributeIds) {
            String name = product.attributeNames.get(id);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            // Boolean.TRUE.equals handles ids missing from the sold-out map, which count as
            // available.
            if (hideSoldOutPractice && Boolean.TRUE.equals(product.attributeSoldOut.get(id))) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * Draws a QR code for the first URL found in content, fitted without cropping and faded by the
     * style opacity. The border is drawn again over it.
     */
    private void drawQr(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
        String url = DecorationData.string(component.content, "tableQrUrl", "qrUrl", "url", "content");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The cache key is the URL alone, so a bitmap made at one size is reused at any other
        // size.
        Bitmap bitmap = qrBitmapCache.get(url);
        if (bitmap == null) {
            // Generated at the larger side in design units, at least 120 pixels. A failed
            // generation is not cached and is tried again on the next draw.
            bitmap = QrCodeUtil.bitmap(url, Math.max(120, Math.round(Math.max(width, height))));
            if (bitmap != null) {
                qrBitmapCache.put(url, bitmap);
            }
        }
        if (bitmap != null) {
            paint.setAlpha(mediaAlpha(component.style));
            drawScaledBitmap(canvas, bitmap, width, height, false);
            paint.setAlpha(255);
            drawBorderOnly(canvas, component.style, width, height);
        }
    }

    /**
     * Draws the picture or the current carousel frame inside the rounded clip with the style
     * opacity, or a placeholder until the bitmap arrives. The border is then drawn on top.
     */
    private void drawImage(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
        String url = pictureUrl(component);
        // Cropping is the default; only picShowType "normal" fits the whole image inside the box.
        boolean centerCrop = !"normal".equalsIgnoreCase(
                DecorationData.string(component.content, "picShowType"));
        Bitmap bitmap = loadBoardImage(url, width, height, centerCrop);
        int save = clipToRadius(canvas, component.style, width, height);
        paint.setAlpha(mediaAlpha(component.style));
        if (bitmap != null) {
            drawScaledBitmap(canvas, bitmap, width, height, centerCrop);
        } else {
            drawImagePlaceholder(canvas, width, height);
        }
        paint.setAlpha(255);
        canvas.restoreToCount(save);
        drawBorderOnly(canvas, component.style, width, height);
    }

    /**
     * Canvas part of a video component: a black box, an optional poster and a play triangle. A
     * VideoView added by addVideoViews is laid over the inner area inside the border.
     */
    private void drawVideo(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.BLACK);
        float border = DecorationData.number(component.wholeStyle(), "border-width",
                DecorationData.number(component.style, "border-width", 0f));
        paint.setColor(Color.BLACK);
        // Fills inside the border width, read from the whole style or else the top-level style,
        // matching the inset layoutVideoViews gives the VideoView.
        canvas.drawRect(border, border, width - border, height - border, paint);
        Bitmap poster = loadBoardImage(DecorationData.string(component.content,
                "posterUrl", "imageUrl", "picUrl"), width, height, true);
        if (poster != null) {
            drawScaledBitmap(canvas, poster, width, height, true);
        }
        paint.setColor(0xCCFFFFFF);
        path.reset();
        // The triangle is 13% of the shorter side, centred, in translucent white.
        float size = Math.min(width, height) * 0.13f;
        path.moveTo(width / 2f - size * 0.35f, height / 2f - size);
        path.lineTo(width / 2f - size * 0.35f, height / 2f + size);
        path.lineTo(width / 2f + size, height / 2f);
        path.close();
        canvas.drawPath(path, paint);
        drawBorderOnly(canvas, component.style, width, height);
    }

    /**
     * Carousels show the picture for the elapsed interval, and other types show their first
     * picture. With no picture list the URL comes from content keys.
     */
    private String pictureUrl(DecorationData.Component component) {
        if (!component.pictures.isEmpty()) {
            int index = 0;
            if (TYPE_CAROUSEL.equals(component.componentType)) {
                long elapsed = SystemClock.uptimeMillis() - carouselStartedAt;
                // 12 s elapsed with 3 pictures gives 12000 / 5000 = 2, and 2 mod 3 = 2, the third
                // picture.
                index = (int) ((elapsed / CAROUSEL_SWITCH_INTERVAL_MS) % component.pictures.size());
            }
            // Only a carousel with more than one picture schedules redraws, and the pending one is
            // removed first so repeated draws leave one pending callback, not many.
            if (TYPE_CAROUSEL.equals(component.componentType) && component.pictures.size() > 1) {
                removeCallbacks(carouselRefresh);
                postDelayed(carouselRefresh, CAROUSEL_SWITCH_INTERVAL_MS);
            }
            return component.pictures.get(index).picUrl;
        }
        return DecorationData.string(component.content, "imageUrl", "picUrl", "url", "src", "posterUrl");
    }

    /**
     * Builds one VideoView per video component with a first picture URL. The component is stored
     * in the tag so layoutVideoViews and startVideos can find it. Views start at 1×1 until they
     * are laid out.
     */
    private void addVideoViews() {
        for (DecorationData.Component component : decoration.components) {
            // Video components take their URL from the first picture entry, not from content keys.
            if (!TYPE_VIDEO.equals(component.componentType) || component.pictures.isEmpty()) {
                continue;
            }
            String url = component.pictures.get(0).picUrl;
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            VideoView videoView = new VideoView(getContext());
            // The tag is how layout finds the component's position and size.
            videoView.setTag(component);
            videoView.setAlpha(mediaAlpha(component.style) / 255f);
            videoView.setVideoURI(Uri.parse(url));
            boolean mute = DecorationData.bool(component.content, "muted", true);
            boolean loop = DecorationData.bool(component.content, "loop", true);
            // Muting and looping are applied once the player is ready. Playback starts then only
            // if videos are active, otherwise it waits for startVideos.
            videoView.setOnPreparedListener(player -> {
                player.setLooping(loop);
                if (mute) {
                    player.setVolume(0f, 0f);
                }
                if (videosActive) {
                    videoView.start();
                }
            });
            // Returning true marks the error as handled, so VideoView does not fall back to its
            // default error handling; the failure is only logged.
            videoView.setOnErrorListener((player, what, extra) -> {
                XLog.e("装修视频播放失败 url=" + url + ", what=" + what + ", extra=" + extra);
                return true;
            });
            // The real size is set by layoutVideoViews once the view size is known.
            addView(videoView, new LayoutParams(1, 1));
        }
    }

    /**
     * Places each tagged VideoView with the same scale and offsets as onDraw, inset by the scaled
     * border. At scale 0.5, a 400×300 component at (100, 50) with border 4 gives 2 px borders, a
     * 196×146 view and x = left + 52.
     */
    private void layoutVideoViews() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) BASE_WIDTH, getHeight() / (float) BASE_HEIGHT);
        float left = (getWidth() - BASE_WIDTH * scale) / 2f;
        float top = (getHeight() - BASE_HEIGHT * scale) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (!(child instanceof VideoView) || !(tag instanceof DecorationData.Component)) {
                continue;
            }
            DecorationData.Component component = (DecorationData.Component) tag;
            // The border is scaled to screen pixels before it is subtracted twice from each side.
            float border = Math.max(0f, DecorationData.number(component.wholeStyle(), "border-width",
                    DecorationData.number(component.style, "border-width", 0f)) * scale);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Sizes are rounded and kept at least 1, so a view with a huge border still exists.
            params.width = Math.max(1, Math.round(component.width() * scale - border * 2f));
            params.height = Math.max(1, Math.round(component.height() * scale - border * 2f));
            child.setLayoutParams(params);
            child.setX(left + component.x() * scale + border);
            child.setY(top + component.y() * scale + border);
        }
    }

    /**
     * Marks playback wanted, resumes text scrolling and starts every tagged VideoView child. A
     * video not yet prepared starts from its prepared listener instead.
     */
    public void startVideos() {
        videosActive = true;
        resumeTextScroll();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            // Only VideoViews tagged with a component are started, while pauseVideos pauses every
            // VideoView child.
            if (child instanceof VideoView && tag instanceof DecorationData.Component) {
                ((VideoView) child).start();
            }
        }
    }

    /**
     * Clears the active flag so prepared videos won't start, freezes scrolling text, and pauses
     * each VideoView child.
     */
    public void pauseVideos() {
        videosActive = false;
        pauseTextScroll();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof VideoView) {
                ((VideoView) child).pause();
            }
        }
    }

    /**
     * Recomputes whether any scrolling text exists and restarts the scroll clock at zero. It
     * starts paused if playback is inactive or the view is detached or hidden.
     */
    private void resetTextScroll() {
        hasAutoScrollingText = false;
        for (DecorationData.Component component : decoration.components) {
            if (TYPE_TEXT.equals(component.componentType)
                    && DecorationData.bool(component.content, "autoScroll", false)
                    && !TextUtils.isEmpty(DecorationData.string(component.content,
                    "text", "content", "value"))) {
                hasAutoScrollingText = true;
                break;
            }
        }
        textScrollStartedAt = SystemClock.uptimeMillis();
        textScrollPausedAt = textScrollStartedAt;
        // When paused here, pausedAt equals startedAt, so the frozen elapsed time is 0 until
        // resumed.
        textScrollPaused = !videosActive || !isAttachedToWindow() || getWindowVisibility() != VISIBLE;
    }

    /**
     * Freezes the clock at the first pause; later calls keep that time and only cancel the pending
     * refresh.
     */
    private void pauseTextScroll() {
        if (!textScrollPaused) {
            textScrollPausedAt = SystemClock.uptimeMillis();
            textScrollPaused = true;
        }
        removeCallbacks(textScrollRefresh);
    }

    /**
     * Shifts the start time by the paused span. Started 1000, paused 5000 and resumed 8000 give a
     * start of 4000, so 4 s have still elapsed, as at the pause.
     */
    private void resumeTextScroll() {
        if (textScrollPaused) {
            long resumedAt = SystemClock.uptimeMillis();
            // The clamp at 0 keeps the start time from moving backwards.
            textScrollStartedAt += Math.max(0L, resumedAt - textScrollPausedAt);
            textScrollPaused = false;
        }
        updateTextScrollRefresh();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The refresh stops itself while hidden; shown again, it starts again.
        updateTextScrollRefresh();
    }

    /**
     * The frame loop runs only while there is scrolling text, the clock runs, playback is active,
     * and the view and its window are attached and visible.
     */
    private boolean shouldRefreshScrollingText() {
        return hasAutoScrollingText && !textScrollPaused && videosActive
                && isAttachedToWindow() && getVisibility() == VISIBLE
                && getWindowVisibility() == VISIBLE;
    }

    /**
     * Removing first keeps at most one pending callback, so repeated calls don't speed the loop
     * up.
     */
    private void updateTextScrollRefresh() {
        removeCallbacks(textScrollRefresh);
        if (shouldRefreshScrollingText()) {
            postOnAnimation(textScrollRefresh);
        }
    }

    private void removeVideoViews() {
        // Walks backwards because removeViewAt shifts later children down.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof VideoView) {
                ((VideoView) child).stopPlayback();
                removeViewAt(i);
            }
        }
    }

    /**
     * Grey placeholder with a mountain shape and a circle, in proportion to the box.
     */
    private void drawImagePlaceholder(Canvas canvas, float width, float height) {
        paint.setColor(Color.rgb(245, 247, 250));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(Color.rgb(190, 198, 210));
        path.reset();
        path.moveTo(width * 0.12f, height * 0.8f);
        path.lineTo(width * 0.4f, height * 0.4f);
        path.lineTo(width * 0.58f, height * 0.63f);
        path.lineTo(width * 0.72f, height * 0.46f);
        path.lineTo(width * 0.91f, height * 0.8f);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(width * 0.75f, height * 0.25f, Math.min(width, height) * 0.08f, paint);
    }

    /**
     * Targets the whole component box through a new RectF, which the other overload may change.
     */
    private void drawScaledBitmap(Canvas canvas, Bitmap bitmap, float width, float height,
                                      boolean crop) {
        drawScaledBitmap(canvas, bitmap, new RectF(0, 0, width, height), crop);
    }

    /**
     * Fit mode shrinks targetRect in place to the centred scaled bitmap; each caller passes a
     * fresh or local rectangle. Crop mode keeps targetRect and takes the centred part of the
     * bitmap with the same aspect ratio.
     */
    private void drawScaledBitmap(Canvas canvas, Bitmap bitmap, RectF targetRect,
                                      boolean crop) {
        bitmapSource.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float width = targetRect.width();
        float height = targetRect.height();
        if (!crop) {
            // A 200×100 bitmap fitted into 100×100 gives scale 0.5, so it is drawn as 100×50 at y
            // 25..75.
            float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
            float previewWidth = bitmap.getWidth() * scale;
            float previewHeight = bitmap.getHeight() * scale;
            float centerX = targetRect.centerX();
            float centerY = targetRect.centerY();
            targetRect.set(centerX - previewWidth / 2f, centerY - previewHeight / 2f,
                    centerX + previewWidth / 2f, centerY + previewHeight / 2f);
        } else {
            float imageRatio = bitmap.getWidth() / (float) bitmap.getHeight();
            float targetRatio = width / height;
            // The same bitmap cropped into 100×100 has ratio 2 > 1, so the source is 100 wide
            // starting at x 50.
            if (imageRatio > targetRatio) {
                int sourceWidth = Math.round(bitmap.getHeight() * targetRatio);
                int left = (bitmap.getWidth() - sourceWidth) / 2;
                bitmapSource.set(left, 0, left + sourceWidth, bitmap.getHeight());
            } else {
                int sourceHeight = Math.round(bitmap.getWidth() / targetRatio);
                int top = (bitmap.getHeight() - sourceHeight) / 2;
                bitmapSource.set(0, top, bitmap.getWidth(), top + sourceHeight);
            }
        }
        // Uses the shared paint, so the caller's alpha controls the fade.
        canvas.drawBitmap(bitmap, bitmapSource, targetRect, paint);
    }

    /**
     * Turns design units into screen pixels so Glide decodes at the drawn size. Before layout the
     * scale is 1.
     */
    private Bitmap loadBoardImage(@Nullable String url, float width, float height, boolean centerCrop) {
        float scale = getWidth() > 0 && getHeight() > 0
                ? Math.min(getWidth() / (float) BASE_WIDTH, getHeight() / (float) BASE_HEIGHT) : 1f;
        return loadImage(url, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), centerCrop);
    }

    /**
     * Returns the bitmap if it has arrived, and null otherwise. The first miss starts a Glide
     * request and later misses wait for it. A failed key stays in imageTargets and is not
     * requested again until clearImageRequests.
     */
    private Bitmap loadImage(@Nullable String url, int width, int height, boolean centerCrop) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int targetWidth = Math.max(1, width);
        int targetHeight = Math.max(1, height);
        // The key includes size and mode, so the same URL at another size or fit is a separate
        // request, for example "url|78x78|crop".
        String key = url + '|' + targetWidth + 'x' + targetHeight + (centerCrop ? "|crop" : "|fit");
        Bitmap cached = loadedImages.get(key);
        if (cached != null) {
            return cached;
        }
        // A request for this key is already pending, or has failed, so nothing new is started.
        if (imageTargets.containsKey(key)) {
            return null;
        }
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(targetWidth, targetHeight) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource,
                                        @Nullable Transition<? super Bitmap> transition) {
                // A target that is no longer registered under its key belongs to a cleared
                // generation, so its result is dropped.
                if (imageTargets.get(key) != this) {
                    return;
                }
                loadedImages.put(key, resource);
                postInvalidateOnAnimation();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (imageTargets.get(key) != this) {
                    return;
                }
                XLog.e("装修图片加载失败 url=" + url);
                postInvalidateOnAnimation();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Dropping both entries lets the next draw request the image again.
                if (imageTargets.get(key) != this) {
                    return;
                }
                imageTargets.remove(key);
                loadedImages.remove(key);
            }
        };
        // Registered before into() so a result delivered during that call is accepted by the check
        // in the callbacks.
        imageTargets.put(key, target);
        if (centerCrop) {
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(target);
        } else {
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .fitCenter()
                    .into(target);
        }
        // Null until the callback stores the bitmap and posts a redraw.
        return null;
    }

    /**
     * Cancels every image request and forgets all bitmaps, so the next draw requests images again
     * for the current decoration and goods.
     */
    private void clearImageRequests() {
        // The maps are cleared before clear(target), so any onLoadCleared callback finds no
        // matching entry and returns early.
        List<CustomTarget<Bitmap>> targets = new ArrayList<>(imageTargets.values());
        imageTargets.clear();
        loadedImages.clear();
        for (CustomTarget<Bitmap> target : targets) {
            // Clears through the application context.
            Glide.with(getContext().getApplicationContext()).clear(target);
        }
    }

    /**
     * Stops scrolling and video, removes pending callbacks and image requests before the framework
     * detaches the view; onAttachedToWindow rebuilds the videos.
     */
    @Override
    protected void onDetachedFromWindow() {
        pauseTextScroll();
        removeVideoViews();
        removeCallbacks(carouselRefresh);
        removeCallbacks(textScrollRefresh);
        clearImageRequests();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // Runs after the framework attach so isAttachedToWindow is true when resumeTextScroll
        // checks it.
        super.onAttachedToWindow();
        // Videos removed at detach are made again for the same decoration.
        boolean hasVideos = false;
        // True if any VideoView child is present, in which case the views are not built again.
        for (int i = 0; i < getChildCount(); i++) hasVideos |= getChildAt(i) instanceof VideoView;
        if (!hasVideos) {
            addVideoViews();
            layoutVideoViews();
        }
        // Scrolling resumes only if playback was not paused through pauseVideos.
        if (videosActive) {
            resumeTextScroll();
        }
        invalidate();
    }

    /**
     * Hiding the window freezes scrolling text, and showing it resumes scrolling only while
     * playback is active.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && videosActive) {
            resumeTextScroll();
        } else {
            pauseTextScroll();
        }
    }

    /**
     * First listed price of the product, or the fallback when the product is null or has no
     * prices.
     */
    private long firstPrice(@Nullable EmenuGoodsData.Goods product, long fallback) {
        return product != null && !product.prices.isEmpty() ? product.prices.get(0).amount : fallback;
    }

    /**
     * Amounts are in hundredths of the currency unit. Style "02" adds the configured sign before
     * or after the amount by position "0" or "1"; otherwise only the number shows, so 1250 with
     * "$" and "0" gives "$12.50".
     */
    private String formatAmount(long fen, String style) {
        String amount = simpleAmount(fen);
        if ("02".equals(style) && !TextUtils.isEmpty(currencySign)) {
            if ("0".equals(currencyPosition)) {
                return currencySign + amount;
            }
            if ("1".equals(currencyPosition)) {
                return amount + currencySign;
            }
        }
        return amount;
    }

    /**
     * Whole amounts drop decimals, so 1200 gives "12" and 1250 gives "12.50".
     */
    private String simpleAmount(long fen) {
        if (fen % 100L == 0L) {
            return String.valueOf(fen / 100L);
        }
        // The fixed locale keeps '.' as the decimal separator whatever the device locale.
        return String.format(Locale.CHINA, "%.2f", fen / 100d);
    }

    /**
     * Returns the text after the first full-width colon, or the whole value when there is none.
     */
    @SuppressWarnings("unused")
    private String compactAttribute(String value) {
        int index = value.indexOf('：');
        return index >= 0 ? value.substring(index + 1) : value;
    }

    /**
     * Cuts text to the width with the paint as currently set, adding "…". Empty text or no width
     * gives "", and text that fits is returned unchanged.
     */
    private String ellipsize(@Nullable String text, float width) {
        if (TextUtils.isEmpty(text) || width <= 0) {
            return "";
        }
        if (paint.measureText(text) <= width) {
            return text;
        }
        // The ellipsis width is taken off first so the cut text plus "…" still fits. If nothing
        // fits, "" is returned without the ellipsis.
        int count = paint.breakText(text, true, Math.max(0f, width - paint.measureText("…")), null);
        return count > 0 ? text.substring(0, count) + "…" : "";
    }

    /**
     * The outer style wins whenever it has the key with a non-null value, even if that value is
     * not a number; only then is the inner style read.
     */
    private float styleNumber(@Nullable JsonObject outer, @Nullable JsonObject inner,
                              String name, float fallback) {
        if (outer != null && outer.has(name) && !outer.get(name).isJsonNull()) {
            return DecorationData.number(outer, name, fallback);
        }
        return DecorationData.number(inner, name, fallback);
    }

    private String styleString(@Nullable JsonObject outer, @Nullable JsonObject inner,
                               String name) {
        if (outer != null && outer.has(name) && !outer.get(name).isJsonNull()) {
            return DecorationData.string(outer, name);
        }
        return DecorationData.string(inner, name);
    }

    /**
     * Numeric font-weight, or 0 for empty or non-numeric values such as "bold".
     */
    private int numberWeight(JsonObject style) {
        String value = DecorationData.string(style, "font-weight");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Accepts "transparent", rgba(r,g,b,a) with a from 0 to 1, rgb(r,g,b), and what
     * Color.parseColor takes. Empty or unparsable input gives the fallback, so "rgba(255,0,0,0.5)"
     * gives red with alpha 128.
     */
    private int parseColor(@Nullable String value, int fallback) {
        if (TextUtils.isEmpty(value) || "transparent".equalsIgnoreCase(value)) {
            return "transparent".equalsIgnoreCase(value) ? Color.TRANSPARENT : fallback;
        }
        try {
            if (value.startsWith("rgba(")) {
                // Strips the "rgba(" prefix and the last character, expecting it to be the closing
                // parenthesis.
                String[] values = value.substring(5, value.length() - 1).split(",");
                if (values.length == 4) {
                    return Color.argb(Math.round(Float.parseFloat(values[3].trim()) * 255f),
                            Integer.parseInt(values[0].trim()),
                            Integer.parseInt(values[1].trim()),
                            Integer.parseInt(values[2].trim()));
                }
            }
            if (value.startsWith("rgb(")) {
                String[] values = value.substring(4, value.length() - 1).split(",");
                if (values.length == 3) {
                    return Color.rgb(Integer.parseInt(values[0].trim()),
                            Integer.parseInt(values[1].trim()),
                            Integer.parseInt(values[2].trim()));
                }
            }
            // Handles hex forms such as #RRGGBB and #AARRGGBB and named colours; anything else
            // throws and falls to the fallback.
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Multiplies the colour's own alpha by the opacity. An alpha of 200 with opacity 50, taken as
     * 50%, gives 100.
     */
    private int applyOpacity(int color, float opacity) {
        // Values above 1 count as percentages, and the result is then clamped to 0..1.
        float alpha = opacity > 1f ? opacity / 100f : opacity;
        int value = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return Color.argb(value, Color.red(color), Color.green(color), Color.blue(color));
    }
}
