/*
 * Abstract Robolectric base for the app tests. Its static block uses ffmpeg to build the test
 * media once per class load and serves it from a loopback HTTP server. Before each test it resets
 * the app's static singletons by reflection, because Robolectric keeps them from one test to the
 * next. A test boots a Phone, which records every outgoing line in events, and posts page calls
 * through the ipc bridge. The helpers then wait on events or on queue snapshots until a reply,
 * status or check appears, and quit stops the queue and winds the activity down.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.startup.AppInitializer;

import app.tauri.plugin.PluginManager;

import com.sun.net.httpserver.HttpServer;
import com.symeto.stubs.Phone;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as the start does (Phone), with media served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Path STORAGE;
    static final File MEDIA;
    static final String BASE;

    static {
        try {
            STORAGE = Files.createTempDirectory("phone");
            MEDIA = Files.createTempDirectory("media").toFile();
            // Needs ffmpeg on the PATH; makes a 3-second 640x360 clip with sine audio as clip.mp4.
            ffmpeg("-f lavfi -i testsrc=size=640x360:rate=25 -f lavfi -i sine -t 3 -c:v libx264 -preset ultrafast"
                    + " -pix_fmt yuv420p -c:a aac -shortest clip.mp4");
            new File(MEDIA, "hls").mkdir();
            // A two-variant HLS set: 1280x720 landscape and 360x640 portrait, each paired with
            // audio, under hls/ with master.m3u8.
            ffmpeg("-f lavfi -i testsrc=size=1280x720:rate=25 -f lavfi -i sine -t 2 -filter_complex"
                    + " [0:v]split=2[a][b];[b]scale=360:640[p] -map [a] -map [p] -map 1:a -map 1:a -c:v libx264"
                    + " -preset ultrafast -c:a aac -f hls -hls_time 1 -hls_playlist_type vod"
                    + " -var_stream_map v:0,a:0~v:1,a:1 -master_pl_name master.m3u8 hls/v%v.m3u8");
            // A page holding two clips, one progressive and one HLS, under the title "Two clips".
            Files.writeString(new File(MEDIA, "two.html").toPath(), "<html><head><title>Two clips</title></head>"
                    + "<body><video src=\"clip.mp4\"></video><video src=\"hls/master.m3u8\"></video></body></html>");
            // Port 0 picks any free port; the server listens on loopback only.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // "/slow.mp4" serves clip.mp4 slowly, after a 1.5 s pause and then 1024-byte
                // chunks every 150 ms, so a task stays running long enough to be observed.
                boolean slow = path.equals("/slow.mp4");
                boolean head = exchange.getRequestMethod().equals("HEAD");
                File file = new File(MEDIA, slow ? "clip.mp4" : path);
                // "/short" answers 302 to "/clip.mp4", standing in for a share link.
                if (path.equals("/short")) exchange.getResponseHeaders().set("Location", "/clip.mp4");
                // Other paths map onto files in MEDIA, e.g. "/hls/master.m3u8"; a missing file
                // gets 404.
                int code = path.equals("/short") ? 302 : file.isFile() ? 200 : 404;
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] body = code == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
                    if (slow && !head) Thread.sleep(1500);
                    // A length of -1 sends no body, which is used for HEAD and for empty answers.
                    exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
                    for (int at = 0; !head && at < body.length; at += 1024) {
                        out.write(body, at, Math.min(1024, body.length - at));
                        out.flush();
                        if (slow) Thread.sleep(150);
                    }
                } catch (Exception gone) {
                    // The client went away.
                }
            });
            // A cached pool, so a slow response does not hold up the requests after it.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (Exception e) {
            // Fails the class load, so every test reports the setup error.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void ffmpeg(String args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
        // Arguments are split on spaces and "~" then becomes a space, so "v:0,a:0~v:1,a:1" stays a
        // single argument.
        for (String arg : args.split(" ")) command.add(arg.replace('~', ' '));
        // Runs inside MEDIA so relative output names land there; a non-zero exit fails setup.
        assertEquals(0, new ProcessBuilder(command).directory(MEDIA).inheritIO().start().waitFor());
    }

    /**
     * Safe to stream over while new lines are appended.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected Context app;
    protected Phone phone;
    /**
     * The ids of page calls, starting at 1 in each test.
     */
    private int ids;

    /** The app's singletons outlive a test here; on Android each start is a new process. */
    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        set(DownloadQueue.class, "loaded", false);
        ((List<?>) get(DownloadQueue.class, "tasks")).clear();
        set(DownloadQueue.class, "paused", false);
        set(DownloadQueue.class, "notice", "");
        set(FreeTier.class, "app", null);
        set(AppInitializer.class, "sInstance", null);
        PluginManager.foreground = null;
        // Emptied so that name-clash suffixes left by earlier tests do not show up.
        File downloads = STORAGE.resolve("Download").toFile();
        downloads.mkdirs();
        for (File file : Objects.requireNonNull(downloads.listFiles())) file.delete();
    }

    @After
    public void quit() throws Exception {
        // Tests that never booted a phone need no teardown.
        if (phone == null) return;
        // Stops the queue first so no download thread outlives the test.
        DownloadQueue.INSTANCE.stopAll();
        phone.settle();
        // Steps the activity down only from the state it is in: pause, then stop, then destroy.
        Lifecycle.State state = phone.activity.get().getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) phone.activity.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) phone.activity.stop();
        phone.activity.destroy();
        // The process's lifecycle settles as it does when its last activity is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Static fields only, hence the null receiver.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected void start() throws Exception {
        start(null);
    }

    protected void start(String shared) throws Exception {
        phone = new Phone(events::add);
        // A non-null shared text starts the app as if something was shared to it; storage is
        // rooted at STORAGE.
        phone.boot(shared, STORAGE);
    }

    protected JSONObject allowNotifications() throws Exception {
        // Asks for the permission, simulates the user allowing it, then waits for the call's
        // reply.
        int ask = post("requestNotifications", "{}");
        phone("{\"phone\":\"permission\",\"allow\":true}");
        return answer(ask);
    }

    protected void phone(String line) throws Exception {
        phone.phone(new JSONObject(line));
    }

    /** Posts a page call through the ipc bridge; answer(id) waits for its reply. */
    protected int post(String command, String args) {
        // Messages take the form {"id":n,"cmd":"plugin:symeto|command","args":...}.
        phone.page("{\"id\":" + ++ids + ",\"cmd\":\"plugin:symeto|" + command + "\",\"args\":" + args + "}");
        return ids;
    }

    protected JSONObject answer(int id) throws Exception {
        // Strips the "reply " prefix; matching the id with its comma keeps id 1 from matching 12.
        return json(phone.await(() -> events.stream().filter(e -> e.startsWith("reply {\"id\":" + id + ","))
                .findFirst().map(e -> e.substring(6)).orElse(null)));
    }

    protected JSONObject reply(String command, String args) throws Exception {
        return answer(post(command, args));
    }

    /** The data of a call that resolved. */
    protected JSONObject call(String command, String args) throws Exception {
        JSONObject reply = reply(command, args);
        // The failure message holds the whole reply.
        assertEquals(reply.toString(), true, reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    protected JSONObject enqueue(String args) throws Exception {
        return call("enqueue", args);
    }

    protected JSONObject task(String id) throws Exception {
        JSONArray tasks = call("queueSnapshot", "{}").getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getString("id").equals(id)) return tasks.getJSONObject(i);
        }
        // Null when the snapshot has no such task.
        return null;
    }

    /** Waits for a task to reach the status. */
    protected JSONObject await(String id, String status) throws Exception {
        // A null return means not yet, so the wait carries on until the status matches.
        return phone.await(() -> {
            try {
                JSONObject task = task(id);
                return task != null && task.getString("status").equals(status) ? task : null;
            } catch (Exception e) {
                // Wrapped because the supplier cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds. */
    protected void until(Check check) throws Exception {
        phone.await(() -> {
            try {
                // Null stands for not yet, as in await.
                return check.holds() ? true : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Waits for an event line that starts with the prefix and holds each of the texts. */
    protected String event(String prefix, String... texts) throws Exception {
        return phone.await(() -> events.stream()
                .filter(e -> e.startsWith(prefix) && java.util.Arrays.stream(texts).allMatch(e::contains))
                .findFirst().orElse(null));
    }

    /**
     * Turns the checked JSON error into an unchecked one for use in lambdas.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
