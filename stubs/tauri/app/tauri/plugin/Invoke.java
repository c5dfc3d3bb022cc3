// Stand-in for Tauri's Android library (not served by any registry here): one call from the page,
// answered exactly once through resolve or reject.
package app.tauri.plugin;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * Keeps one page call's raw JSON arguments; parseArgs builds the class by its no-argument
 * constructor and calls the one-argument setter named after each key, and only the first resolve
 * or reject reaches the reply.
 */
public class Invoke {
    private final String rawArgs;
    /** Receives (true, data) or (false, the error's message). */
    private final BiConsumer<Boolean, Object> reply;
    private final AtomicBoolean answered = new AtomicBoolean();

    public Invoke(String rawArgs, BiConsumer<Boolean, Object> reply) {
        this.rawArgs = rawArgs;
        this.reply = reply;
    }

    public String getRawArgs() {
        return rawArgs;
    }

    /** Fills an @InvokeArg class through its setters; an argument that is absent keeps its default. */
    public <T> T parseArgs(Class<T> type) throws Exception {
        T out = type.getDeclaredConstructor().newInstance();
        JSONObject args = new JSONObject(rawArgs);
        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterCount() != 1) continue;
                Class<?> p = method.getParameterTypes()[0];
                Object value;
                if (args.isNull(key)) {
                    if (p.isPrimitive()) break;
                    value = null;
                } else if (p == String.class) {
                    value = args.getString(key);
                } else if (p == int.class || p == Integer.class) {
                    value = args.getInt(key);
                } else if (p == long.class || p == Long.class) {
                    value = args.getLong(key);
                } else if (p == boolean.class || p == Boolean.class) {
                    value = args.getBoolean(key);
                } else {
                    value = args.get(key);
                }
                method.invoke(out, value);
                break;
            }
        }
        return out;
    }

    public void resolve(JSObject data) {
        if (answered.compareAndSet(false, true)) reply.accept(true, data == null ? new JSObject() : data);
    }

    public void reject(String message) {
        if (answered.compareAndSet(false, true)) reply.accept(false, message);
    }
}
