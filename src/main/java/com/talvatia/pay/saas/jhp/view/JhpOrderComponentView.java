/*
 * A custom Android view that shows order codes in a grid of columns, one page at a time, with an
 * optional title and a per-channel icon beside or above each code. `bind` and `setOrders` filter
 * the incoming orders by allowed channel type into `displayItems`, and a contiguous slice of those
 * becomes `pageItems`. `onDraw` lays out the title and columns, builds an `OrderPageMotion` from
 * the viewport and content sizes, and draws the page shifted by the motion's scroll offset. When a
 * page's motion duration has passed and there is overflow or more orders are waiting, `onDraw`
 * moves to the next page and keeps posting delayed redraws while the view is active. Icons load
 * asynchronously through Glide targets keyed by channel type, and `release` drops the orders, the
 * motion and all icon requests.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.jhp.model.OrderPageMotion;
import com.talvatia.pay.saas.jhp.model.OrderType;
import com.talvatia.pay.saas.jhp.model.OrderTypeSelection;
import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class JhpOrderComponentView extends View {
    /**
     * Added on each side of a cell, both horizontally and vertically, around the icon and text.
     */
    private static final float ORDER_PADDING_PX = 8f;
    /**
     * Used when the content has no `autoPageInterval`; it is passed to `OrderPageMotion` as the
     * page interval.
     */
    private static final long DEFAULT_PAGE_INTERVAL_MS = 5000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * `sourceItems` holds the orders as given, `displayItems` holds those passing the channel
     * filter in the same order, and `pageItems` holds the slice currently drawn.
     */
    private final List<OrderItem> sourceItems = new ArrayList<>();
    private final List<OrderItem> displayItems = new ArrayList<>();
    private final List<OrderItem> pageItems = new ArrayList<>();
    /**
     * Both maps are keyed by effective channel type, and the targets are kept so their requests
     * can be cleared later.
     */
    private final Map<String, Bitmap> iconBitmaps = new HashMap<>();
    private final Map<String, CustomTarget<Bitmap>> iconTargets = new HashMap<>();
    private final RequestManager glide;
    private DecorationData.Component component;
    /**
     * `pausedAt` of 0 means not paused, and `pageStartedAt` of 0 means the page clock starts on
     * the next draw.
     */
    private boolean active = true;
    private long pageStartedAt;
    private long pausedAt;
    private long pageIntervalMs = DEFAULT_PAGE_INTERVAL_MS;
    private OrderPageMotion motion;
    /**
     * Filled by `motion.offset`, with x at index 0 and y at index 1.
     */
    private final float[] scrollOffset = new float[2];

    JhpOrderComponentView(Context context) {
        super(context);
        glide = Glide.with(context);
    }

    /**
     * Icons load first, and the filter must run before `choosePage`, which slices `displayItems`;
     * `restartMotion` then makes the next draw start a fresh page clock.
     */
    void bind(DecorationData.Component component, List<OrderItem> orders) {
        this.component = component;
        loadComponentIcons();
        sourceItems.clear();
        if (orders != null) {
            sourceItems.addAll(orders);
        }
        rebuildDisplayItems();
        // The interval is clamped to at least 2000 ms, so an `autoPageInterval` of 1500 becomes
        // 2000 and a missing value gives 5000.
        pageIntervalMs = Math.max(2000L, Math.round(DecorationData.number(component.content, "autoPageInterval", DEFAULT_PAGE_INTERVAL_MS)));
        choosePage(0);
        restartMotion();
        invalidate();
    }

    /**
     * Refreshes the data without jumping pages. Each order on the current page that is still
     * present is replaced by its new object, matched with `sameOrder`, and page order is kept.
     * `advancePage` later continues after the last retained item's new position.
     */
    void setOrders(List<OrderItem> orders) {
        sourceItems.clear();
        if (orders != null) sourceItems.addAll(orders);
        rebuildDisplayItems();
        List<OrderItem> retained = new ArrayList<>();
        for (OrderItem current : pageItems) {
            for (OrderItem replacement : displayItems) {
                if (sameOrder(current, replacement)) {
                    retained.add(replacement);
                    break;
                }
            }
        }
        pageItems.clear();
        pageItems.addAll(retained);
        // Only when nothing on the page survives does the view go back to the first page and
        // restart the clock.
        if (pageItems.isEmpty()) {
            choosePage(0);
            restartMotion();
        }
        invalidate();
    }

    /**
     * Example: with `pageStartedAt` 8000, paused at 10000 and resumed at 12000, the start moves to
     * 10000, so elapsed time is still 2000.
     */
    void start() {
        // Shift the page start by the paused duration so the animation resumes where it stopped.
        if (!active && pausedAt > 0 && pageStartedAt > 0) pageStartedAt += SystemClock.uptimeMillis() - pausedAt;
        active = true;
        pausedAt = 0L;
        invalidate();
    }

    void pause() {
        // Only the first pause records the time, so repeated calls keep the original moment; no
        // redraw is requested.
        if (active) pausedAt = SystemClock.uptimeMillis();
        active = false;
    }

    void release() {
        // Pausing first makes `onDraw` stop posting further delayed redraws.
        pause();
        clearIconRequests();
        sourceItems.clear();
        displayItems.clear();
        pageItems.clear();
        motion = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a component is bound and the view has a size.
        if (component == null || getWidth() <= 0 || getHeight() <= 0) return;
        // While paused, time is frozen at `pausedAt`, so the scroll offset does not advance.
        long now = active || pausedAt <= 0 ? SystemClock.uptimeMillis() : pausedAt;
        // A page changes only after its duration and only if something would differ: the content
        // overflows or more orders wait. After `restartMotion`, this same draw rebuilds the motion
        // and restarts the clock at `now`.
        if (active && motion != null && pageStartedAt > 0 && now - pageStartedAt >= motion.durationMs
                && (motion.hasOverflow() || hasPendingOrders())) {
            advancePage();
            restartMotion();
        }
        JsonObject content = component.content;
        JsonObject textStyle = DecorationData.object(component.style, "text");
        JsonObject iconStyle = DecorationData.object(component.style, "icon");
        String title = DecorationData.string(content, "title");
        // The count is the number of filtered orders, not the number on this page.
        if (DecorationData.bool(content, "showCount", true)) title = title + " (" + displayItems.size() + ")";

        // `calculateGrid` also configures `titlePaint`, so it must run before `drawTitle`.
        GridLayout layout = calculateGrid(title);
        drawTitle(canvas, title, layout);
        float fontSize = Math.max(1f, DecorationData.number(textStyle, "font-size", 50f));
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, isBold(DecorationData.string(textStyle, "font-weight")) ? Typeface.BOLD : Typeface.NORMAL));
        paint.setColor(JhpDecorationStyle.color(DecorationData.string(textStyle, "color"), Color.BLACK));
        // `setLetterSpacing` takes em units, so pixel spacing is divided by the font size; for
        // example, 5 px at size 50 gives 0.1.
        paint.setLetterSpacing(DecorationData.number(textStyle, "letter-spacing", 0f) / fontSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The row's text box is never shorter than the font's own height.
        float lineHeight = Math.max(metrics.descent - metrics.ascent, DecorationData.number(textStyle, "line-height", 80f));
        boolean showIcon = DecorationData.bool(content, "showIcon", true);
        boolean topNumber = "top".equalsIgnoreCase(DecorationData.string(content, "numPosition"));
        float iconSize = Math.max(0f, DecorationData.number(iconStyle, "width", 50f));
        float gap = Math.max(0f, DecorationData.number(iconStyle, "gap", 28f));
        // With the number on top, the icon, gap and line are stacked; otherwise the taller of the
        // line and the icon is used, and padding is added to both. Defaults give 80 + 16 = 96
        // beside and 50 + 28 + 80 + 16 = 174 on top.
        float rowHeight = (showIcon && topNumber ? iconSize + gap + lineHeight : Math.max(lineHeight, showIcon ? iconSize : 0f)) + ORDER_PADDING_PX * 2;

        float[] textWidths = new float[layout.columns];
        float[] columnWidths = new float[layout.columns];
        for (int i = 0; i < pageItems.size(); i++) {
            // Items fill rows left to right, so with 3 columns item 4 sits in column 1 of row 1.
            int col = i % layout.columns;
            textWidths[col] = Math.max(textWidths[col], paint.measureText(displayCode(pageItems.get(i))));
        }
        float totalWidth = 0f;
        for (int col = 0; col < layout.columns; col++) {
            float contentWidth = showIcon && topNumber ? Math.max(iconSize, textWidths[col]) : textWidths[col] + (showIcon ? iconSize + gap : 0f);
            // Each column gets at least an equal share of the viewport but grows for wide content,
            // so `totalWidth` can exceed `layout.width`.
            columnWidths[col] = Math.max(layout.width / layout.columns, contentWidth + ORDER_PADDING_PX * 2);
            totalWidth += columnWidths[col];
        }
        // Row count is a ceiling division; for example, 7 items in 2 columns give 4 rows.
        float totalHeight = rowHeight * ((pageItems.size() + layout.columns - 1) / layout.columns);
        // The motion is rebuilt when the viewport or content size changes, such as after new
        // orders widen a column, while `pageStartedAt` is kept so the clock continues.
        if (motion == null || motion.viewportWidth != layout.width || motion.viewportHeight != layout.height
                || motion.contentWidth != totalWidth || motion.contentHeight != totalHeight) {
            motion = new OrderPageMotion(layout.width, layout.height, totalWidth, totalHeight, pageIntervalMs);
        }
        if (pageStartedAt == 0) pageStartedAt = now;
        long animationElapsed = Math.max(0L, now - pageStartedAt);
        motion.offset(animationElapsed, scrollOffset);

        canvas.save();
        canvas.clipRect(layout.left, layout.top, layout.left + layout.width, layout.top + layout.height);
        // Clipping to the grid area and translating by the negative offset scrolls the content
        // inside a fixed window.
        canvas.translate(layout.left - scrollOffset[0], layout.top - scrollOffset[1]);
        float x = 0f;
        for (int col = 0; col < layout.columns; col++) {
            for (int i = col; i < pageItems.size(); i += layout.columns) {
                float y = (i / layout.columns) * rowHeight;
                drawOrder(canvas, pageItems.get(i), x, y, columnWidths[col], rowHeight, lineHeight,
                        showIcon, topNumber, iconSize, gap, textWidths[col]);
            }
            x += columnWidths[col];
        }
        canvas.restore();
        paint.setLetterSpacing(0f);
        // Redraws are scheduled only while active and while something can still change. Moving
        // content redraws about every 32 ms; otherwise the wait runs to the end of the duration,
        // capped at 200 ms. For example, duration 5000 and elapsed 4900 gives 100 ms.
        if (active && (motion.hasOverflow() || hasPendingOrders())) {
            long delay = motion.isMoving(animationElapsed) ? 32L :
                    Math.max(1L, Math.min(200L, motion.durationMs - animationElapsed));
            postInvalidateDelayed(delay);
        }
    }

    /**
     * A left title is clipped to the space before the grid minus the gap and centred vertically in
     * the whole view; a top title is centred in the band of `titleHeight`. Subtracting the
     * midpoint of ascent and descent centres the glyphs on the baseline.
     */
    private void drawTitle(Canvas canvas, String title, GridLayout layout) {
        if (TextUtils.isEmpty(title)) return;
        Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        titlePaint.setTextAlign(layout.titleLeft ? Paint.Align.LEFT : Paint.Align.CENTER);
        canvas.save();
        if (layout.titleLeft) {
            canvas.clipRect(0, 0, Math.max(0f, layout.left - layout.gap), getHeight());
            canvas.drawText(title, 0f, getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f, titlePaint);
        } else {
            canvas.clipRect(0, 0, getWidth(), layout.titleHeight);
            canvas.drawText(title, getWidth() / 2f, layout.titleHeight / 2f - (metrics.ascent + metrics.descent) / 2f, titlePaint);
        }
        canvas.restore();
    }

    /**
     * Uses the loaded bitmap for the order's channel type if one exists, otherwise the theme's
     * default drawable for that `OrderType`. In side layout the icon and text block uses the
     * column's widest text, so icons line up within a column and shorter codes stay left-aligned
     * after them.
     */
    private void drawOrder(Canvas canvas, OrderItem order, float left, float top, float cellWidth, float cellHeight,
                           float textHeight, boolean showIcon, boolean topNumber, float iconSize, float iconGap,
                           float textWidth) {
        String number = displayCode(order);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        String channelType = effectiveChannelType(order);
        Bitmap bitmap = showIcon ? iconBitmaps.get(channelType) : null;
        Drawable fallback = showIcon && bitmap == null
                ? getResources().getDrawable(OrderType.fromChannelType(channelType).defaultIconRes, getContext().getTheme())
                : null;
        if (showIcon && topNumber) {
            float iconLeft = left + (cellWidth - iconSize) / 2f;
            float iconTop = top + ORDER_PADDING_PX;
            drawIcon(canvas, bitmap, fallback, iconLeft, iconTop, iconSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(number, left + cellWidth / 2f,
                    iconTop + iconSize + iconGap + textHeight / 2f - (metrics.ascent + metrics.descent) / 2f, paint);
            return;
        }
        float contentWidth = textWidth + (showIcon ? iconSize + iconGap : 0f);
        float contentLeft = left + (cellWidth - contentWidth) / 2f;
        if (showIcon) {
            drawIcon(canvas, bitmap, fallback, contentLeft, top + (cellHeight - iconSize) / 2f, iconSize);
            contentLeft += iconSize + iconGap;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(number, contentLeft, top + cellHeight / 2f - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    /**
     * The gap is clamped to 0..200 and then to 10% of the width (left title) or height (top
     * title). Example: height 400, font 36 and gap 10 give `titleHeight` min(59.4, 190) = 59.4, a
     * grid top of 69.4 and a grid height of 330.6.
     */
    private GridLayout calculateGrid(String title) {
        JsonObject style = DecorationData.object(component.style, "titleText");
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextSize(Math.max(1f, DecorationData.number(style, "font-size", 36f)));
        titlePaint.setColor(JhpDecorationStyle.color(DecorationData.string(style, "color"), Color.DKGRAY));
        boolean titleLeft = "left".equalsIgnoreCase(DecorationData.string(component.content, "titlePosition"));
        float gap = Math.min(200f, Math.max(0f, DecorationData.number(style, "gap", 10f)));
        gap = Math.min(gap, (titleLeft ? getWidth() : getHeight()) * 0.1f);
        float titleHeight = !TextUtils.isEmpty(title) && !titleLeft
                ? Math.min(titlePaint.getTextSize() * 1.65f, Math.max(0f, getHeight() * 0.5f - gap))
                : 0f;
        // A left title takes its measured width plus the gap, at most half the view width; that
        // width becomes the grid's left edge.
        float titleWidth = !TextUtils.isEmpty(title) && titleLeft
                ? Math.min(getWidth() * 0.5f, titlePaint.measureText(title) + gap)
                : 0f;
        return new GridLayout(
                titleLeft,
                titleHeight,
                gap,
                titleWidth,
                titleHeight > 0f ? titleHeight + gap : 0f,
                Math.max(1f, getWidth() - titleWidth),
                Math.max(1f, getHeight() - (titleHeight > 0f ? titleHeight + gap : 0f)),
                columns()
        );
    }

    /**
     * A per-draw snapshot of the layout: `left` and `top` are the grid's origin, and `gap`
     * separates it from the title.
     */
    private static final class GridLayout {
        final boolean titleLeft;
        final float titleHeight;
        final float gap;
        final float left;
        final float top;
        final float width;
        final float height;
        final int columns;

        GridLayout(boolean titleLeft, float titleHeight, float gap, float left, float top,
                   float width, float height, int columns) {
            this.titleLeft = titleLeft;
            this.titleHeight = titleHeight;
            this.gap = gap;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.columns = columns;
        }
    }

    /**
     * `colNum` is preferred, then `columnCount`, then 2, rounded and clamped to 1..4.
     */
    private int columns() {
        return Math.max(1, Math.min(4, Math.round(DecorationData.number(component.content, "colNum",
                DecorationData.number(component.content, "columnCount", 2f)))));
    }

    private int pageSize() {
        // Rows are clamped to 1..10 with a default of 6, so the default page holds 2 × 6 = 12
        // items.
        int rows = Math.max(1, Math.min(10, Math.round(DecorationData.number(component.content, "rowNum", 6f))));
        return columns() * rows;
    }

    private void choosePage(int start) {
        pageItems.clear();
        if (displayItems.isEmpty()) return;
        // A start past the end wraps to 0. With 25 items and a page size of 12, start 24 shows
        // only item 24, while start 25 shows items 0..11.
        int safeStart = start >= displayItems.size() ? 0 : start;
        pageItems.addAll(displayItems.subList(safeStart, Math.min(displayItems.size(), safeStart + pageSize())));
    }

    /**
     * Finds the last shown item in the current `displayItems` by `sameOrder` rather than by a
     * stored index, because the list may have been rebuilt. If the item is missing or the page is
     * empty, paging restarts at 0.
     */
    private void advancePage() {
        int next = 0;
        if (!pageItems.isEmpty()) {
            OrderItem last = pageItems.get(pageItems.size() - 1);
            for (int i = 0; i < displayItems.size(); i++) {
                if (sameOrder(last, displayItems.get(i))) {
                    next = i + 1;
                    break;
                }
            }
        }
        choosePage(next);
    }

    private boolean hasPendingOrders() {
        // True when some filtered orders are not on the current page, which makes pages rotate
        // even when the page fits.
        return displayItems.size() > pageItems.size();
    }

    private void restartMotion() {
        // A null motion and a zero clock make the next `onDraw` rebuild the motion and start
        // timing the page afresh.
        motion = null;
        pageStartedAt = 0L;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restartMotion();
    }

    private void rebuildDisplayItems() {
        displayItems.clear();
        if (component == null) return;
        // A null set means no channel filter; null orders are always skipped.
        Set<String> allowed = OrderTypeSelection.allowedChannelTypes(component);
        for (OrderItem order : sourceItems) {
            if (order == null) continue;
            if (allowed == null || allowed.contains(effectiveChannelType(order))) displayItems.add(order);
        }
    }

    /**
     * `orderNo` is compared when both sides have one; otherwise `mealCode` and effective channel
     * type must both match.
     */
    private static boolean sameOrder(OrderItem first, OrderItem second) {
        if (!TextUtils.isEmpty(first.orderNo) && !TextUtils.isEmpty(second.orderNo)) {
            return TextUtils.equals(first.orderNo, second.orderNo);
        }
        return TextUtils.equals(first.mealCode, second.mealCode) && TextUtils.equals(effectiveChannelType(first), effectiveChannelType(second));
    }

    private static String displayCode(OrderItem order) {
        String value = order.getDisplayCode();
        // Returns an empty string for null so measuring and drawing always get text.
        return value == null ? "" : value;
    }

    /**
     * Derived from the cashier channel, the take-out flag and the order type, and used for
     * filtering, icon lookup and matching.
     */
    private static String effectiveChannelType(OrderItem order) {
        return OrderType.fromCashierChannel(order.channelType, order.isTakeOut, order.orderType).channelType;
    }

    private void loadComponentIcons() {
        clearIconRequests();
        if (component == null) return;
        for (DecorationData.IconData icon : component.icons) {
            // Icons whose open flag is "00" are skipped, as are icons with no mapped channel type
            // or no image; `iconPic` is preferred over `unSelectedPic`.
            if ("00".equals(icon.iconOpenFlag)) continue;
            String channelType = OrderTypeSelection.channelTypeFromIcon(icon.iconType);
            String imageUrl = !TextUtils.isEmpty(icon.iconPic) ? icon.iconPic : icon.unSelectedPic;
            if (TextUtils.isEmpty(channelType) || TextUtils.isEmpty(imageUrl)) continue;
            // Each target asks for a 128×128 bitmap, stores or removes it under its channel type
            // and triggers a redraw.
            CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(128, 128) {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    iconBitmaps.put(channelType, resource);
                    invalidate();
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    iconBitmaps.remove(channelType);
                    invalidate();
                }
            };
            iconTargets.put(channelType, target);
            glide.asBitmap().load(imageUrl).dontAnimate().into(target);
        }
    }

    private void clearIconRequests() {
        // Each target is cleared through Glide before the maps are emptied.
        for (CustomTarget<Bitmap> target : iconTargets.values()) {
            glide.clear(target);
        }
        iconTargets.clear();
        iconBitmaps.clear();
    }

    /**
     * "bold" or a numeric weight of 600 or more counts as bold, so "700" is bold and "500" is not.
     * Null or other text makes `parseInt` throw, which yields false.
     */
    private static boolean isBold(String weight) {
        if ("bold".equalsIgnoreCase(weight)) return true;
        try {
            return Integer.parseInt(weight) >= 600;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private void drawIcon(Canvas canvas, Bitmap bitmap, Drawable fallback, float left, float top, float size) {
        // A size of zero or less draws nothing; a loaded bitmap is scaled into the square.
        if (size <= 0f) return;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new RectF(left, top, left + size, top + size), null);
        } else if (fallback != null) {
            fallback.setBounds(Math.round(left), Math.round(top), Math.round(left + size), Math.round(top + size));
            fallback.draw(canvas);
        }
    }
}
