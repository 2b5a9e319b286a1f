/*
 * Renders a styled text block over an optional background image and, when auto-scroll is on, moves
 * the text across the view again and again with a pause between passes. bind maps the content and
 * style JSON onto the TextView's font, colour, alignment, decoration and spacing, sizes the text
 * child for the scroll axis and zeroes the cached size. start and pause set the active flag;
 * start, onLayout and onAttachedToWindow all go through startScrollIfReady, which builds one
 * infinite ValueAnimator only when every condition for scrolling holds. stopScroll cancels that
 * animator and clears translation, so each rebuild begins at the start position.
 */
package com.talvatia.pay.saas.jhp.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

final class JhpTextComponentView extends FrameLayout {
    /**
     * Idle time added after each scroll pass; the pass plus this gap make one animator cycle.
     */
    private static final long SCROLL_REPEAT_GAP_MS = 3_000L;
    /**
     * Turns travel distance into pass duration, e.g. 300 px of travel gives 5000 ms.
     */
    private static final float SCROLL_SPEED_PX_PER_SECOND = 60f;
    /**
     * Pixels of left and right padding on the text, counted into the measured width for horizontal
     * scrolling.
     */
    private static final int TEXT_HORIZONTAL_PADDING = 8;

    private final TextView textView;
    private final ImageView backgroundImage;
    private final RequestManager glide;
    private ValueAnimator scrollAnimator;
    private boolean autoScroll;
    private boolean active;
    /**
     * Text child size seen at the last layout; bind zeroes both so the next onLayout rebuilds the
     * animation.
     */
    private int scrollWidth;
    private int scrollHeight;
    /**
     * After bind this holds one of the four names accepted by isSupportedDirection; "rightToLeft"
     * is handled by the default branch of startScrollIfReady.
     */
    private String scrollDirection = "leftToRight";

