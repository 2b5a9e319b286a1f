package com.talvatia.pay.saas.activity.test;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void pageShowsAndBackCloses() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(com.talvatia.pay.saas.R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
