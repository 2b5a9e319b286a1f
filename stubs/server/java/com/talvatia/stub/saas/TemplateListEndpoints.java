// Stand-in for the SaaS back end: the list of the merchant's decoration templates. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.stub.saas.SaasServer.Sign;

import java.util.Arrays;

/**
 * DECORATION_TEMP_LIST answers, for a logged-in terminal, every stored template (the data files
 * decoration_&lt;id&gt;.json, the decoType defaults left out) as {templateId, templateName,
 * decoType}, in file-name order.
 */
final class TemplateListEndpoints {

    private TemplateListEndpoints() {
    }

    static void register(SaasServer server) {
        server.route(HttpUri.DECORATION_TEMP_LIST, Sign.LOGGED_IN, request -> {
            String[] names = SaasState.dataDir().toFile()
                    .list((dir, name) -> name.startsWith("decoration_")
                            && !name.startsWith("decoration_default_") && name.endsWith(".json"));
            Arrays.sort(names);
            JsonArray templates = new JsonArray();
            for (String name : names) {
                JsonObject stored = server.state().load(name).getAsJsonObject();
                JsonObject template = new JsonObject();
                for (String field : new String[]{"templateId", "templateName", "decoType"}) {
                    template.add(field, stored.get(field));
                }
                templates.add(template);
            }
            return SaasReply.ok(templates);
        });
    }
}
