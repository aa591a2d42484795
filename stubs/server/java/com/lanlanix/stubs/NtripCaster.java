// Stand-in for an NTRIP caster (NTRIP v1), which can't be had here; NtripConnector logs in to it.
// It listens on 127.0.0.1 on a free port (port 0); the tests and the example start it and give
// start()'s port to setAccount or to an "ntrip" account of MakerServer.
package com.lanlanix.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one mount point. A request other than {@code GET /<mount>} with the right
 * {@code Authorization: Basic} credentials gets {@code HTTP/1.0 401 Unauthorized} and is closed;
 * the right one gets {@code ICY 200 OK}. After that, each line the client sends is kept (see
 * {@link #ggas()}) and a GGA with a position is answered with an RTCM 1005 frame for that position
 * ({@link Rtcm1005#fromGga}); other lines get nothing.
 */
public final class NtripCaster {

    private final String mount;
    private final String authorization;
    private final List<String> ggas = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;

    public NtripCaster(String mount, String user, String password) {
        this.mount = mount;
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts listening; returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Loopback.daemon("ntrip-caster", () -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    if (server.isClosed()) {  // stop() ran before the add: it did not see this one
                        client.close();
                        return;
                    }
                    Loopback.daemon("ntrip-caster-client", () -> serve(client));
                } catch (IOException e) {
                    return;  // closed by stop()
                }
            }
        });
        return server.getLocalPort();
    }

    /** Closes the server and every client connection, as a caster going away would. */
    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** How many clients are connected now. */
    public int connections() {
        return clients.size();
    }

    /** The lines received after login (the client's GGA sentences), oldest first. */
    public List<String> ggas() {
        synchronized (ggas) {
            return new ArrayList<>(ggas);
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = client.getOutputStream();
            String request = in.readLine();
            String auth = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Authorization:", 0, 14)) {
                    auth = line.substring(14).trim();
                }
            }
            if (request == null || !request.startsWith("GET /" + mount + " ") || !authorization.equals(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isEmpty()) {
                    continue;
                }
                synchronized (ggas) {
                    ggas.add(line);
                }
                byte[] frame;
                try {
                    frame = Rtcm1005.fromGga(line);
                } catch (IllegalArgumentException e) {
                    frame = null;  // not a GGA, or a field that does not parse
                }
                if (frame != null) {
                    out.write(frame);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away, or stop() closed the socket
        } finally {
            clients.remove(client);
        }
    }
}
