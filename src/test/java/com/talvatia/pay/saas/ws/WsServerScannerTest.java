/*
 * Runs the shared WsServerScanner over a random loopback /24 subnet with cashier servers at .2 and
 * .3. The test checks that found addresses come back with the saved one first, that a second scan
 * is refused while one runs, that an empty subnet gives an empty list, and that a stopped scan
 * never calls back. Results arrive through a callback that stores the list in an AtomicReference,
 * which await() polls.
 */
package com.talvatia.pay.saas.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvatia.stub.cashier.CashierServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WsServerScannerTest {
    private CashierServer first;
    private CashierServer second;

    @After
    public void tearDown() {
        WsServerScanner.get().stop();
        if (first != null) first.stop();
        if (second != null) second.stop();
    }

    /**
     * Polls every 20 ms for up to ten seconds and idles the main looper on each pass, so any
     * callback the scanner posted to the main thread runs. It returns null if no result came in
     * time.
     */
    private static List<String> await(AtomicReference<List<String>> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void findsTheCashiersOfTheSubnetSavedOneFirst() throws Exception {
        Random random = new Random();
        String subnet = "127." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
        first = new CashierServer(subnet + ".2", CashierServer.PORT);
        first.start();
        second = new CashierServer(subnet + ".3", CashierServer.PORT);
        second.start();
        WsServerScanner scanner = WsServerScanner.get();
        scanner.setSubnet(subnet);

        AtomicReference<List<String>> result = new AtomicReference<>();
        // The saved address .3 is listed first even though .2 comes before it in the subnet.
        assertTrue(scanner.scanAll(CashierServer.PORT, subnet + ".3", result::set));
        // busy while the scan runs
        assertFalse(scanner.scanAll(CashierServer.PORT, null, ips -> { }));
        assertEquals(Arrays.asList(subnet + ".3", subnet + ".2"), await(result));

        // a saved address outside the subnet is not probed; nothing listening gives an empty list
        first.stop();
        second.stop();
        result.set(null);
        assertTrue(scanner.scanAll(CashierServer.PORT, "127.255.255.2", result::set));
        assertEquals(Arrays.asList(), await(result));

        // a stopped scan never reports, and the scanner is free again
        AtomicReference<List<String>> stopped = new AtomicReference<>();
        // This scan is stopped before it can finish, which frees the scanner for the next scanAll.
        assertTrue(scanner.scanAll(CashierServer.PORT, null, stopped::set));
        scanner.stop();
        result.set(null);
        assertTrue(scanner.scanAll(CashierServer.PORT, null, result::set));
        // Waiting for the later scan gives the stopped one time to have reported if it were going
        // to.
        await(result);
        assertNull(stopped.get());
    }
}
