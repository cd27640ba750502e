/*
 * The three servers that the remote switch asks, on one loopback port, set by stubs/servers.properties.
 * /ip is a small working replacement for the IP area lookup: it answers, in GBK, the area that the
 * settings give for the caller's address. /limit and /switch are plain stand-ins for the game's
 * area-limit and switch servers. JVM side only: the start runs it beside the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StandInServers {

    /** Starts the servers on a free loopback port and returns their base address. */
    public static String start(String settingsFile) throws IOException {
        final Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ip", exchange -> {
            String[] area = settings.getProperty("area." + exchange.getRemoteAddress().getAddress().getHostAddress(), ",").split(",", 2);
            answer(exchange, "{\"pro\":\"" + area[0] + "\",\"city\":\"" + area[1] + "\"}", "GBK");
        });
        server.createContext("/limit", exchange -> {
            Map<String, String> form = form(exchange);
            List<String> limited = Arrays.asList(settings.getProperty("limited", "").split(","));
            boolean limit = false;
            for (String field : new String[] {"pro1", "pro2", "city1", "city2"}) {
                limit |= limited.contains(URLDecoder.decode(form.getOrDefault(field, ""), "UTF-8"));
            }
            answer(exchange, limit ? "1" : "0", "UTF-8");
        });
        server.createContext("/switch", exchange -> {
            if (!Arrays.asList(settings.getProperty("keys", "").split(",")).contains(form(exchange).get("k"))) {
                answer(exchange, "{\"state\":0}", "UTF-8");
                return;
            }
            StringBuilder data = new StringBuilder();
            for (int i = 1; i <= 8; i++) {
                data.append(i == 1 ? "" : ",").append("\"a").append(i).append("\":").append(settings.getProperty("a" + i, "0"));
            }
            answer(exchange, "{\"state\":1,\"data\":{" + data + "}}", "UTF-8");
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text, String charset) throws IOException {
        byte[] bytes = text.getBytes(charset);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
