/*
 * org.json helpers: a key check that treats an explicit JSON null as missing, and JSONArray to
 * String[] conversion.
 */
package solutions.simple.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

    public static boolean hasValue(JSONObject object, String key) {
        return object.has(key) && !object.isNull(key);
    }

    /**
     * Null in gives null out; each element is read with optString.
     */
    public static String[] getStringArray(JSONArray array) {
        String[] result = null;
        if (array != null) {
            int length = array.length();
            result = new String[length];
            for (int i = 0; i < length; i++) {
                result[i] = array.optString(i);
            }
        }
        return result;
    }
}
