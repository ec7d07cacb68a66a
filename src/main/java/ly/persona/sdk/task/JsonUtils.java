/*
 * Converts between org.json values and Java lists and maps of strings, in both directions for
 * lists and one way for maps.
 */
package ly.persona.sdk.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * A null array gives an empty list.
     */
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        // The null test sits in the loop condition, so the loop never runs for a null array; each
        // element is added as text through optString.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public static JSONArray toJsonArray(List<String> list) {
        // A null list gives an empty array rather than null.
        return list == null ? new JSONArray() : new JSONArray(list);
    }

    /**
     * The map is mutable, and every value is kept as its text.
     */
    public static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        // Every key of the object is copied, and json must be non-null here.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers and booleans into text; for example, 5 becomes "5".
            map.put(key, json.optString(key));
        }
        return map;
    }
}
