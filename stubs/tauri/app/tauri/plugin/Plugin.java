// Stand-in for Tauri's Android library (not served by any registry here): a plugin's lifecycle hooks,
// and runtime permission requests answered through a @PermissionCallback method.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Plugin {
    private static final AtomicInteger requestCodes = new AtomicInteger(100);
    private final Activity host;
    /** Request code -> the Invoke and the callback's name, until the user answers. */
    private final Map<Integer, Object[]> pending = new ConcurrentHashMap<>();

    public Plugin(Activity activity) {
        this.host = activity;
    }

    public void load(WebView webView) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onResume(AppCompatActivity activity) {
    }

    /** Asks for the permissions that @TauriPlugin gives the alias; the answer goes to callbackName. */
    public void requestPermissionForAlias(String alias, Invoke invoke, String callbackName) {
        TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
        for (Permission permission : plugin == null ? new Permission[0] : plugin.permissions()) {
            if (permission.alias().equals(alias)) {
                int code = requestCodes.incrementAndGet();
                pending.put(code, new Object[]{invoke, callbackName});
                Activity activity = PluginManager.foreground != null ? PluginManager.foreground : host;
                ActivityCompat.requestPermissions(activity, permission.strings(), code);
                return;
            }
        }
        invoke.reject("unknown permission alias: " + alias);
    }

    /** Called by the host activity once the user has answered a permission prompt. */
    public void onRequestPermissionsResult(int requestCode) {
        Object[] request = pending.remove(requestCode);
        if (request == null) return;
        Invoke invoke = (Invoke) request[0];
        try {
            Method callback = getClass().getDeclaredMethod((String) request[1], Invoke.class);
            callback.setAccessible(true);
            callback.invoke(this, invoke);
        } catch (Exception e) {
            invoke.reject(String.valueOf(e));
        }
    }
}
