// Part of the start (Start.java), not a test: plays the phone, the page and the system's side of Android for the
// app under Robolectric. Each event goes to `out` as one line: a reply, a notification posted, changed or removed,
// an activity the app starts, the service created or stopped.
package com.symeto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.symeto.android.DownloadQueue;
import com.symeto.android.DownloadService;
import com.symeto.android.Ipc;
import com.symeto.android.MainActivity;
import com.symeto.android.Rust;

import java.net.BindException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Phone {
    /** The licence server stand-in, started once and kept for the process. */
    public static HttpServer license;

    private final Consumer<String> out;
    private final Map<Integer, String> shown = new HashMap<>();
    private final AtomicInteger unanswered = new AtomicInteger();
    /** The page's script calls the bridge on WebView's own thread, as on Android. */
    private final ExecutorService bridge = Executors.newSingleThreadExecutor();
    private Application app;
    private Ipc ipc;
    private int startId;
    private int answered;
    private long clock = System.nanoTime();
    public ActivityController<MainActivity> activity;
    public ServiceController<DownloadService> service;

    public Phone(Consumer<String> out) {
        this.out = out;
    }

    /** Starts the app as Android would: with the launcher intent, or sharing a text when one is given. */
    public void boot(String shared, Path storage) throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (license == null) {
            try {
                license = LicenseServer.start(8471);
            } catch (BindException alreadyRunning) {
                // Another process serves it.
            }
        }
        // As on a fresh install of Android 15: notifications stay off until the permission is allowed.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        network("wifi");
        // The phone's shared storage, with its Download folder.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Android creates the manifest's providers when the process starts.
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        Rust.page = (webview, reply) -> {
            unanswered.decrementAndGet();
            out.accept("reply " + reply);
        };
        Intent launch = shared == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : share(shared);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView page = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        ipc = (Ipc) shadowOf(page).getJavascriptInterface("ipc");
    }

    /** What the page's script posts through the ipc bridge. */
    public void page(String message) {
        unanswered.incrementAndGet();
        bridge.submit(() -> ipc.postMessage(message));
    }

    private Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName(app, MainActivity.class.getName());
    }

    /** What the device and its user do. */
    public void phone(JSONObject message) throws Exception {
        switch (message.getString("phone")) {
            case "share":
                activity.newIntent(share(message.getString("text")));
                break;
            case "copy":
                app.getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("copied", message.getString("text")));
                break;
            case "network":
                network(message.getString("to"));
                break;
            case "home":
                activity.pause().stop();
                break;
            case "open":
                activity.restart().resume();
                break;
            case "stop":
                await(() -> Arrays.stream(shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications())
                        .filter(n -> n.getId() == DownloadService.NOTIFY_PROGRESS).findFirst().orElse(null))
                        .getNotification().actions[0].actionIntent.send();
                break;
            case "timeout":
                // Android calls onTimeout only when the foreground service's time limit runs out;
                // here the user's timeout event calls it at once, with the last start id given
                // out.
                await(() -> service).get().onTimeout(startId, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                break;
            case "permission":
                permission(message.getBoolean("allow"));
                break;
            case "signIn":
                // The stand-in for Google's sign-in service: it sets a YouTube session's cookies.
                for (String name : new String[]{"SAPISID", "LOGIN_INFO"}) {
                    CookieManager.getInstance().setCookie("https://www.youtube.com",
                            name + "=" + UUID.randomUUID() + "; Domain=.youtube.com; Path=/; Secure");
                }
                find(dialog().getWindow().getDecorView(), "完成").performClick();
                break;
            case "back":
                dialog().onBackPressed();
                break;
            case "wait":
                long until = System.nanoTime() + (long) (message.getDouble("seconds") * 1e9);
                while (System.nanoTime() < until) {
                    Thread.sleep(20);
                    pump();
                }
                break;
            default:
                out.accept("phone: unknown " + message);
        }
    }

    /** Waits, up to 20 seconds, for what the user acts on to show up. */
    public <T> T await(Supplier<T> what) throws InterruptedException {
        for (long until = System.nanoTime() + 20_000_000_000L; System.nanoTime() < until; pump()) {
            T found = what.get();
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new IllegalStateException("nothing to act on");
    }

    /** Waits until every call has its reply, no task runs and the service has stopped. */
    public void settle() throws InterruptedException {
        while (unanswered.get() > 0 || DownloadQueue.INSTANCE.isActive() || service != null) {
            Thread.sleep(20);
            pump();
        }
    }

    private Dialog dialog() throws InterruptedException {
        return await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void permission(boolean allow) throws InterruptedException {
        Activity current = activity.get();
        // The page asks on the bridge's thread: a prompt is there once the activity has started the system's
        // REQUEST_PERMISSIONS activity for it.
        var request = await(() -> {
            var started = shadowOf(current).peekNextStartedActivityForResult();
            return started != null && started.requestCode != answered
                    && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()) ? started : null;
        });
        answered = request.requestCode;
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) {
            shadowOf(app).grantPermissions(names);
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // As the system does: through the activity's dispatch of the REQUEST_PERMISSIONS result.
        shadowOf(current).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void network(String to) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (to.equals("none")) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        boolean wifi = to.equals("wifi");
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (wifi) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper in real time, and plays the system: services, notifications, started activities. */
    public void pump() {
        long now = System.nanoTime();
        // Work posted to the main looper runs only while pump runs, for the real time since the
        // last pump, whereas Android's looper runs it by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        // Every started service intent goes to the one DownloadService, whatever component it
        // names, and the start flags are always 0; Android starts the service the intent names and
        // may pass redelivery or retry flags.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
                out.accept("service created");
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Only stopSelf ends the service here; a stopService call from elsewhere, which would
        // destroy it on Android, goes unnoticed.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            out.accept("service stopped");
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<Integer, String> showing = new HashMap<>();
        if (nm.areNotificationsEnabled()) {
            for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
                Notification n = sbn.getNotification();
                showing.put(sbn.getId(), line("id", sbn.getId(), "channel", n.getChannelId(),
                        "title", n.extras.getCharSequence(Notification.EXTRA_TITLE),
                        "text", n.extras.getCharSequence(Notification.EXTRA_TEXT),
                        "progress", n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "indeterminate"
                                : n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
            }
        }
        showing.forEach((id, text) -> {
            if (!text.equals(shown.get(id))) out.accept("notification " + text);
        });
        shown.keySet().stream().filter(id -> !showing.containsKey(id)).forEach(id -> out.accept("notification removed " + id));
        shown.clear();
        shown.putAll(showing);
        // Activities the app starts are only written out, never launched, whereas Android would
        // start them; a chooser is reported by the intent it wraps.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
            out.accept("activity " + line("action", intent.getAction(), "target", target.getAction(),
                    "data", target.getData(), "type", target.getType()));
        }
    }

    /** A JSON object of the names and values, in their order. */
    private static String line(Object... pairs) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return new JSONObject(fields).toString();
    }
}
