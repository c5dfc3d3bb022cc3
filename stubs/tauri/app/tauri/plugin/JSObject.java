// Stand-in for Tauri's Android library (not served by any registry here): a JSON object for replies.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** A null value stays in the object as JSON null. */
    @Override
    public JSObject put(String name, Object value) throws JSONException {
        super.put(name, value == null ? JSONObject.NULL : value);
        return this;
    }
}
