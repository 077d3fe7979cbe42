/*
 * Stand-in for the invoice cloud: a small loopback HTTP server. /api/getAppToken.do checks appId
 * and appSecuret and issues an app token; /api/login.do checks an issued app token and the user
 * and issues an access token. Wrong input answers state "error" with errorMsg.
 */
package invoicecloud;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InvoiceCloudServer {

    private final String appId;
    private final String appSecret;
    private final String user;
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public InvoiceCloudServer(int port, String appId, String appSecret, String user) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.user = user;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/getAppToken.do", exchange -> answer(exchange, appToken(read(exchange))));
        server.createContext("/api/login.do", exchange -> answer(exchange, login(read(exchange))));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject appToken(JSONObject request) {
        if (!appId.equals(request.getString("appId")) || !appSecret.equals(request.getString("appSecuret"))) {
            return error("appId or appSecuret is wrong");
        }
        String token = UUID.randomUUID().toString();
        appTokens.add(token);
        return success("app_token", token);
    }

    private JSONObject login(JSONObject request) {
        if (!appTokens.contains(request.getString("apptoken"))) {
            return error("apptoken is invalid");
        }
        if (!user.equals(request.getString("user"))) {
            return error("user " + request.getString("user") + " is unknown");
        }
        return success("access_token", UUID.randomUUID().toString());
    }

    private static JSONObject success(String key, String token) {
        JSONObject data = new JSONObject();
        data.put(key, token);
        JSONObject response = new JSONObject();
        response.put("state", "success");
        response.put("data", data);
        return response;
    }

    private static JSONObject error(String message) {
        JSONObject response = new JSONObject();
        response.put("state", "error");
        response.put("errorMsg", message);
        return response;
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return request == null ? new JSONObject() : request;
    }

    private static void answer(HttpExchange exchange, JSONObject response) throws IOException {
        byte[] body = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
