/*
 * Stand-in for the Mimopay order API server (POST /sdk/order at Constant.PRODUCTION or SANDBOX),
 * which can't be had here: a small HTTP server on 127.0.0.1 that checks the order's signature the
 * way SignatureHelper.getRestApiSignature makes it, and answers every good new order with an SMS
 * payment to its own destination number. JDK only, so it also runs alone:
 *     java stubs/orderapi/OrderApiServer.java <port> <sdk key>
 */
package orderapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
            answer(exchange, 401, "INVALID_MAC", "The signature does not match the order.", "");
            return;
        }

        Object order;
        try {
            order = new Json(body).read();
        } catch (RuntimeException e) {
            order = null;
        }
        if (!(order instanceof Map)) {
            answer(exchange, 400, "INVALID_PAYLOAD", "The order is not a JSON object.", "");
            return;
        }

        Object appId = field((Map<?, ?>) order, "app");
        Object transactionId = field((Map<?, ?>) order, "data");
        if (!(appId instanceof String) || ((String) appId).isEmpty()
                || !(transactionId instanceof String) || ((String) transactionId).isEmpty()) {
            answer(exchange, 400, "MISSING_PARAMETERS", "The app id or the transaction id is missing.", "");
            return;
        }

        synchronized (transactionIds) {
            if (!transactionIds.add((String) transactionId)) {
                answer(exchange, 409, "DUPLICATED_TRANS_ID", "Transaction " + transactionId + " was ordered before.", "");
                return;
            }
        }

        answer(exchange, 200, "ORDER_CREATED", "Send the SMS to pay.",
                ",\"method\":" + METHOD_SMS
                        + ",\"destination\":" + quote(DESTINATION)
                        + ",\"content\":" + quote("PAY " + transactionId)
                        + ",\"timer\":" + TIMER_SECONDS);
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
     * The "id" of the object under name, or null.
     */
    private static Object field(Map<?, ?> order, String name) {
        Object object = order.get(name);
        return object instanceof Map ? ((Map<?, ?>) object).get("id") : null;
    }

    private static void answer(HttpExchange exchange, int code, String status, String message, String more) throws IOException {
        byte[] json = ("{\"status\":" + quote(status) + ",\"message\":" + quote(message) + more + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    /**
     * Reads one JSON value: objects as Maps, arrays as Lists, strings as Strings, true and false as
     * Booleans, null as null, numbers as their text. Anything else throws IllegalArgumentException.
     */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            space();
            if (at != text.length()) {
                throw new IllegalArgumentException("text after the value at " + at);
            }
            return value;
        }

        private Object value() {
            space();
            char c = peek();
            if (c == '{') {
                at++;
                Map<String, Object> object = new LinkedHashMap<>();
                space();
                if (peek() == '}') {
                    at++;
                    return object;
                }
                do {
                    space();
                    String name = string();
                    space();
                    expect(':');
                    object.put(name, value());
                    space();
                } while (next() == ',');
                if (text.charAt(at - 1) != '}') {
                    throw new IllegalArgumentException("'}' expected at " + (at - 1));
                }
                return object;
            }
            if (c == '[') {
                at++;
                List<Object> array = new ArrayList<>();
                space();
                if (peek() == ']') {
                    at++;
                    return array;
                }
                do {
                    array.add(value());
                    space();
                } while (next() == ',');
                if (text.charAt(at - 1) != ']') {
                    throw new IllegalArgumentException("']' expected at " + (at - 1));
                }
                return array;
            }
            if (c == '"') {
                return string();
            }
            for (String literal : new String[]{"true", "false", "null"}) {
                if (text.startsWith(literal, at)) {
                    at += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw new IllegalArgumentException("value expected at " + start);
            }
            return number;
        }

        private String string() {
            expect('"');
            StringBuilder string = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c == '\\') {
                    char escaped = next();
                    int index = "\"\\/bfnrt".indexOf(escaped);
                    if (escaped == 'u') {
                        string.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    } else if (index >= 0) {
                        string.append("\"\\/\b\f\n\r\t".charAt(index));
                    } else {
                        throw new IllegalArgumentException("bad escape at " + (at - 1));
                    }
                } else {
                    string.append(c);
                }
            }
            return string.toString();
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + (at - 1));
            }
        }

        private char next() {
            char c = peek();
            at++;
            return c;
        }

        private char peek() {
            if (at >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return text.charAt(at);
        }

        private void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
        }
    }
}
