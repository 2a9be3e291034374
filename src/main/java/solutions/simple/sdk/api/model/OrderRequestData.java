/*
 * Holds a transaction id, which setId can change, and a signature fixed at construction. Each call
 * to toJson renders both, id first and then signature.
 */
package solutions.simple.sdk.api.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transaction: its id and the signature of the app that orders it.
 */
public class OrderRequestData {
    private String id;
    private final String signature;

    public OrderRequestData(String id, String signature) {
        this.id = id;
        this.signature = signature;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    JSONObject toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("signature", signature);
        return new JSONObject(json);
    }
}
