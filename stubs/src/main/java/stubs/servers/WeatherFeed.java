/*
 * Stand-in for the weather RSS feed: answers forecastrss?w=<woeid>&u=<c|f> with the sunrise and sunset given at its start.
 * Start: java -cp stubs/target/classes stubs.servers.WeatherFeed <port> "<sunrise, e.g. 7:12 am>" "<sunset, e.g. 4:05 pm>"
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WeatherFeed {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/forecastrss", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            System.out.println("Forecast requested: " + query);
            // The location and unit in the query are only echoed, so every answer carries the same
            // sunrise and sunset given at start and no conditions or forecast, unlike the real
            // feed.
            String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel>"
                    + "<title>Weather stand-in</title><description>Forecast for " + query.replace("&", "&amp;") + "</description>"
                    + "<yweather:astronomy sunrise=\"" + args[1] + "\" sunset=\"" + args[2] + "\"/>"
                    + "</channel></rss>";
            byte[] answer = rss.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Weather feed stand-in listening on http://127.0.0.1:" + args[0]);
    }
}
