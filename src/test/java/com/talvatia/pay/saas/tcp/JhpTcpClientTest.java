/*
 * Drives the shared JhpTcpClient against a local CashierServer and checks the exact order of
 * states it reports through a listener: CONNECTING and CONNECTED, then RECONNECTING and CONNECTED
 * after one drop, then three RECONNECTING and FAILED once the server stays down, then DISCONNECTED
 * on stop. The listener pushes each state into a blocking queue and each message into a list, and
 * the test takes states one at a time with a timeout. Because the client is a singleton, tearDown
 * detaches the listener and stops the client and the server so the next test starts idle.
 */
package com.talvatia.pay.saas.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvatia.pay.saas.Await;
import com.talvatia.stub.cashier.CashierServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JhpTcpClientTest {
    /**
     * A blocking queue lets next() wait for the listener's next state instead of polling, and it
     * keeps the states in the order they were reported.
     */
    private final LinkedBlockingQueue<JhpTcpClient.State> states = new LinkedBlockingQueue<>();
    /**
     * A copy-on-write list can be read by the test while the listener appends to it from whatever
     * thread calls it.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final JhpTcpClient.Listener listener = new JhpTcpClient.Listener() {
        @Override
        public void onStateChanged(JhpTcpClient.State state, String info) {
            states.add(state);
        }

        @Override
        public void onMessage(String json) {
            messages.add(json);
        }
    };
    private CashierServer cashier;

    /**
     * The listener is removed before stop(), so the singleton keeps no reference to this test's
     * listener and adds nothing more to its queue.
     */
    @After
    public void tearDown() {
        JhpTcpClient.get().removeListener(listener);
        JhpTcpClient.get().stop();
        if (cashier != null) cashier.stop();
    }

    /**
     * Gives null after five seconds without a state, so a missing transition fails the next
     * assertEquals instead of blocking the test.
     */
    private JhpTcpClient.State next() throws InterruptedException {
        return states.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Waits until at least count messages have arrived; the equality check then fails if more came
     * than expected.
     */
    private void awaitMessages(int count) {
        Await.until(() -> messages.size() >= count);
        assertEquals(count, messages.size());
    }

    @Test
    public void reconnectsAfterDropThenFailsAfterThreeTries() throws Exception {
        Random random = new Random();
        String ip = "127." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254)) + ".2";
        cashier = new CashierServer(ip, CashierServer.PORT);
        cashier.start();
        // Gives the cashier one order before the client connects, so the first message carries
        // order 000001 with meal code A1 in its workList.
        cashier.command("add A1");
        JhpTcpClient client = JhpTcpClient.get();
        client.addListener(listener);

        client.connect(ip, CashierServer.PORT);
        assertEquals(JhpTcpClient.State.CONNECTING, next());
        assertEquals(JhpTcpClient.State.CONNECTED, next());
        assertTrue(client.isConnected());
        assertEquals(ip, client.getServerIp());
        awaitMessages(1);
        assertTrue(messages.get(0).contains("\"workList\":[{\"orderNo\":\"000001\",\"mealCode\":\"A1\""));

        // a drop is retried; the cashier back within the tries reconnects and resets the count
        cashier.stop();
        // A fresh server is started on the same address and port while the client is retrying; it
        // holds no orders, so the next message has empty lists.
        assertEquals(JhpTcpClient.State.RECONNECTING, next());
        cashier = new CashierServer(ip, CashierServer.PORT);
        cashier.start();
        assertEquals(JhpTcpClient.State.CONNECTED, next());
        awaitMessages(2);
        assertEquals("{\"workList\":[],\"getList\":[]}", messages.get(1));

        // gone for good: three more tries, then FAILED and idle
        cashier.stop();
        // After the second drop the client reports exactly three retries and then FAILED.
        for (int i = 0; i < 3; i++) assertEquals(JhpTcpClient.State.RECONNECTING, next());
        assertEquals(JhpTcpClient.State.FAILED, next());
        assertEquals(JhpTcpClient.State.FAILED, client.getState());
        // No state arrives within 1.2 seconds, which shows the client stops retrying once it has
        // failed.
        assertEquals(null, states.poll(1200, TimeUnit.MILLISECONDS));

        // Stopping from FAILED still reports DISCONNECTED and leaves the client in that state.
        client.stop();
        assertEquals(JhpTcpClient.State.DISCONNECTED, next());
        assertEquals(JhpTcpClient.State.DISCONNECTED, client.getState());
    }
}