    JhpTextComponentView(@NonNull Context context) {
        super(context);
        glide = Glide.with(context);
        setClipChildren(true);

        backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setVisibility(GONE);
        // Added before the text so it draws underneath it.
        addView(backgroundImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textView = new TextView(context);
        textView.setIncludeFontPadding(false);
        textView.setPadding(TEXT_HORIZONTAL_PADDING, 0, TEXT_HORIZONTAL_PADDING, 0);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void bind(@NonNull DecorationData.Component component) {
        // Stops the old animation first so it cannot keep moving text laid out for the previous
        // settings.
        stopScroll();
        JsonObject content = component.content;
        JsonObject style = component.style;
        textView.setText(DecorationData.string(content, "text", "content", "value"));

        // Size is in pixels and clamped to at least 1, which also keeps the letter-spacing
        // division below from dividing by zero; a missing size gives 18.
        float fontSize = Math.max(1f, DecorationData.number(style, "font-size", 18f));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setTextColor(JhpDecorationStyle.color(DecorationData.string(style, "color"), Color.BLACK));

        String textAlign = DecorationData.string(style, "text-align");
        // Only "center" and "right" change alignment, case-insensitively; any other value,
        // including none, aligns to the start.
        int gravity = "center".equalsIgnoreCase(textAlign) ? Gravity.CENTER_HORIZONTAL
                : "right".equalsIgnoreCase(textAlign) ? Gravity.END : Gravity.START;
        String weight = DecorationData.string(style, "font-weight");
        // Bold for the word "bold" or a numeric weight of 600 or more; "normal" or "500" stay
        // regular, since numericWeight gives 0 for text.
        boolean bold = "bold".equalsIgnoreCase(weight) || numericWeight(weight) >= 600;
        boolean italic = "italic".equalsIgnoreCase(DecorationData.string(style, "font-style"));
        textView.setTypeface(Typeface.DEFAULT, bold && italic ? Typeface.BOLD_ITALIC
                : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL);

        String decoration = DecorationData.string(style, "text-decoration");
        int paintFlags = textView.getPaintFlags();
        // Each flag is set or cleared explicitly so decoration from an earlier bind does not
        // linger.
        paintFlags = decoration.contains("underline") ? paintFlags | Paint.UNDERLINE_TEXT_FLAG : paintFlags & ~Paint.UNDERLINE_TEXT_FLAG;
        paintFlags = decoration.contains("line-through") ? paintFlags | Paint.STRIKE_THRU_TEXT_FLAG : paintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG;
        textView.setPaintFlags(paintFlags);

        float lineHeight = DecorationData.number(style, "line-height", 0f);
        // Line height in pixels becomes extra spacing: font 18 with line-height 24 adds 6 px; a
        // line-height at or below the font size adds nothing.
        textView.setLineSpacing(lineHeight > fontSize ? lineHeight - fontSize : 0f, 1f);
        float letterSpacing = DecorationData.number(style, "letter-spacing", 0f);
        // TextView letter spacing is in ems, so pixels are divided by font size: 3 px at 18 px is
        // about 0.167 em.
        textView.setLetterSpacing(letterSpacing / fontSize);

        String bgPicUrl = DecorationData.string(content, "bgPicUrl");
        // A background URL in content wins over one in style.
        if (TextUtils.isEmpty(bgPicUrl)) bgPicUrl = DecorationData.string(style, "bgPicUrl");
        // Clearing first cancels any pending load for an earlier URL so it cannot land in this
        // view later.
        glide.clear(backgroundImage);
        if (TextUtils.isEmpty(bgPicUrl)) backgroundImage.setVisibility(GONE);
        else {
            backgroundImage.setVisibility(VISIBLE);
            glide.load(bgPicUrl).dontAnimate().into(backgroundImage);
        }

        int border = JhpDecorationStyle.borderWidth(style, true);
        FrameLayout.LayoutParams backgroundParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        // Insets the background by the border width on every side, leaving the border strip
        // uncovered.
        backgroundParams.setMargins(border, border, border, border);
        backgroundImage.setLayoutParams(backgroundParams);

        autoScroll = DecorationData.bool(content, "autoScroll", false);
        scrollDirection = DecorationData.string(content, "scrollDirection");
        if (!isSupportedDirection(scrollDirection)) scrollDirection = "leftToRight";
        boolean horizontalScroll = "leftToRight".equals(scrollDirection) || "rightToLeft".equals(scrollDirection);
        // Horizontal scrolling needs one unwrapped line; vertical scrolling keeps wrapping.
        textView.setSingleLine(autoScroll && horizontalScroll);
        textView.setHorizontallyScrolling(autoScroll && horizontalScroll);
        // A vertically scrolling view wraps its content height, so its text is anchored to the
        // top.
        textView.setGravity((autoScroll && !horizontalScroll ? Gravity.TOP : Gravity.CENTER_VERTICAL) | gravity);
        FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
        if (autoScroll && horizontalScroll) {
            // Measured with the paint just configured, so the child is exactly as wide as the
            // line; e.g. 200 px of text plus 8 px padding each side gives 216.
            int measuredWidth = Math.round(textView.getPaint().measureText(textView.getText().toString()));
            textParams.width = Math.max(1, measuredWidth + textView.getPaddingLeft() + textView.getPaddingRight());
        } else {
            textParams.width = LayoutParams.MATCH_PARENT;
        }
        textParams.height = autoScroll && !horizontalScroll ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        textView.setLayoutParams(textParams);
        scrollWidth = 0;
        scrollHeight = 0;
        requestLayout();
    }

    void start() {
        active = true;
        startScrollIfReady();
    }

    void pause() {
        active = false;
        stopScroll();
    }

    void release() {
        pause();
        glide.clear(backgroundImage);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds only when the frame changed or the text child's size differs from the cached
        // one, so other layout passes do not restart a running scroll.
        if (changed || scrollWidth != textView.getWidth() || scrollHeight != textView.getHeight()) {
            scrollWidth = textView.getWidth();
            scrollHeight = textView.getHeight();
            // Stop comes first because startScrollIfReady does nothing while an animator exists.
            stopScroll();
            startScrollIfReady();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // active stays set, so onAttachedToWindow resumes scrolling when the view returns.
        stopScroll();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startScrollIfReady();
    }

    private void startScrollIfReady() {
        // Needs the active flag, auto-scroll, no running animator, non-empty text and a size for
        // both this view and the text child.
        if (!active || !autoScroll || scrollAnimator != null || TextUtils.isEmpty(textView.getText())
                || getWidth() <= 0 || getHeight() <= 0 || textView.getWidth() <= 0 || textView.getHeight() <= 0) return;
        float start;
        float end;
        boolean horizontalAnimation;
        switch (scrollDirection) {
            case "leftToRight":
                // Starts fully off the left edge and ends past the right, so travel is parent
                // width plus text width.
                start = -textView.getWidth();
                end = getWidth();
                horizontalAnimation = true;
                break;
            case "bottomToTop":
                start = getHeight();
                end = -textView.getHeight();
                horizontalAnimation = false;
                break;
            case "topToBottom":
                start = -textView.getHeight();
                end = getHeight();
                horizontalAnimation = false;
                break;
            default:
                start = getWidth();
                end = -textView.getWidth();
                horizontalAnimation = true;
                break;
        }
        // The scroll pass takes part of each cycle; the rest is a pause before repeating.
        long visibleDurationMs = Math.max(1_000L,
                Math.round(Math.abs(end - start) / SCROLL_SPEED_PX_PER_SECOND * 1_000f));
        // Example: parent 400 wide, text 200 wide gives 600 px travel, a 10000 ms pass, a 13000 ms
        // cycle and visibleFraction of about 0.77; very short travel still gets a 1000 ms pass.
        long durationMs = visibleDurationMs + SCROLL_REPEAT_GAP_MS;
        float visibleFraction = (float) visibleDurationMs / durationMs;
        scrollAnimator = ValueAnimator.ofFloat(0f, 1f);
        scrollAnimator.setDuration(durationMs);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scrollAnimator.addUpdateListener(animation -> {
            // Progress runs 0 to 1 over the first visibleFraction of the cycle, then stays clamped
            // at 1, holding the text at its end position through the gap; in the example above,
            // cycle fraction 0.5 gives progress 0.65.
            float progress = Math.min(1f, animation.getAnimatedFraction() / visibleFraction);
            float value = start + (end - start) * progress;
            if (horizontalAnimation) textView.setTranslationX(value);
            else textView.setTranslationY(value);
        });
        scrollAnimator.start();
    }

    private void stopScroll() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        // Text returns to its laid-out position whenever scrolling stops.
        textView.setTranslationX(0f);
        textView.setTranslationY(0f);
    }

    private static boolean isSupportedDirection(String direction) {
        return "leftToRight".equals(direction) || "rightToLeft".equals(direction)
                || "bottomToTop".equals(direction) || "topToBottom".equals(direction);
    }

    /**
     * Empty or non-numeric input gives 0, which never counts as bold.
     */
    private static int numericWeight(String raw) {
        if (TextUtils.isEmpty(raw)) return 0;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
