/*
 * Stand-in for a ToughSwitch device: 8 PoE ports held in memory, answering the stand-in client library over HTTP.
 * Start: java -cp stubs/target/classes stubs.servers.ToughSwitchDevice <port> <mac> <username> <password>
 *   GET /mac, GET /port/N (off|24v|48v), PUT /port/N/<status>; wrong credentials get 401.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public class ToughSwitchDevice {
    private final String[] ports = new String[9];
    private final String mac;
    private final String authorization;
    private HttpServer server;

    public ToughSwitchDevice(String mac, String username, String password) {
        Arrays.fill(ports, "48v");
        this.mac = mac;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        new ToughSwitchDevice(args[1], args[2], args[3]).start(Integer.parseInt(args[0]));
        System.out.println("ToughSwitch device stand-in " + args[1] + " listening on 127.0.0.1:" + args[0]);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The status of a port (1 to 8), as the device reports it. */
    public synchronized String getPort(int port) {
        return ports[port];
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int code = 200;
        String body = "";
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else if (path.length == 2 && path[1].equals("mac")) {
            body = mac;
        } else if (path.length >= 3 && path[1].equals("port") && path[2].matches("[1-8]")) {
            int port = Integer.parseInt(path[2]);
            if (path.length == 4 && path[3].matches("off|24v|48v")) {
                ports[port] = path[3];
                System.out.println("Port " + port + " set to " + path[3]);
            }
            body = ports[port];
        } else {
            code = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
