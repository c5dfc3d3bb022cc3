// Stand-in for Tauri's Rust core: reads a message the page posted through the ipc bridge,
// {"id": any, "cmd": "plugin:<name>|<command>", "args": {...}}, runs it through PluginManager and sends
// the reply, {"id", "cmd", "ok", and "data" or "error"}, back to the page.
package com.symeto.android;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class Rust {
    /** The page's end of the bridge: receives (webview label, reply). Whoever plays the page sets it. */
    public static volatile BiConsumer<String, String> page = (webviewId, reply) -> { };

    private Rust() {
    }

    public static void ipc(String webviewId, String url, String message) {
        JSONObject call;
        try {
            call = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        String cmd = call.optString("cmd");
        Object id = call.opt("id");
        JSONObject args = call.optJSONObject("args");
        int bar = cmd.indexOf('|');
        String plugin = cmd.startsWith("plugin:") && bar > 0 ? cmd.substring(7, bar) : "";
        Invoke invoke = new Invoke(args == null ? "{}" : args.toString(), (ok, data) -> {
            try {
                JSONObject reply = new JSONObject().put("id", id).put("cmd", cmd).put("ok", ok)
                        .put(ok ? "data" : "error", data);
                page.accept(webviewId, reply.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        PluginManager.run(plugin, cmd.substring(bar + 1), invoke);
    }
}
