/*
 * Computes a timed pan over content larger than its viewport: a hold, the travel, then another
 * hold, each hold lasting HOLD_MS. The travel snakes through vertical bands: a horizontal sweep
 * across overflowX, alternating direction each band, then a vertical step down, ending with one
 * more sweep. offset maps elapsed time to x and y offsets, clamped so positions stay fixed during
 * both holds.
 */
package com.talvatia.pay.saas.jhp.model;

/**
 * Time-based scrolling motion for order content larger than its viewport.
 */
public final class OrderPageMotion {
    private static final float SPEED = 60f;
    private static final long HOLD_MS = 1200;

    public final float viewportWidth;
    public final float viewportHeight;
    public final float contentWidth;
    public final float contentHeight;
    public final long durationMs;
    private final int bands;
    private final long horizontalMs;
    private final long verticalStepMs;
    private final long travelMs;
    private final float overflowX;
    private final float overflowY;

    public OrderPageMotion(float viewportWidth, float viewportHeight,
                           float contentWidth, float contentHeight,
                           long minimumDurationMs) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.overflowX = Math.max(0, contentWidth - viewportWidth);
        this.overflowY = Math.max(0, contentHeight - viewportHeight);
        // Each band steps at most 80% of the viewport height, with at least one band when there is
        // vertical overflow. Example: viewport height 500 and content 1300 give overflowY 800 and
        // a step limit of 400, so 2 bands of 400.
        this.bands = overflowY <= 0 ? 0 : Math.max(1, (int) Math.ceil(
                overflowY / Math.max(1f, viewportHeight * .8f)));
        this.horizontalMs = travelTime(overflowX);
        this.verticalStepMs = bands <= 0 ? 0 : travelTime(overflowY / bands);
        // One more horizontal sweep than vertical steps. Continuing the example with no horizontal
        // overflow, each step takes round(400 / 60 * 1000) = 6667 ms, so travel is 13334 ms and
        // the duration at least 15734.
        this.travelMs = horizontalMs * (bands + 1L) + verticalStepMs * bands;
        this.durationMs = Math.max(minimumDurationMs,
                hasOverflow() ? travelMs + HOLD_MS * 2 : 0);
    }

    public boolean hasOverflow() {
        return overflowX > 0 || overflowY > 0;
    }

    public boolean isMoving(long elapsedMs) {
        return elapsedMs > HOLD_MS && elapsedMs < travelMs + HOLD_MS;
    }

    /**
     * Writes the x offset into output[0] and the y offset into output[1].
     */
    public void offset(long elapsedMs, float[] output) {
        long travelElapsedMs = Math.max(0, Math.min(travelMs, elapsedMs - HOLD_MS));
        long cycleMs = horizontalMs + verticalStepMs;
        int band = cycleMs == 0 ? 0 : (int) Math.min(bands, travelElapsedMs / cycleMs);
        long bandElapsedMs = travelElapsedMs - band * cycleMs;
        float horizontalProgress = horizontalMs == 0
                ? 0 : Math.min(1f, bandElapsedMs / (float) horizontalMs);
        output[0] = overflowX * (band % 2 == 0
                ? horizontalProgress : 1f - horizontalProgress);
        float verticalProgress = verticalStepMs == 0 ? 0 : Math.max(0, Math.min(1f,
                (bandElapsedMs - horizontalMs) / (float) verticalStepMs));
        output[1] = bands == 0 ? 0
                : overflowY * Math.min(1f, (band + verticalProgress) / bands);
    }

    private static long travelTime(float distance) {
        return distance <= 0 ? 0 : Math.max(1, Math.round(distance / SPEED * 1000f));
    }
}
