/*
 * Wraps an org.json JSONObject and converts its JSONException into JsonException, so callers
 * handle one checked type. Nested objects and arrays come back wrapped as JsonResponse and
 * ApiObject. They share the underlying JSON rather than copying it, so put and remove on a nested
 * wrapper also change the parent.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSON object from a server reply, over Android's org.json.
 */
public class JsonResponse {

    private final JSONObject object;

    public JsonResponse(String json) throws JsonException {
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Package-private, so ApiObject and wrap can share an existing object without reparsing it.
     */
    JsonResponse(JSONObject object) {
        this.object = object;
    }

    /** Wraps nested objects and arrays; other values are returned as they are. */
    static Object wrap(Object value) {
        if (value instanceof JSONObject) return new JsonResponse((JSONObject) value);
        if (value instanceof JSONArray) return new ApiObject((JSONArray) value);
        return value;
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public boolean hasKey(String key) {
        return object.has(key);
    }

    /**
     * Throws when the key is missing. A JSON null comes back as JSONObject.NULL, unwrapped.
     */
    public Object get(String key) throws JsonException {
        try {
            return wrap(object.get(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * org.json turns non-string values into text, so the number 5 comes back as "5"; only a
     * missing key throws.
     */
    public String getString(String key) throws JsonException {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Never throws: a missing key gives an empty string instead of an exception, and
     * getOptionalString behaves the same.
     */
    public String optString(String key) {
        return object.optString(key);
    }

    public String getOptionalString(String key) {
        return object.optString(key);
    }

    /**
     * As in org.json's getInt, a double is truncated (3.9 gives 3) and a numeric string is parsed;
     * other values throw.
     */
    public int getInt(String key) throws JsonException {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key) throws JsonException {
        try {
            return object.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonResponse getObject(String key) throws JsonException {
        try {
            return new JsonResponse(object.getJSONObject(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonResponse getJsonResponse(String key) throws JsonException {
        return getObject(key);
    }

    public ApiObject getArray(String key) throws JsonException {
        try {
            return new ApiObject(object.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public Iterator<String> keys() {
        return object.keys();
    }

    public Object remove(String key) {
        return object.remove(key);
    }

    /**
     * A JsonResponse value is stored as its inner JSONObject, so the output nests real JSON.
     * Returns this, so puts can be chained.
     */
    public JsonResponse put(String key, Object value) throws JsonException {
        try {
            object.put(key, value instanceof JsonResponse ? ((JsonResponse) value).object : value);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
