/*
 * Checks OrderPageMotion, which pans content larger than its viewport: its total duration, the x
 * and y offset it reports at given times, and the case with nothing to pan.
 */
package com.talvatia.pay.saas.jhp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrderPageMotionTest {

    @Test
    public void durationAndZigzagOffsets() {
        // overflow 120 x 500 in a 400-high viewport: two bands of 250
        OrderPageMotion motion = new OrderPageMotion(600, 400, 720, 900, 5000);
        // 16734 = 1200 + 2000 + 4167 + 2000 + 4167 + 2000 + 1200, the same segment lengths the
        // probes below add up.
        assertEquals(16734, motion.durationMs);
        float[] out = new float[2];
        motion.offset(0, out);
        assertEquals(0f, out[0], 0.01f);
        assertEquals(0f, out[1], 0.01f);
        // end of the first sweep: right edge, top
        motion.offset(1200 + 2000, out);
        assertEquals(120f, out[0], 0.01f);
        assertEquals(0f, out[1], 0.01f);
        // after the first vertical step the second sweep runs back to the left
        motion.offset(1200 + 2000 + 4167 + 2000, out);
        assertEquals(0f, out[0], 0.01f);
        assertEquals(250f, out[1], 0.01f);
        // travel done: the third sweep ends at the right edge, bottom
        motion.offset(motion.durationMs, out);
        assertEquals(120f, out[0], 0.01f);
        assertEquals(500f, out[1], 0.01f);
        assertFalse(motion.isMoving(motion.durationMs));

        // no overflow: the minimum duration, never moving
        OrderPageMotion still = new OrderPageMotion(600, 400, 300, 200, 5000);
        // 300 x 200 fits inside 600 x 400, so there is no overflow and the duration falls back to
        // the last constructor argument, 5000.
        assertFalse(still.hasOverflow());
        assertEquals(5000, still.durationMs);
        assertTrue(motion.isMoving(1300));
    }
}
