/*
 * Stand-in for the servers the app calls, which can't be had here: weather.example (the weather
 * service), update.example (the update check and the update APK), tools.example (the tools' APKs)
 * and feedback.example (feedback, kept in stubs/data/feedback.txt). One small HTTP server answers
 * for all of them by path; the app's URLs stay as written and the JVM's proxy setting
 * (http.proxyHost/http.proxyPort) points them at this server.
 * Its data lives in files under stubs/data. Run alone: java com.dravinex.stub.StandInServer PORT
 */
package com.dravinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    private final HttpServer server;
    private final File dataDir;

    public StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android/weather.aspx", new WeatherHandler(new File(dataDir, "weather.txt")));
        server.createContext("/updatesoft.aspx", new UpdateSoftHandler(new File(dataDir, "update.txt")));
        server.createContext("/", new ApkHandler(new File(dataDir, "apk")));
        server.createContext("/android/feedback.aspx", new FeedbackHandler(new File(dataDir, "feedback.txt")));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    public void stop() {
        server.stop(0);
    }

    /** Points the JVM's plain http:// connections at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = new StandInServer(port, new File("stubs/data"));
        System.out.println("Stand-in server on 127.0.0.1:" + s.getPort());
    }

}
