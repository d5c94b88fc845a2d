/*
 * Wraps an org.json JSONArray and turns org.json's checked JSONException into JsonException;
 * elements are read back as JsonResponse objects.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array from a server reply (most ns-api reads answer with one), over Android's org.json.
 */
public class ApiObject {

    private final JSONArray array;

    public ApiObject(String json) throws JsonException {
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Package-private: JsonResponse uses it to wrap a nested array without parsing it again.
     */
    ApiObject(JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public int size() {
        return array.length();
    }

    /**
     * Throws JsonException when the index is out of range or the element is not an object. get and
     * getJsonResponse give the same result, as do length and size.
     */
    public JsonResponse getObject(int index) throws JsonException {
        try {
            return new JsonResponse(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonResponse getJsonResponse(int index) throws JsonException {
        return getObject(index);
    }

    public JsonResponse get(int index) throws JsonException {
        return getObject(index);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
