/*
 * Stand-in for the IFTTT Maker receiver: an HTTPS server that logs each trigger name, key and JSON body.
 * Start: java -cp stubs/target/classes stubs.servers.IftttMakerReceiver <port> <keystore.p12> <password>
 */
package stubs.servers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IftttMakerReceiver {

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/trigger/", exchange -> {
            // /trigger/<event>/with/key/<key>
            String[] path = exchange.getRequestURI().getPath().split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The key in the path is only printed, never checked, so any key gets 200 here, unlike
            // the real Maker service, which answers an unknown key with 401.
            boolean valid = path.length == 6 && path[3].equals("with") && path[4].equals("key");
            System.out.println(valid ? "Trigger " + java.net.URLDecoder.decode(path[2], StandardCharsets.UTF_8) + " (key " + path[5] + "): " + body : "Bad request " + exchange.getRequestURI());
            byte[] answer = (valid ? "Congratulations! You've fired the " + path[2] + " event" : "bad request").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(valid ? 200 : 400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("IFTTT Maker receiver stand-in listening on https://127.0.0.1:" + args[0]);
    }
}
