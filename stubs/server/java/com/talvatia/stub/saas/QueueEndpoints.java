// Stand-in for the SaaS back end's shop queue (the PDP queue screen's endpoints). Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.saas.http.HttpUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shops' queues. Each shop has the queue groups of queue.json (a name, a number prefix and
 * the party sizes it seats); a group hands out numbers in order (A001, A002, ...) and keeps the
 * numbers still waiting. QUEUE_INFO answers the groups of the caller's shop with their waiting
 * numbers; QUEUE_TAKE puts a party of guestsNum in the group that seats it and answers its
 * ticket (the fields of ShopQueuePrintModel, queueNum being the parties ahead). The shop's side,
 * calling a number in, is {@link #callNext}. Each change is published to the shop's logged-in
 * terminals as a queue change (toObject 51).
 */
public final class QueueEndpoints {

    private final SaasServer server;
    private final Map<String, List<Group>> shops = new HashMap<>();

    private QueueEndpoints(SaasServer server) {
        this.server = server;
    }

    /** Adds the queue routes to server. */
    static QueueEndpoints register(SaasServer server) {
        QueueEndpoints queues = new QueueEndpoints(server);
        server.route(HttpUri.QUEUE_INFO, SaasServer.Sign.LOGGED_IN, queues::info);
        server.route(HttpUri.QUEUE_TAKE, SaasServer.Sign.LOGGED_IN, queues::take);
        return queues;
    }

    /** The queues of server. */
    public static QueueEndpoints of(SaasServer server) {
        return server.queues;
    }

    /** One queue group of a shop. */
    private static final class Group {
        final String name;
        final String prefix;
        final int minGuests;
        final int maxGuests;
        final List<String> waiting = new ArrayList<>();
        int handedOut;

        Group(JsonObject json) {
            name = json.get("queueSetName").getAsString();
            prefix = json.get("prefix").getAsString();
            minGuests = json.get("minGuests").getAsInt();
            maxGuests = json.get("maxGuests").getAsInt();
        }
    }

    private List<Group> groups(String shopId) {
        return shops.computeIfAbsent(shopId, id -> {
            List<Group> groups = new ArrayList<>();
            for (JsonElement group : server.state().load("queue.json").getAsJsonArray()) {
                groups.add(new Group(group.getAsJsonObject()));
            }
            return groups;
        });
    }

    private String shopId(SaasRequest request) {
        return request.session().account(server.state()).get("shopId").getAsString();
    }

    private SaasReply info(SaasRequest request) {
        JsonArray groups = new JsonArray();
        for (Group group : groups(shopId(request))) {
            JsonObject json = new JsonObject();
            json.addProperty("queueSetName", group.name);
            json.addProperty("minGuests", group.minGuests);
            json.addProperty("maxGuests", group.maxGuests);
            json.add("waiting", SaasState.array(group.waiting));
            groups.add(json);
        }
        JsonObject obj = new JsonObject();
        obj.add("groups", groups);
        return SaasReply.ok(obj);
    }

    private SaasReply take(SaasRequest request) {
        int guests = request.body.has("guestsNum") ? request.body.get("guestsNum").getAsInt() : 0;
        String shopId = shopId(request);
        for (Group group : groups(shopId)) {
            if (guests >= group.minGuests && guests <= group.maxGuests) {
                String number = String.format("%s%03d", group.prefix, ++group.handedOut);
                JsonObject ticket = new JsonObject();
                ticket.addProperty("queueSetName", group.name);
                ticket.addProperty("queueCd", number);
                ticket.addProperty("guestsNum", guests);
                ticket.addProperty("queueNum", group.waiting.size());
                ticket.addProperty("qrCode", server.baseUrl() + "/queue/progress?shopId=" + shopId
                        + "&queueCd=" + number);
                ticket.addProperty("ydCodeUrl", server.baseUrl() + "/order/ahead?shopId=" + shopId);
                group.waiting.add(number);
                queueChanged(shopId);
                return SaasReply.ok(ticket);
            }
        }
        return SaasReply.fail("QUEUE001", "没有可容纳" + guests + "位客人的排队组");
    }

    /**
     * The shop calls the first waiting number of the group named groupName in; returns it, or
     * null when nobody waits there.
     */
    public String callNext(String shopId, String groupName) {
        synchronized (server.state()) {
            for (Group group : groups(shopId)) {
                if (group.name.equals(groupName) && !group.waiting.isEmpty()) {
                    String called = group.waiting.remove(0);
                    queueChanged(shopId);
                    return called;
                }
            }
            return null;
        }
    }

    /**
     * Tells every terminal logged in to the shop that its queue changed (toObject 51), as the
     * back end does.
     */
    private void queueChanged(String shopId) {
        JsonObject change = new JsonObject();
        change.addProperty("toObject", "51");
        change.addProperty("shopId", shopId);
        for (String appSn : server.state().loggedInTo(shopId)) {
            MqttEndpoints.of(server).publish(appSn, change);
        }
    }
}
