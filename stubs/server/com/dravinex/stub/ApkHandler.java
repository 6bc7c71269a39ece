/*
 * Stand-in for the APK downloads of update.example and tools.example: serves the file
 * stubs/data/apk/<host>/<path> with its Content-Length. "Range: bytes=N-" gets 206 and the file
 * from byte N on (416 when N is at or past its end). A file that isn't there gets 404.
 */
package com.dravinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ApkHandler implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final File root;

    ApkHandler(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        File file = new File(new File(root, host), exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            StandInServer.send(exchange, 404, "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (!m.matches()) {
            StandInServer.send(exchange, 200, APK_TYPE, data);
        } else if (Long.parseLong(m.group(1)) >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            StandInServer.send(exchange, 416, APK_TYPE, new byte[0]);
        } else {
            int from = Integer.parseInt(m.group(1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            StandInServer.send(exchange, 206, APK_TYPE, Arrays.copyOfRange(data, from, data.length));
        }
    }
}
