/*
 * Looks for hosts on a /24 that accept TCP on a port by trying all 254 addresses from a pool of
 * probe threads. scanAll starts one background thread per scan. That thread builds the candidate
 * list, submits one probe per address, collects the answers in submission order and posts the
 * result to the main thread. generation and pool are guarded by the object's lock; they allow only
 * one scan at a time and let stop cancel it, so no callback of a cancelled scan runs.
 */
package com.talvatia.pay.saas.ws;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Finds the main cashiers on the LAN: every address x.y.z.1 to x.y.z.254 of the scan subnet that
 * accepts a TCP connection on the given port. The subnet comes from the setting
 * R.string.jhp_scan_subnet, or the system property jhp.scan.subnet that overrides it, applied by
 * the Application through {@link #setSubnet}; an empty setting means the device's own IPv4
 * subnet. Until a subnet is set, a scan probes nothing and finds nothing.
 */
public final class WsServerScanner {

    public interface Callback {
        /** The addresses that answered, the saved one first, then in address order; on the main thread. */
        void onResult(List<String> ips);
    }

    private static final String TAG = "WsServerScanner";
    private static final int PROBE_TIMEOUT_MS = 500;
    /**
     * With 32 threads and a 500 ms timeout, 254 silent addresses take ceil(254 / 32) = 8 rounds,
     * roughly 4 s.
     */
    private static final int PROBE_THREADS = 32;

    private static final WsServerScanner INSTANCE = new WsServerScanner();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String subnet;
    private ExecutorService pool;
    /** Raised by every scan and stop; a result of an older scan is dropped. */
    private int generation;

    private WsServerScanner() {
    }

    public static WsServerScanner get() {
        return INSTANCE;
    }

    /**
     * The first three octets of the subnet to scan, e.g. "192.168.1"; empty for the device's own
     * subnet.
     */
    public void setSubnet(String subnet) {
        this.subnet = subnet == null ? "" : subnet.trim();
    }

    /**
     * Starts a scan of port on the scan subnet; savedIp, when it lies in that subnet, is probed
     * first. The callback gets the answering addresses once every probe has ended, unless stop()
     * came first.
     *
     * @return false, and no callback, while another scan runs
     */
    public synchronized boolean scanAll(int port, String savedIp, Callback callback) {
        // A non-null pool means a scan is running.
        if (pool != null) return false;
        int id = ++generation;
        ExecutorService probes = Executors.newFixedThreadPool(PROBE_THREADS);
        pool = probes;
        new Thread(() -> {
            List<String> found = scan(probes, port, savedIp);
            synchronized (WsServerScanner.this) {
                // A stopped scan leaves pool alone, because by then it may belong to a newer scan.
                if (id != generation) return;
                pool = null;
            }
            probes.shutdown();
            XLog.tag(TAG).i("扫描结束，端口=" + port + "，找到主收银=" + found);
            mainHandler.post(() -> {
                // The generation is checked again on the main thread, so a stop that comes between
                // posting and running still suppresses the callback.
                if (id == generation) callback.onResult(found);
            });
        }, "jhp-scan").start();
        return true;
    }

    /** Cancels the running scan; its callback never runs. */
    public synchronized void stop() {
        generation++;
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    private List<String> scan(ExecutorService probes, int port, String savedIp) {
        // A null subnet gives no prefix, an empty one gives the device's own subnet, and any other
        // value is used as given.
        String prefix = subnet == null ? null : subnet.isEmpty() ? ownSubnet() : subnet;
        if (TextUtils.isEmpty(prefix)) {
            XLog.tag(TAG).w("没有可扫描的网段");
            return Collections.emptyList();
        }
        List<String> candidates = new ArrayList<>();
        if (!TextUtils.isEmpty(savedIp) && savedIp.startsWith(prefix + ".")) candidates.add(savedIp);
        for (int host = 1; host <= 254; host++) {
            String ip = prefix + "." + host;
            if (!candidates.contains(ip)) candidates.add(ip);
        }
        XLog.tag(TAG).i("开始扫描网段 " + prefix + ".1-254，端口=" + port);
        List<Future<Boolean>> answers = new ArrayList<>();
        try {
            for (String ip : candidates) answers.add(probes.submit(() -> probe(ip, port)));
        } catch (RuntimeException rejected) {
            // Submitting fails once stop has shut the pool down, and the scan then ends with
            // nothing.
            return Collections.emptyList();
        }
        List<String> found = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            try {
                // Reading the futures in candidate order keeps the saved address first and the
                // rest in ascending order.
                if (answers.get(i).get()) found.add(candidates.get(i));
            } catch (Exception cancelled) {
                // An interrupted or cancelled wait, as after stop, ends the scan with an empty
                // list.
                return Collections.emptyList();
            }
        }
        return found;
    }

    private static boolean probe(String ip, int port) {
        // Any IOException, including a timeout, counts as no answer, and the socket is closed
        // either way.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), PROBE_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The first three octets of the device's first non-loopback site-local IPv4 address. */
    private static String ownSubnet() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        String ip = address.getHostAddress();
                        return ip.substring(0, ip.lastIndexOf('.'));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is logged and leads to the empty result below,
            // which scan treats as nothing to scan.
            XLog.tag(TAG).w("读取本机网段失败：" + e.getMessage());
        }
        return "";
    }
}
