/*
 * Assembles the order body from its three parts. Each part renders its own JSONObject, and
 * toJsonString joins them under fixed keys.
 */
package solutions.simple.sdk.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The order SimpleSDK sends to the order API: the app, the transaction and, when known, the
 * device.
 */
public class OrderRequest {
    private final OrderRequestApp app;
    private final OrderRequestData data;
    private final OrderRequestMeta meta;

    public OrderRequest(@NonNull OrderRequestApp app, @NonNull OrderRequestData data, @Nullable OrderRequestMeta meta) {
        this.app = app;
        this.data = data;
        this.meta = meta;
    }

    public OrderRequestApp getApp() {
        return app;
    }

    public OrderRequestData getData() {
        return data;
    }

    /**
     * {"app":{..},"data":{..},"meta":{..}}; "meta" is left out when there is none, and a field
     * without a value is written as null.
     */
    public String toJsonString() {
        Map<String, Object> json = new LinkedHashMap<>();
        // app and data are marked NonNull in the constructor; a null here throws
        // NullPointerException at this call.
        json.put("app", app.toJson());
        json.put("data", data.toJson());
        if (meta != null) {
            json.put("meta", meta.toJson());
        }
        // Each call rebuilds the JSON from the parts, so a setter used on a part after
        // construction shows up in the next string.
        return new JSONObject(json).toString();
    }
}
