/*
 * Stand-in for the union auth server, for the tests and the example: an HTTP server on 127.0.0.1 on a
 * free port. GET <base>/appQrcode.php hands out a fresh challenge; a POST to its submit address checks
 * that "resp" is sid's signature, through the engine, of the text the client must sign: rand + url,
 * then the device part that hashtype and didsync choose, made from the device id this server knows.
 */
package com.velrolor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UnionAuthServerStandIn {
    private final HttpServer server;
    private final String hashtype, deviceId;
    private final int didsync;
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public UnionAuthServerStandIn(String hashtype, int didsync, String deviceId) throws IOException {
        this.hashtype = hashtype;
        this.didsync = didsync;
        this.deviceId = deviceId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appQrcode.php", this::challenge);
        server.createContext("/auth", this::submit);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void challenge(HttpExchange exchange) throws IOException {
        try {
            String rand = new BigInteger(128, random).toString(16);
            challenges.add(rand);
            JSONObject data = new JSONObject().put("ver", 1).put("url", getBaseUrl() + "/auth").put("rand", rand)
                    .put("ibcversion", 1).put("domain", "").put("ibcurl", "").put("hashtype", hashtype)
                    .put("didsync", didsync);
            answer(exchange, new JSONObject().put("code", 1).put("data", data.toString()));
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private void submit(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String rand = request.getString("rand");
            String reason = null;
            if (!challenges.remove(rand)) {
                reason = "unknown challenge";
            } else {
                String devicePart = didsync != 0 || !(hashtype.equals("none") || hashtype.equals("sha256")) ? deviceId
                        : hashtype.equals("sha256") ? UnionTools.getSHA256StrJava(deviceId) : "";
                byte[] plain = (rand + getBaseUrl() + "/auth" + devicePart).getBytes(StandardCharsets.UTF_8);
                byte[] signature = Base64.getDecoder().decode(request.getString("resp"));
                try {
                    SecurityEngine.getInstance().CryptVerifySignData(plain, plain.length, signature, signature.length, request.getString("sid"));
                } catch (SecurityEngineException e) {
                    reason = "signature refused: " + e.getStatus();
                }
            }
            answer(exchange, new JSONObject().put("code", reason == null ? 1 : 0).put("msg", reason == null ? "ok" : reason));
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
