/*
 * Pops the next intent from Robolectric's queue of started activities and returns its component
 * class name, so tests can check which screen was opened.
 */
package com.talvatia.pay.saas;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

/**
 * Reads the activities the app started, from Robolectric's queue of started intents.
 */
public final class Started {

    private Started() {
    }

    /** The class name of the next started activity, taken off the queue. */
    public static String nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getComponent().getClassName();
    }
}
