// Stand-in for the GNSS assistance service (u-blox AssistNow Online, GetOnlineData.ashx), which
// can't be had here; DeviceControllerImpl asks it with the phone's location. It listens on
// 127.0.0.1 on a free port (port 0); the tests and the example start it and set Config.assistUrl
// to start()'s URL.
package com.lanlanix.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers a request whose query carries {@code lat}, {@code lon} and {@code alt} (pairs split by
 * ';' or '&', as the library sends them) with an RTCM 1005 frame for that position
 * ({@link Rtcm1005#encode}); a missing alt counts as 0. A missing or bad lat or lon, or one out of
 * range, gets 400.
 */
public final class AssistServer {

    public static final String PATH = "/GetOnlineData.ashx";

    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    /** Requests answered with assistance bytes so far. */
    public int requests() {
        return requests.get();
    }

    /** Starts the server; returns the URL to set as Config.assistUrl. */
    public String start() throws IOException {
        server = Loopback.http("assist-server");
        server.createContext(PATH, x -> {
            Map<String, String> q = new HashMap<>();
            String query = x.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("[;&]")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            byte[] frame;
            try {
                frame = Rtcm1005.encode(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
                        Double.parseDouble(q.getOrDefault("alt", "0")));
            } catch (RuntimeException e) {  // NullPointerException, NumberFormatException, out of range
                Loopback.reply(x, 400, "text/plain", ("bad position: " + query).getBytes());
                return;
            }
            requests.incrementAndGet();
            Loopback.reply(x, 200, "application/octet-stream", frame);
        });
        return Loopback.base(server) + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
