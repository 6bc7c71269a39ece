/*
 * Stand-in for update.example's /updatesoft.aspx: for the id named in stubs/data/update.txt it
 * answers with that latest release in the XML UpdateMeta.parse reads (one child element per field:
 * versionCode, versionName, features, url). Another id gets 404.
 */
package com.dravinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class UpdateSoftHandler implements HttpHandler {
    private static final String[] FIELDS = {"versionCode", "versionName", "features", "url"};

    private final File dataFile;

    UpdateSoftHandler(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> release = read();
        String id = StandInServer.query(exchange.getRequestURI().getRawQuery()).get("id");
        if (id == null || !id.equals(release.get("id"))) {
            StandInServer.send(exchange, 404, "No release for id " + id);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
        for (String field : FIELDS) {
            xml.append(WeatherHandler.element(field, release.get(field)));
        }
        xml.append("</update>\n");
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** update.txt: one name=value line per field; lines starting with # are comments. */
    private Map<String, String> read() throws IOException {
        Map<String, String> release = new HashMap<String, String>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                release.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return release;
    }
}
