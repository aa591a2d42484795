// Stand-in for the device maker's server, which can't be had here: the correction account
// (NewPackageRequest), the session heartbeat (StationSession), the firmware version check
// (FileUtil.getVersionCall) and the firmware file. It listens on 127.0.0.1 on a free port (port 0);
// the tests and the example start it and point Config.apiUrl and Config.updateUrl at start()'s URL.
package com.lanlanix.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers from the data a test registers, per device serial ({@code device_sn} in the request):
 * <ul>
 * <li>POST /api/difference/account: {@code {"code":10000,"data":<registered data>}}; a refused or
 * unknown serial gets {@code {"code":1043,"message":"refused"}}, a garbled one a body that is not
 * JSON. The request's {@code coordinate_system} is kept per serial.</li>
 * <li>POST /api/difference/heart: {@code {"code":10000}}, or {@code {"code":1044,"message":"refused"}}
 * for a serial set to refuse heartbeats. Heartbeats are counted per serial.</li>
 * <li>POST /api/version/get: {@code {"code":10000,"data":{"url":".../firmware/firmware.bin",
 * "ext_code":...}}}, or {@code {"code":1045,"message":...}} when refused or no firmware is set.</li>
 * <li>GET /firmware/firmware.bin: the firmware bytes (with Content-Length), or 404 after
 * {@link #failDownload()}.</li>
 * </ul>
 */
public final class MakerServer {

    private static final String REFUSED = "{\"code\":1043,\"message\":\"refused\"}";
    private static final String FIRMWARE_PATH = "/firmware/firmware.bin";

    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> systems = new ConcurrentHashMap<>();
    private final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();
    private final Set<String> heartbeatRefused = ConcurrentHashMap.newKeySet();
    private volatile byte[] firmware;
    private volatile String extCode;
    private volatile String versionRefusal;
    private volatile boolean downloadFails;
    private HttpServer server;

    /** Answers the serial's account request with code 10000 and {@code dataJson} as "data". */
    public void account(String serial, String dataJson) {
        accounts.put(serial, "{\"code\":10000,\"data\":" + dataJson + "}");
    }

    /** Refuses the serial's account request (as an unknown serial is). */
    public void refuse(String serial) {
        accounts.put(serial, REFUSED);
    }

    /** Answers the serial's account request with a body that is not JSON. */
    public void garble(String serial) {
        accounts.put(serial, "<html>bad gateway</html>");
    }

    /** The coordinate_system of the serial's last account request, or null if none came. */
    public String coordinateSystem(String serial) {
        return systems.get(serial);
    }

    public void refuseHeartbeat(String serial) {
        heartbeatRefused.add(serial);
    }

    public int heartbeats(String serial) {
        return heartbeats.getOrDefault(serial, 0);
    }

    /** Offers {@code bytes} as the firmware, with the ext_code the version answer carries. */
    public void firmware(byte[] bytes, String extCode) {
        this.extCode = extCode;
        this.firmware = bytes.clone();
    }

    /** Refuses version requests with {@code message}. */
    public void refuseVersion(String message) {
        versionRefusal = message;
    }

    /** Makes the firmware download answer 404. */
    public void failDownload() {
        downloadFails = true;
    }

    /** Starts the server; returns its base URL, {@code http://127.0.0.1:<port>}. */
    public String start() throws IOException {
        server = Loopback.http("maker-server");
        String base = Loopback.base(server);
        server.createContext("/api/difference/account", x -> {
            String body = Loopback.body(x);
            String serial = String.valueOf(Loopback.field(body, "device_sn"));
            String system = Loopback.field(body, "coordinate_system");
            if (system != null) {
                systems.put(serial, system);
            }
            Loopback.json(x, accounts.getOrDefault(serial, REFUSED));
        });
        server.createContext("/api/difference/heart", x -> {
            String serial = String.valueOf(Loopback.field(Loopback.body(x), "device_sn"));
            heartbeats.merge(serial, 1, Integer::sum);
            Loopback.json(x, heartbeatRefused.contains(serial)
                    ? "{\"code\":1044,\"message\":\"refused\"}" : "{\"code\":10000}");
        });
        server.createContext("/api/version/get", x -> {
            Loopback.body(x);
            String refusal = firmware == null ? "no firmware" : versionRefusal;
            Loopback.json(x, refusal != null
                    ? "{\"code\":1045,\"message\":" + Loopback.quote(refusal) + "}"
                    : "{\"code\":10000,\"data\":{\"url\":" + Loopback.quote(base + FIRMWARE_PATH)
                            + ",\"ext_code\":" + Loopback.quote(extCode) + "}}");
        });
        server.createContext(FIRMWARE_PATH, x -> {
            byte[] bytes = firmware;
            if (downloadFails || bytes == null) {
                Loopback.reply(x, 404, "text/plain", "not found".getBytes());
            } else {
                Loopback.reply(x, 200, "application/octet-stream", bytes);
            }
        });
        return base;
    }

    public void stop() {
        server.stop(0);
    }
}
