/*
 * Turns a JSON style object into view decoration. resolvedStyle merges a nested "whole" object
 * with the top-level keys. applyWhole reads background, border, radius and opacity from that
 * merged result and installs several things on the view: a rounded GradientDrawable background, an
 * optional BorderDrawable foreground, alpha, and a rounded outline clip. color turns CSS-like
 * strings into ARGB ints and falls back when parsing fails. BorderDrawable draws the border as a
 * ring between an outer and an inset rounded rectangle.
 */
package com.talvatia.pay.saas.jhp.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

final class JhpDecorationStyle {

    private JhpDecorationStyle() {
    }

    static void applyWhole(View view, JsonObject style) {
        applyWhole(view, style, false);
    }

    static void applyWhole(View view, JsonObject style, boolean includeChildBorders) {
        JsonObject resolved = resolvedStyle(style, includeChildBorders);
        int background = color(DecorationData.string(resolved, "background-color"), Color.TRANSPARENT);
        int borderColor = color(DecorationData.string(resolved, "border-color"), Color.BLACK);
        // borderWidth resolves the style again, so it gets the raw style; handing it the resolved
        // copy would look up "whole" inside the already merged object.
        int borderWidth = borderWidth(style, includeChildBorders);
        float radius = Math.max(0, DecorationData.number(resolved, "border-radius", 0f));
        String borderStyle = DecorationData.string(resolved, "border-style");

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(background);
        backgroundDrawable.setCornerRadius(radius);
        view.setBackground(backgroundDrawable);
        // A null foreground removes any border set by an earlier call, as happens when
        // border-style is "none" or the width rounds to 0.
        view.setForeground(borderWidth > 0 ? new BorderDrawable(borderWidth, borderColor, radius, borderStyle) : null);
        view.setAlpha(opacity(resolved));
        // The provider reads the view's size each time the outline is queried, so the rounded
        // shape follows later layout changes.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                outline.setAlpha(1f);
            }
        });
        // Clipping is only switched on for a positive radius; invalidateOutline makes the new
        // provider take effect at once.
        view.setClipToOutline(radius > 0f);
        view.invalidateOutline();
    }

    /**
     * Uses the nested "whole" object when present and fills in the top-level style keys it lacks;
     * top-level border keys override the nested ones when {@code includeChildBorders} is set.
     */
    static JsonObject resolvedStyle(JsonObject style, boolean includeChildBorders) {
        JsonObject nested = DecorationData.object(style, "whole");
        // Copying keeps the caller's object unchanged by the add calls below. For example, take
        // {"whole":{"border-width":1},"border-width":3,"opacity":50}: by default the result keeps
        // border-width 1 and gains opacity 50, while with includeChildBorders the border-width
        // becomes 3.
        JsonObject resolved = nested.size() > 0 ? nested.deepCopy() : style.deepCopy();
        String[] inheritedKeys = {"background-color", "border-width", "border-style", "border-color",
                "border-radius", "opacity"};
        for (String key : inheritedKeys) {
            boolean borderKey = key.startsWith("border-");
            // Keys absent at the top level are skipped. A key the result already has is kept
            // unless it is a border key and overriding was asked for. When there is no nested
            // object, the result is a copy of style itself, so nothing changes.
            if (!style.has(key) || (resolved.has(key) && !(includeChildBorders && borderKey))) {
                continue;
            }
            resolved.add(key, style.get(key));
        }
        return resolved;
    }

    static int borderWidth(JsonObject style, boolean includeChildBorders) {
        JsonObject resolved = resolvedStyle(style, includeChildBorders);
        // "none" wins over any width, in any letter case.
        if ("none".equalsIgnoreCase(DecorationData.string(resolved, "border-style"))) {
            return 0;
        }
        // Width is rounded to whole pixels and negatives become 0, e.g. 1.5 gives 2.
        return Math.max(0, Math.round(DecorationData.number(resolved, "border-width", 0f)));
    }

    static float opacity(JsonObject style) {
        float value = DecorationData.number(style, "opacity", 1f);
        // Values above 1 are treated as percentages.
        if (value > 1f) {
            // For example, 50 gives 0.5, while exactly 1 stays fully opaque.
            value = value / 100f;
        }
        // Negative values clamp to fully transparent.
        return Math.max(0f, Math.min(1f, value));
    }

    static int color(String value, int fallback) {
        if (TextUtils.isEmpty(value) || "transparent".equalsIgnoreCase(value)) {
            // An empty value yields the caller's fallback, but the word "transparent" always
            // yields a fully transparent color.
            return TextUtils.isEmpty(value) ? fallback : Color.TRANSPARENT;
        }
        try {
            if (value.startsWith("rgba(") && value.endsWith(")")) {
                String[] parts = value.substring(5, value.length() - 1).split(",");
                if (parts.length == 4) {
                    int red = Math.round(Float.parseFloat(parts[0].trim()));
                    int green = Math.round(Float.parseFloat(parts[1].trim()));
                    int blue = Math.round(Float.parseFloat(parts[2].trim()));
                    float alphaFloat = Float.parseFloat(parts[3].trim());
                    // An alpha of at most 1 is a fraction scaled to 0–255, and larger values are
                    // taken as 0–255 already: 0.5 gives 128, and 200 stays 200.
                    int alpha = alphaFloat <= 1f ? Math.round(alphaFloat * 255f) : Math.round(alphaFloat);
                    return Color.argb(clamp(alpha), clamp(red), clamp(green), clamp(blue));
                }
            }
            if (value.startsWith("rgb(") && value.endsWith(")")) {
                String[] parts = value.substring(4, value.length() - 1).split(",");
                if (parts.length == 3) {
                    return Color.rgb(
                            clamp(Math.round(Float.parseFloat(parts[0].trim()))),
                            clamp(Math.round(Float.parseFloat(parts[1].trim()))),
                            clamp(Math.round(Float.parseFloat(parts[2].trim()))));
                }
            }
            // Strings such as "#RRGGBB" or color names go to Color.parseColor. A wrong part count
            // in rgb()/rgba() also falls through to here, where the parse usually throws and the
            // catch returns the fallback.
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    static int margin(JsonObject style, String side) {
        // The key is built from the side, so side "left" reads "margin-left"; negative margins
        // become 0.
        return Math.max(0, Math.round(DecorationData.number(style, "margin-" + side, 0f)));
    }

    private static final class BorderDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float width;
        private final float radius;
        private final int strokeColor;
        /**
         * Dotted and dashed borders are stroked with a dash pattern; every other style is drawn as
         * a filled ring.
         */
        private final boolean patterned;
        private final RectF rect = new RectF();
        private final RectF innerRect = new RectF();
        private final Path borderPath = new Path();

        BorderDrawable(float width, int strokeColor, float radius, String borderStyle) {
            this.width = width;
            this.radius = radius;
            this.strokeColor = strokeColor;
            this.patterned = "dotted".equalsIgnoreCase(borderStyle) || "dashed".equalsIgnoreCase(borderStyle);
            this.fillPaint.setColor(strokeColor);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(strokeColor);
            this.paint.setStrokeWidth(width);
            if ("dotted".equalsIgnoreCase(borderStyle)) {
                this.paint.setStrokeCap(Paint.Cap.ROUND);
                // A near-zero dash with a round cap draws dots one stroke width across, placed
                // every 2 × width along the line.
                this.paint.setPathEffect(new DashPathEffect(new float[]{0.01f, width * 2f}, 0f));
            } else if ("dashed".equalsIgnoreCase(borderStyle)) {
                // Dashes are twice the width with gaps of 1.5 widths, e.g. width 4 gives 8 on and
                // 6 off.
                this.paint.setPathEffect(new DashPathEffect(new float[]{width * 2f, width * 1.5f}, 0f));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            if (rect.isEmpty()) {
                return;
            }
            // The radius is capped at half the shorter side so the corners cannot overlap: a
            // radius of 50 on a 40×20 bounds becomes 10.
            float outerRadius = Math.min(radius, Math.min(rect.width(), rect.height()) / 2f);
            borderPath.reset();
            // Even-odd filling makes the inner rectangle a hole, so only the ring between the two
            // shapes is painted.
            borderPath.setFillType(Path.FillType.EVEN_ODD);
            borderPath.addRoundRect(rect, outerRadius, outerRadius, Path.Direction.CW);

            innerRect.set(rect);
            innerRect.inset(width, width);
            // When the border is at least half as thick as the bounds, no inner hole is added and
            // the whole rectangle is filled solid, even for patterned styles.
            if (!innerRect.isEmpty()) {
                // The inner corner shrinks by the border width, e.g. 10 − 4 = 6.
                float innerRadius = Math.max(0f, outerRadius - width);
                borderPath.addRoundRect(innerRect, innerRadius, innerRadius, Path.Direction.CW);
            }

            // Dotted/dashed borders stroke the centre line, clipped to the ring; solid borders fill the ring.
            if (patterned && !innerRect.isEmpty()) {
                int saveCount = canvas.save();
                canvas.clipPath(borderPath);
                // Insetting by half the width centres the stroke on the ring. The clip trims round
                // caps and antialiasing that would spill past it. The rect is reset at the start
                // of each draw, so changing it here is harmless.
                rect.inset(width / 2f, width / 2f);
                float strokeRadius = Math.max(0f, outerRadius - width / 2f);
                canvas.drawRoundRect(rect, strokeRadius, strokeRadius, paint);
                canvas.restoreToCount(saveCount);
            } else {
                canvas.drawPath(borderPath, fillPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // The drawable alpha scales the stroke color's own alpha: a color alpha of 128 at
            // drawable alpha 128 gives 64.
            paint.setAlpha(Color.alpha(strokeColor) * alpha / 255);
            fillPaint.setAlpha(Color.alpha(strokeColor) * alpha / 255);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            fillPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // The ring leaves the interior transparent, so the drawable always reports itself as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
