// Stand-in for Tauri's Android library (not served by any registry here): a JSON array for replies.
package app.tauri.plugin;

import java.util.Collection;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray(Collection<?> items) {
        super(items);
    }
}
