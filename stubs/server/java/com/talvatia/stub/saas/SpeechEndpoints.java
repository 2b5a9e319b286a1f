// Stand-in for the SaaS back end: the speech endpoint, which speaks a text as an MP3 clip. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonObject;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.stub.saas.SaasServer.Sign;

import java.nio.file.Files;
import java.util.Base64;

/**
 * SPEECH_CLIP: {"language", "text"} gives obj {"audio": the clip, Base64}. Every text gets the
 * same short tone, speech_clip.mp3 of the data folder; an empty text is refused.
 */
final class SpeechEndpoints {

    private SpeechEndpoints() {
    }

    static void register(SaasServer server) {
        server.route(HttpUri.SPEECH_CLIP, Sign.NONE, request -> {
            if (request.str("text").isEmpty()) {
                return SaasReply.fail("SPEECH_EMPTY", "文本为空");
            }
            JsonObject clip = new JsonObject();
            clip.addProperty("audio", Base64.getEncoder().encodeToString(
                    Files.readAllBytes(SaasState.dataDir().resolve("speech_clip.mp3"))));
            return SaasReply.ok(clip);
        });
    }
}
