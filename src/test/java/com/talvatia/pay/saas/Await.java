/*
 * Drives Robolectric's main looper from a test until a condition holds, so that results posted by
 * background threads get handled.
 */
package com.talvatia.pay.saas;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for answers of the stand-in servers, which reach the app on the main looper.
 */
public final class Await {

    private Await() {
    }

    /**
     * Runs the main looper until condition holds, moving its clock on 10 ms a round (about twice
     * real time, so short delays such as retries pass); fails after 15 s of real time.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The looper is idled before the first check, so even a condition that is already true
            // costs one 10 ms step.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives network threads real time to post their answers.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
