/*
 * Serves the weather of the place in a local CSV nearest to the asked coordinates, where the real
 * endpoint checks that appid is a valid key and returns many more fields; here any non-empty appid
 * passes and only the weather id, both temperatures and the name come back.
 */
package com.dralanix.fl.app.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weather service, on this machine at the app's weather_server_url. GET
 * data/2.5/weather?appid=&amp;lat=&amp;lon= answers for the place in stubs/weather/places.csv
 * nearest to the latitude and longitude asked (read when asked): {weather: [{id}], main:
 * {temp_min, temp_max}} with temperatures in kelvin. A request without an appid is refused.
 */
public class WeatherServer {

    private static HttpServer server;

    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) {
            return;
        }
        URI base = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            if (query.getOrDefault("appid", "").isEmpty()) {
                VersionServer.respond(exchange, 401, new byte[0]);
                return;
            }
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String line : Files.readAllLines(Paths.get("stubs", "weather", "places.csv"), StandardCharsets.UTF_8)) {
                String[] place = line.split(",");
                if (line.startsWith("#") || place.length < 6) {
                    continue;
                }
                double dLat = Double.parseDouble(place[1]) - lat, dLon = Double.parseDouble(place[2]) - lon;
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = place;
                }
            }
            JsonObject weather = new JsonObject();
            JsonObject id = new JsonObject();
            id.addProperty("id", Integer.parseInt(nearest[3]));
            JsonArray list = new JsonArray();
            list.add(id);
            weather.add("weather", list);
            JsonObject main = new JsonObject();
            main.addProperty("temp_min", Double.parseDouble(nearest[4]));
            main.addProperty("temp_max", Double.parseDouble(nearest[5]));
            weather.add("main", main);
            weather.addProperty("name", nearest[0]);
            VersionServer.respond(exchange, 200, weather.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }
}
