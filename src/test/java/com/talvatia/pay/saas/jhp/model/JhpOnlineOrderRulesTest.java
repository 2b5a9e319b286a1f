/*
 * Checks JhpOnlineOrderRules.accept, which takes the stored order's time, number and status, then
 * the incoming update's time, parent number and status, and decides whether the update may replace
 * the stored state.
 */
package com.talvatia.pay.saas.jhp.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JhpOnlineOrderRulesTest {

    @Test
    public void acceptKeepsOrderStatesMovingForward() {
        // stale update
        assertFalse(JhpOnlineOrderRules.accept(2000, "A1", "03", 1000, null, "05"));
        // Only the times are swapped from the line above: a newer update wins.
        assertTrue(JhpOnlineOrderRules.accept(1000, "A1", "03", 2000, null, "05"));
        // equal time: a lower rank loses, the same or a higher rank wins
        assertFalse(JhpOnlineOrderRules.accept(1000, "A1", "05", 1000, null, "03"));
        // At equal times 03 to 05 is accepted, while 05 to 03 above is not, so 05 ranks above 03.
        assertTrue(JhpOnlineOrderRules.accept(1000, "A1", "03", 1000, null, "05"));
        assertTrue(JhpOnlineOrderRules.accept(1000, "A1", "05", 1000, null, "99"));
        // terminal states never return to making or pickup
        assertFalse(JhpOnlineOrderRules.accept(1000, "A1", "99", 2000, null, "03"));
        // 00 and 06 behave like 99 here: even a newer update cannot take them back to 05.
        assertFalse(JhpOnlineOrderRules.accept(1000, "A1", "00", 2000, null, "05"));
        assertFalse(JhpOnlineOrderRules.accept(1000, "A1", "06", 2000, null, "05"));
        // pickup never goes back to making
        assertFalse(JhpOnlineOrderRules.accept(1000, "A1", "05", 2000, null, "03"));
        // an order naming the current one as its parent is ignored; "0" means no parent
        assertFalse(JhpOnlineOrderRules.accept(1000, "A1", "03", 2000, "A1", "05"));
        // Both sides carry "0", yet the update is accepted, so a "0" parent never counts as naming
        // the stored order.
        assertTrue(JhpOnlineOrderRules.accept(1000, "0", "03", 2000, "0", "05"));
    }
}
