/*
 * Keeps one process-wide TCP link to the main cashier and hands every non-blank received line to
 * the registered listeners. connect and stop run under the object's lock and raise session, and
 * each worker thread carries the session it was started for. A worker checks that session before
 * it stores its socket, changes the state or delivers a line, and a worker from an older session
 * simply ends. state is written under the lock but is volatile, so getState and isConnected read
 * it without locking.
 */
package com.talvatia.pay.saas.tcp;

import com.elvishew.xlog.XLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TCP link from the call-number board to the shop's main cashier (LAN mode). The cashier sends
 * one JSON object per line (UTF-8, '\n' ends a message); the board sends nothing.
 * <p>
 * Reconnect rule: when the link drops, or a connect attempt fails, the client tries again up to
 * {@link #MAX_RECONNECT} times, {@link #RECONNECT_DELAY_MS} apart, reporting RECONNECTING before
 * each try; a successful connection resets the count; after the last failed try the state is
 * FAILED and the client stays idle until the next {@link #connect}. {@link #stop} ends it all
 * (DISCONNECTED).
 * <p>
 * Listeners are called on the client's worker thread.
 */
public final class JhpTcpClient {

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        FAILED,
    }

    public interface Listener {
        /** info: the address, or why the link dropped. */
        void onStateChanged(State state, String info);

        /** One JSON message from the cashier. */
        void onMessage(String json);
    }

    private static final String TAG = "JhpTcpClient";
    private static final int MAX_RECONNECT = 3;
    private static final long RECONNECT_DELAY_MS = 1000L;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static final JhpTcpClient INSTANCE = new JhpTcpClient();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that isConnected and getState on any thread see the latest state without taking
     * the lock.
     */
    private volatile State state = State.DISCONNECTED;
    private volatile String serverIp;
    /** Raised by every connect and stop; a worker whose session is not current does nothing more. */
    private int session;
    /**
     * worker and socket belong to the current session, are touched only under the lock, and are
     * cleared by endSession.
     */
    private Thread worker;
    private Socket socket;

    private JhpTcpClient() {
    }

    public static JhpTcpClient get() {
        return INSTANCE;
    }

    /**
     * Drops the current link, if any, and connects to ip:port on a new worker thread.
     */
    public synchronized void connect(String ip, int port) {
        // Ending the old session first leaves its worker with a stale id, so that worker drops out
        // even if its socket is still connecting.
        endSession();
        serverIp = ip;
        int id = session;
        XLog.tag(TAG).i("连接主收银 " + ip + ":" + port);
        state = State.CONNECTING;
        notifyState(State.CONNECTING, ip + ":" + port);
        worker = new Thread(() -> run(id, ip, port), "jhp-tcp");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Closes the link and stops reconnecting.
     */
    public void stop() {
        boolean changed;
        synchronized (this) {
            endSession();
            changed = state != State.DISCONNECTED;
            state = State.DISCONNECTED;
        }
        // Only a real change is reported, so a second stop, or a stop before any connect, notifies
        // no one.
        if (changed) {
            XLog.tag(TAG).i("停止主收银连接");
            notifyState(State.DISCONNECTED, "stopped");
        }
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public State getState() {
        return state;
    }

    /** The address of the last connect, or null. */
    public String getServerIp() {
        return serverIp;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void endSession() {
        session++;
        // The interrupt wakes a worker that is sleeping between retries, and closing the attached
        // socket makes a blocked readLine fail. A socket that is still connecting is not stored
        // yet, and attach closes it once its connect ends.
        if (worker != null) worker.interrupt();
        worker = null;
        closeQuietly(socket);
        socket = null;
    }

    private void run(int id, String ip, int port) {
        int failures = 0;
        while (true) {
            // A fresh Socket is made each round because a closed socket cannot be connected again.
            Socket s = new Socket();
            String reason;
            try {
                s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                if (!attach(id, s)) return;
                failures = 0;
                XLog.tag(TAG).i("已连接主收银 " + ip + ":" + port);
                if (!setState(id, State.CONNECTED, ip + ":" + port)) return;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine returns null when the cashier closes the link, and it throws when the
                // socket fails or is closed by endSession.
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    // The session is checked for every line, so a line read just after a stop or a
                    // new connect is not delivered.
                    if (!isCurrent(id)) return;
                    for (Listener l : listeners) l.onMessage(line);
                }
                reason = "主收银关闭了连接";
            } catch (IOException e) {
                reason = String.valueOf(e.getMessage());
            } finally {
                closeQuietly(s);
            }
            // A stale worker leaves without counting a failure or reporting a state.
            if (!isCurrent(id)) return;
            failures++;
            // The first failed attempt makes failures 1. With MAX_RECONNECT at 3, retries 1, 2 and
            // 3 report RECONNECTING, and a fourth failure in a row gives FAILED, which makes four
            // attempts in all.
            if (failures > MAX_RECONNECT) {
                XLog.tag(TAG).w("主收银重连" + MAX_RECONNECT + "次仍失败：" + reason);
                setState(id, State.FAILED, reason);
                return;
            }
            XLog.tag(TAG).w("主收银连接断开（" + reason + "），第" + failures + "次重连");
            if (!setState(id, State.RECONNECTING, reason)) return;
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized boolean isCurrent(int id) {
        return id == session;
    }

    /**
     * If a stop or a new connect came while this socket was connecting, the socket is closed here,
     * because endSession could not reach it.
     */
    private synchronized boolean attach(int id, Socket s) {
        if (id != session) {
            closeQuietly(s);
            return false;
        }
        socket = s;
        return true;
    }

    /** Sets and reports the state if the session is still current. */
    private boolean setState(int id, State newState, String info) {
        // The check and the write share the lock, so a stale worker never overwrites the state of
        // a newer session; listeners are called only after the lock is released.
        synchronized (this) {
            if (id != session) return false;
            state = newState;
        }
        notifyState(newState, info);
        return true;
    }

    private void notifyState(State newState, String info) {
        for (Listener l : listeners) l.onStateChanged(newState, info);
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
