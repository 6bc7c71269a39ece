/*
 * Stand-in for weather.example's /android/weather.aspx: looks the city up in stubs/data/weather.txt
 * and answers with the week around today (day 0 is yesterday) in the XML the app parses. A city
 * without data gets a well-formed answer with no weather in it.
 */
package com.dravinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class WeatherHandler implements HttpHandler {
    private static final String[] NOW_FIELDS = {"tempNow", "winNow", "windF", "shidu", "PMData", "PMsuggest", "warning"};

    private final File dataFile;

    WeatherHandler(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.query(exchange.getRequestURI().getRawQuery());
        String city = params.get("city");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resp>\n<weather>\n");
        List<String[]> lines = city == null ? null : read().get(city);
        if (lines != null) {
            Date now = new Date();
            xml.append(element("city", city));
            xml.append(element("RelTime", new SimpleDateFormat("HH:mm").format(now)));
            xml.append(element("tdtime", new SimpleDateFormat("yyyy年M月d日").format(now)));
            xml.append(element("intime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)));
            String[] current = lines.get(0);
            for (int i = 0; i < NOW_FIELDS.length && i < current.length; i++) {
                if (current[i].length() > 0) {
                    xml.append(element(NOW_FIELDS[i], current[i]));
                }
            }
            for (int day = 0; day + 1 < lines.size() && day < 7; day++) {
                String[] d = lines.get(day + 1);
                xml.append(element("weather" + day, d[0]));
                xml.append(element("temp" + day, d[1] + "℃~" + d[2] + "℃"));
                xml.append(element("wind" + day, d[3]));
                xml.append(element("windlevel" + day, d[4]));
            }
        }
        xml.append("</weather>\n</resp>\n");
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">\n";
    }

    /**
     * weather.txt: a line "[city]" starts a city; its first line holds the current values
     * (tempNow|winNow|windF|shidu|PMData|PMsuggest|warning), then one line a day from yesterday on
     * (description|high|low|wind|windlevel).
     */
    private Map<String, List<String[]>> read() throws IOException {
        Map<String, List<String[]>> cities = new LinkedHashMap<String, List<String[]>>();
        List<String[]> current = null;
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new ArrayList<String[]>();
                cities.put(line.substring(1, line.length() - 1), current);
            } else if (current != null) {
                current.add(line.split("\\|", -1));
            }
        }
        return cities;
    }
}
