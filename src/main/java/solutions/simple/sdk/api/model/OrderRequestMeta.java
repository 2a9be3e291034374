/*
 * Collects device details through setters and renders all four of them under the keys model,
 * androidId, mcc and mnc. Any field that was never set stays null and still gets its key, so the
 * object always has the same four keys.
 */
package solutions.simple.sdk.api.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device the order comes from.
 */
public class OrderRequestMeta {
    private String model;
    private String androidId;
    private String mcc;
    private String mnc;

    public void setModel(String model) {
        this.model = model;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    JSONObject toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("model", model);
        json.put("androidId", androidId);
        json.put("mcc", mcc);
        json.put("mnc", mnc);
        return new JSONObject(json);
    }
}
