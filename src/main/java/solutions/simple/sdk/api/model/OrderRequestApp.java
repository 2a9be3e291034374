/*
 * The id starts as null. Because toJson reads the field when it is called, a setId made any time
 * before that call is included.
 */
package solutions.simple.sdk.api.model;

import org.json.JSONObject;

import java.util.Collections;

/**
 * The app placing the order, known by its Mimopay app id.
 */
public class OrderRequestApp {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    JSONObject toJson() {
        return new JSONObject(Collections.singletonMap("id", id));
    }
}
