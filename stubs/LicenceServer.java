// Stand-in for the licence server that EnvatoProduct posts to: it always refuses.
// It reads the request as the task sends it and answers a refusal in the shape the task reads;
// it never answers success and holds no key or token. Listens on 127.0.0.1 only.
// Run: java -cp <gson jar> stubs/LicenceServer.java <port>

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

public class LicenceServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LicenceServer::handle);
        server.start();
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + args[0] + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject request = JsonParser.parseString(new String(
                        Base64.getMimeDecoder().decode(formField(exchange, body, "data")), StandardCharsets.UTF_8)).getAsJsonObject();
                String apiRequest = request.get("api_request").getAsString();
                String code = request.get("key_request").getAsString();
                JsonObject refusal = new JsonObject();
                refusal.addProperty("success", "0");
                refusal.addProperty("MSG", code.isEmpty() ? "No purchase code given for " + apiRequest
                        : "Purchase code " + code + " is not valid for " + apiRequest);
                JsonArray list = new JsonArray();
                list.add(refusal);
                JsonObject main = new JsonObject();
                main.add("API_NAME", list);
                answer = main.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            // an unreadable request keeps no answer and gets an HTTP error below
        }
        if (answer == null) {
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 400 : 405, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    // The value of one field of a multipart/form-data body.
    private static String formField(HttpExchange exchange, String body, String name) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\"")) {
                return part.substring(split + 4).replaceAll("\r\n$", "");
            }
        }
        throw new IllegalArgumentException("no " + name + " field");
    }
}
