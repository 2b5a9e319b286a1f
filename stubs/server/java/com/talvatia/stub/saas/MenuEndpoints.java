// Stand-in for the SaaS back end: decoration templates and goods of the menu board. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.stub.saas.SaasServer.Sign;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DECORATION_INFO_BY_TEMP_ID answers the stored template of templateId (data file
 * decoration_&lt;id&gt;.json) when its decoType matches the request's (an empty one matches
 * any); with queryDefaultTemp, an id without such a template gets the decoType's default
 * (decoration_default_&lt;decoType&gt;.json) when one is stored; else the answer is a template
 * without components. GOODS_BY_IDS answers the stored goods (goods.json) whose ids the goodsIds
 * array names, in that order. Both need a logged-in terminal. Tests change the data through
 * {@link #of(SaasServer)}, holding the state's lock (handlers run under it).
 */
public final class MenuEndpoints {

    private final SaasState state;
    /** Loaded templates by id; an id stored as null has no data file. */
    private final Map<String, JsonObject> templates = new LinkedHashMap<>();
    private final Map<String, JsonObject> goods = new LinkedHashMap<>();
    private int goodsFailures;

    private MenuEndpoints(SaasState state) {
        this.state = state;
        for (JsonElement item : state.load("goods.json").getAsJsonArray()) {
            goods.put(item.getAsJsonObject().get("goodsId").getAsString(), item.getAsJsonObject());
        }
    }

    static MenuEndpoints register(SaasServer server) {
        MenuEndpoints endpoints = new MenuEndpoints(server.state());
        server.route(HttpUri.DECORATION_INFO_BY_TEMP_ID, Sign.LOGGED_IN, endpoints::decoration);
        server.route(HttpUri.GOODS_BY_IDS, Sign.LOGGED_IN, endpoints::goodsByIds);
        return endpoints;
    }

    /** The menu data of a running stand-in. */
    public static MenuEndpoints of(SaasServer server) {
        return server.menu;
    }

    /** The stored template of id (live: changes show in later answers), or null. */
    public JsonObject template(String id) {
        return templates.computeIfAbsent(id, key -> {
            String name = "decoration_" + key + ".json";
            return Files.isRegularFile(SaasState.dataDir().resolve(name)) ? state.load(name).getAsJsonObject() : null;
        });
    }

    /** The stored goods of id (live), or null. */
    public JsonObject goods(String id) {
        return goods.get(id);
    }

    /** The next count goods requests answer a server error. */
    public void failGoodsLoads(int count) {
        synchronized (state) {
            goodsFailures = count;
        }
    }

    private SaasReply decoration(SaasRequest request) {
        String templateId = request.str("templateId");
        String decoType = request.str("decoType");
        JsonObject template = template(templateId);
        if (template != null && !decoType.isEmpty() && template.has("decoType")
                && !decoType.equals(template.get("decoType").getAsString())) {
            template = null;
        }
        if (template == null && request.bool("queryDefaultTemp")) {
            template = template("default_" + decoType);
        }
        if (template == null) {
            template = new JsonObject();
            template.addProperty("templateId", templateId);
            template.addProperty("decoType", decoType);
            template.add("components", new JsonArray());
        }
        return SaasReply.ok(template);
    }

    private SaasReply goodsByIds(SaasRequest request) {
        if (goodsFailures > 0) {
            goodsFailures--;
            return SaasReply.fail("SAAS500001", "商品服务暂不可用");
        }
        JsonArray list = new JsonArray();
        JsonElement ids = request.body.get("goodsIds");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                JsonObject item = goods.get(id.getAsString());
                if (item != null) {
                    list.add(item);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("goodsList", list);
        return SaasReply.ok(data);
    }
}
