/*
 * Stand-in for feedback.example's /android/feedback.aspx: decodes the posted form
 * (version, id, feedback) and appends each feedback to a file, answering 200; a form without
 * feedback gets 400.
 */
package com.dravinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class FeedbackHandler implements HttpHandler {
    private final File file;

    FeedbackHandler(File file) {
        this.file = file;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> form = StandInServer.query(new String(body, StandardCharsets.UTF_8));
        String feedback = form.get("feedback");
        if (feedback == null) {
            StandInServer.send(exchange, 400, "feedback missing");
            return;
        }
        String entry = "--- " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + " version=" + form.get("version") + " id=" + form.get("id") + "\n" + feedback + "\n";
        synchronized (this) {
            Files.write(file.toPath(), entry.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StandInServer.send(exchange, 200, "ok");
    }
}
