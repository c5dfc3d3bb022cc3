// The start, not a test: boots the app under Robolectric as Android would and plays the phone and the page.
// Reads one JSON object per line on standard input:
//   a page line, what the page's script posts through the ipc bridge: {"id": 1, "cmd": "plugin:symeto|probe", "args": {...}}
//   a phone line: {"phone": "share", "text": "..."}, {"phone": "copy", "text": "..."},
//     {"phone": "network", "to": "wifi" | "cellular" | "none"}, {"phone": "home"}, {"phone": "open"},
//     {"phone": "stop"} (the notification's stop button), {"phone": "timeout"} (the dataSync time limit),
//     {"phone": "permission", "allow": true | false}, {"phone": "signIn"} (in the YouTube dialog, then Done),
//     {"phone": "back"}, {"phone": "wait", "seconds": 2}
// and prints each reply, each notification posted, changed or removed, and each activity the app starts.
// Run: bash stubs/start/start.sh [a shared text to start with]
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
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import com.symeto.android.DownloadQueue;
import com.symeto.android.DownloadService;
import com.symeto.android.Ipc;
import com.symeto.android.MainActivity;
import com.symeto.android.Rust;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";

    private Application app;
    private ActivityController<MainActivity> activity;
    private ServiceController<DownloadService> service;
    private int startId;
    private int answered;
    private long clock = System.nanoTime();
    private final Map<Integer, String> shown = new HashMap<>();
    private final AtomicInteger unanswered = new AtomicInteger();

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.shared", String.join(" ", args));
        int failed = 0;
        for (Failure failure : new JUnitCore().run(Start.class).getFailures()) {
            System.err.println(failure.getTrace());
            failed++;
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try {
            LicenseServer.start(8471);
        } catch (BindException alreadyRunning) {
            // One runs already.
        }
        // As on a fresh install of Android 15: notifications stay off until the permission is allowed.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        network("wifi");
        // The phone's shared storage, Downloads in it, lies in target/phone.
        Path storage = Files.createDirectories(Paths.get("target", "phone").toAbsolutePath());
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Android creates the manifest's providers when the process starts.
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        Rust.page = (webview, reply) -> {
            unanswered.decrementAndGet();
            System.out.println("reply " + reply);
        };
        String shared = System.getProperty("start.shared");
        Intent launch = shared == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : share(shared);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView page = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        Ipc ipc = (Ipc) shadowOf(page).getJavascriptInterface("ipc");
        // The page's script calls the bridge on WebView's own thread, as on Android.
        ExecutorService bridge = Executors.newSingleThreadExecutor();

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) input.add(line);
                }
            } catch (Exception e) {
                System.err.println("stdin: " + e);
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        for (String line; !END.equals(line = input.poll(20, TimeUnit.MILLISECONDS)); pump()) {
            if (line == null) continue;
            JSONObject message = new JSONObject(line);
            if (message.has("phone")) {
                phone(message);
            } else {
                unanswered.incrementAndGet();
                String posted = line;
                bridge.submit(() -> ipc.postMessage(posted));
            }
        }
        while (unanswered.get() > 0 || DownloadQueue.INSTANCE.isActive() || service != null) {
            Thread.sleep(20);
            pump();
        }
        bridge.shutdown();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        System.out.println("downloads " + downloads + " " + Arrays.toString(downloads.list()));
    }

    private Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName(app, MainActivity.class.getName());
    }

    /** What the device and its user do. */
    private void phone(JSONObject message) throws Exception {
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
                System.out.println("phone: unknown " + message);
        }
    }

    /** Waits, up to 10 seconds, for what the user acts on to show up. */
    private <T> T await(Supplier<T> what) throws InterruptedException {
        for (long until = System.nanoTime() + 10_000_000_000L; System.nanoTime() < until; pump()) {
            T found = what.get();
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new IllegalStateException("nothing to act on");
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
        var request = await(() -> shadowOf(current).getLastRequestedPermission() == null
                || shadowOf(current).getLastRequestedPermission().requestCode == answered
                ? null : shadowOf(current).getLastRequestedPermission());
        answered = request.requestCode;
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
    private void pump() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
                System.out.println("service created");
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            System.out.println("service stopped");
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<Integer, String> now2 = new HashMap<>();
        if (nm.areNotificationsEnabled()) {
            for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
                Notification n = sbn.getNotification();
                now2.put(sbn.getId(), new JSONObject(Map.of(
                        "id", sbn.getId(),
                        "channel", String.valueOf(n.getChannelId()),
                        "title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)),
                        "text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)),
                        "progress", n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "indeterminate"
                                : n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)))
                        .toString());
            }
        }
        now2.forEach((id, text) -> {
            if (!text.equals(shown.get(id))) System.out.println("notification " + text);
        });
        shown.keySet().stream().filter(id -> !now2.containsKey(id))
                .forEach(id -> System.out.println("notification removed " + id));
        shown.clear();
        shown.putAll(now2);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
            System.out.println("activity " + new JSONObject(Map.of("action", String.valueOf(intent.getAction()),
                    "target", String.valueOf(target.getAction()), "data", String.valueOf(target.getData()),
                    "type", String.valueOf(target.getType()))));
        }
    }
}
