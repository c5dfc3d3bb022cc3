// Stand-in for Tauri's Android library (not served by any registry here): the loaded plugins, and the
// routing of a command by name to its plugin's @Command method.
package app.tauri.plugin;

import android.app.Activity;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    /** The resumed activity, else null. */
    public static volatile Activity foreground;

    private static final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    public static void load(String name, Plugin plugin) {
        plugins.put(name, plugin);
    }

    public static Plugin get(String name) {
        return plugins.get(name);
    }

    public static void run(String pluginName, String command, Invoke invoke) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            invoke.reject("plugin not loaded: " + pluginName);
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)) {
                try {
                    method.invoke(plugin, invoke);
                } catch (InvocationTargetException e) {
                    invoke.reject(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    invoke.reject(String.valueOf(e));
                }
                return;
            }
        }
        invoke.reject("unknown command: " + command);
    }
}
