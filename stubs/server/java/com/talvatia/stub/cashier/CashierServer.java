// Stand-in for the shop's main cashier as the call-number board sees it on the LAN: a TCP server
// (port 46969, loopback addresses only) that keeps the shop's order list and sends every connected
// board the lists as one JSON object per line.
package com.talvatia.stub.cashier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Orders are made ("03"), ready for pickup ("05") or picked up ("06", then dropped). A board that
 * connects gets {"workList":[making],"getList":[ready]} at once; every change sends the same to
 * all boards, and an order that becomes ready adds "voiceCallInfo" for its announcement.
 * <p>
 * Commands, from the console or a file, one a line:
 * <pre>
 *   add MEALCODE [CHANNEL 01..07] [takeout]   new order being made; prints its order number
 *   ready MEALCODE|ORDERNO                    ready for pickup, announced on the board
 *   pickup MEALCODE|ORDERNO                   picked up, leaves the board
 *   list                                      prints the orders
 *   quit                                      (console) stops the server
 * </pre>
 * Without a console (end of input) it serves until killed.
 * Start: {@code main [--host 127.0.0.1] [--port 46969] [--file commands.txt]}.
 */
public final class CashierServer {
    public static final int PORT = 46969;

    private static final class Order {
        String orderNo;
        String mealCode;
        String channelType;
        boolean isTakeOut;
        String status;
    }

    private final String host;
    private final int port;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Socket> boards = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private Thread acceptThread;
    private int nextNo = 1;

    public CashierServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Binds host:port (a loopback address) and accepts boards on a daemon thread. */
    public void start() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) throw new IOException("loopback addresses only: " + host);
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(address, port));
        server = listener;
        acceptThread = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket board = listener.accept();
                    boards.add(board);
                    synchronized (this) {
                        send(board, lists(null));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "cashier-accept-" + host);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Closes the server and every board connection. Returns once the accept thread has ended: only
     * then is the listening socket really closed, and host:port free for a new start.
     */
    public void stop() {
        try {
            if (server != null) server.close();
            if (acceptThread != null) acceptThread.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
        for (Socket board : boards) close(board);
        boards.clear();
    }

    /** Runs one command and returns what the console prints. */
    public synchronized String command(String line) {
        String[] args = line.trim().split("\\s+");
        switch (args[0]) {
            case "add": {
                if (args.length < 2) return "add MEALCODE [CHANNEL] [takeout]";
                Order order = new Order();
                order.orderNo = String.format("%06d", nextNo++);
                order.mealCode = args[1];
                order.channelType = args.length > 2 ? args[2] : "01";
                order.isTakeOut = args.length > 3 && "takeout".equals(args[3]);
                order.status = "03";
                orders.put(order.orderNo, order);
                broadcast(lists(null));
                return order.orderNo;
            }
            case "ready":
            case "pickup": {
                Order order = args.length > 1 ? find(args[1]) : null;
                if (order == null) return "no such order";
                if ("ready".equals(args[0])) {
                    order.status = "05";
                    broadcast(lists(order));
                } else {
                    order.status = "06";
                    orders.remove(order.orderNo);
                    broadcast(lists(null));
                }
                return order.orderNo + " " + order.status;
            }
            case "list": {
                StringBuilder out = new StringBuilder();
                for (Order o : orders.values()) {
                    out.append(o.orderNo).append(' ').append(o.mealCode).append(' ')
                            .append(o.channelType).append(o.isTakeOut ? " takeout " : " ").append(o.status).append('\n');
                }
                return out.toString().trim();
            }
            default:
                return "commands: add, ready, pickup, list, quit";
        }
    }

    private Order find(String key) {
        for (Order o : orders.values()) {
            if (o.orderNo.equals(key) || o.mealCode.equals(key)) return o;
        }
        return null;
    }

    private JsonObject lists(Order called) {
        JsonArray work = new JsonArray();
        JsonArray get = new JsonArray();
        for (Order o : orders.values()) {
            if ("03".equals(o.status)) work.add(json(o));
            if ("05".equals(o.status)) get.add(json(o));
        }
        JsonObject root = new JsonObject();
        root.add("workList", work);
        root.add("getList", get);
        if (called != null) {
            JsonObject voice = json(called);
            voice.addProperty("callVoiceType", "sound");
            voice.addProperty("autoCallMsg", "0");
            voice.addProperty("callCount", 1);
            root.add("voiceCallInfo", voice);
        }
        return root;
    }

    private static JsonObject json(Order o) {
        JsonObject item = new JsonObject();
        item.addProperty("orderNo", o.orderNo);
        item.addProperty("mealCode", o.mealCode);
        item.addProperty("channelType", o.channelType);
        item.addProperty("isTakeOut", o.isTakeOut);
        item.addProperty("status", o.status);
        return item;
    }

    private void broadcast(JsonObject message) {
        for (Socket board : boards) send(board, message);
    }

    private void send(Socket board, JsonObject message) {
        try {
            OutputStream out = board.getOutputStream();
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            boards.remove(board);
            close(board);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        String host = "127.0.0.1";
        int port = PORT;
        String file = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--host".equals(args[i])) host = args[i + 1];
            if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            if ("--file".equals(args[i])) file = args[i + 1];
        }
        CashierServer cashier = new CashierServer(host, port);
        cashier.start();
        System.out.println("cashier stand-in on " + host + ":" + port);
        if (file != null) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line + "\n" + cashier.command(line));
            }
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if ("quit".equals(line.trim())) {
                cashier.stop();
                return;
            }
            if (!line.trim().isEmpty()) System.out.println(cashier.command(line));
        }
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
