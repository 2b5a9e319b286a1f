// Stand-in for the SaaS back end: the speech endpoint, speaking a text with espeak-ng. Test code.
package com.talvatia.stub.saas;

import com.google.gson.JsonObject;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.stub.saas.SaasServer.Sign;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * SPEECH_CLIP: {"language", "text"} gives obj {"audio": the clip, Base64}, the text spoken by
 * Debian's espeak-ng (a WAV file) in the voice of the language: zh cmn, yue, en, id (or in),
 * ja, espeak-ng's default voice otherwise. An empty text is refused.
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
                    speak(voice(request.str("language")), request.str("text"))));
            return SaasReply.ok(clip);
        });
    }

    /** The espeak-ng voice of a language tag such as "zh-CN"; null for the default voice. */
    private static String voice(String language) {
        String primary = language.split("[-_]")[0].toLowerCase(Locale.ROOT);
        switch (primary) {
            case "zh":
                return "cmn";
            case "in":
                return "id";
            case "yue":
            case "en":
            case "id":
            case "ja":
                return primary;
            default:
                return null;
        }
    }

    /** The WAV file that espeak-ng writes for text, which it reads from its standard input. */
    private static byte[] speak(String voice, String text) throws IOException, InterruptedException {
        Path wav = Files.createTempFile("speech", ".wav");
        try {
            List<String> command = new ArrayList<>(List.of("espeak-ng", "--stdin", "-w", wav.toString()));
            if (voice != null) {
                command.add("-v");
                command.add(voice);
            }
            Process process = new ProcessBuilder(command).inheritIO()
                    .redirectInput(ProcessBuilder.Redirect.PIPE).start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (process.waitFor() != 0 || Files.size(wav) == 0) {
                throw new IOException("espeak-ng failed for: " + text);
            }
            return Files.readAllBytes(wav);
        } finally {
            Files.delete(wav);
        }
    }
}
