/*
 * Stand-in for the Mimopay order API server (POST /sdk/order at Constant.PRODUCTION or SANDBOX),
 * which can't be had here: a small HTTP server on 127.0.0.1 that checks the order's signature the
 * way SignatureHelper.getRestApiSignature makes it, and answers every good new order with an SMS
 * payment to its own destination number. Started alone (README.md):
 *     mvn -q compile exec:java@order-api -Dexec.args="<port> <sdk key>"
 */
package orderapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderApiServer {
    /**
     * Seconds an ORDER_CREATED answer gives the payment.
     */
    public static final int TIMER_SECONDS = 60;

    private static final String DESTINATION = "98765";
    private static final int METHOD_SMS = 3;

    private final String key;
    private final HttpServer server;
    private final Set<String> transactionIds = new HashSet<>();

    /**
     * Port 0 takes any free port; getAddress tells which.
     */
    public OrderApiServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sdk/order", this::order);
    }

    public static void main(String[] args) throws IOException {
        OrderApiServer server = new OrderApiServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("Order API replacement at " + server.getAddress() + "/sdk/order");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Checked in this order: the X-Api-Sign header (INVALID_MAC), the body as JSON
     * (INVALID_PAYLOAD), app.id and data.id (MISSING_PARAMETERS), a transaction id already ordered
     * (DUPLICATED_TRANS_ID); else ORDER_CREATED.
     */
    private void order(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (!sign(body).equals(exchange.getRequestHeaders().getFirst("X-Api-Sign"))) {
            answer(exchange, 401, "INVALID_MAC", "The signature does not match the order.", null);
            return;
        }

        JSONObject order;
        try {
            order = new JSONObject(body);
        } catch (JSONException e) {
            answer(exchange, 400, "INVALID_PAYLOAD", "The order is not a JSON object.", null);
            return;
        }

        String appId = id(order, "app");
        String transactionId = id(order, "data");
        if (appId.isEmpty() || transactionId.isEmpty()) {
            answer(exchange, 400, "MISSING_PARAMETERS", "The app id or the transaction id is missing.", null);
            return;
        }

        synchronized (transactionIds) {
            if (!transactionIds.add(transactionId)) {
                answer(exchange, 409, "DUPLICATED_TRANS_ID", "Transaction " + transactionId + " was ordered before.", null);
                return;
            }
        }

        try {
            answer(exchange, 200, "ORDER_CREATED", "Send the SMS to pay.", new JSONObject()
                    .put("method", METHOD_SMS)
                    .put("destination", DESTINATION)
                    .put("content", "PAY " + transactionId)
                    .put("timer", TIMER_SECONDS));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * HMAC-SHA256 with the key over the Base64 text of the UTF-8 body, as lowercase hex.
     */
    private String sign(String body) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = hmac.doFinal(Base64.getEncoder().encode(body.getBytes(StandardCharsets.UTF_8)));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The "id" text of the object under name, or "" when there is none.
     */
    private static String id(JSONObject order, String name) {
        JSONObject object = order.optJSONObject(name);
        return object == null || object.isNull("id") ? "" : object.optString("id");
    }

    /**
     * {"status":..,"message":..} with the fields of payment, if any.
     */
    private static void answer(HttpExchange exchange, int code, String status, String message, JSONObject payment)
            throws IOException {
        byte[] json;
        try {
            json = (payment != null ? payment : new JSONObject()).put("status", status).put("message", message)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
