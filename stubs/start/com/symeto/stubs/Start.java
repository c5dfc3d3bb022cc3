// The start, not a test: boots the app under Robolectric as Android would (Phone.java plays the phone, the page and
// the system's side) and reads one JSON object per line on standard input:
//   a page line, what the page's script posts through the ipc bridge: {"id": 1, "cmd": "plugin:symeto|probe", "args": {...}}
//   a phone line: {"phone": "share", "text": "..."}, {"phone": "copy", "text": "..."},
//     {"phone": "network", "to": "wifi" | "cellular" | "none"}, {"phone": "home"}, {"phone": "open"},
//     {"phone": "stop"} (the notification's stop button), {"phone": "timeout"} (the dataSync time limit),
//     {"phone": "permission", "allow": true | false}, {"phone": "signIn"} (in the YouTube dialog, then Done),
//     {"phone": "back"}, {"phone": "wait", "seconds": 2}
// It prints each reply, each notification posted, changed or removed, and each activity the app starts.
// Run: bash stubs/start/start.sh [a shared text to start with]
package com.symeto.stubs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";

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
        Phone phone = new Phone(System.out::println);
        phone.boot(System.getProperty("start.shared"), Files.createDirectories(Paths.get("target", "phone").toAbsolutePath()));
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
        for (String line; !END.equals(line = input.poll(20, TimeUnit.MILLISECONDS)); phone.pump()) {
            if (line == null) continue;
            JSONObject message = new JSONObject(line);
            if (message.has("phone")) {
                phone.phone(message);
            } else {
                phone.page(line);
            }
        }
        phone.settle();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        System.out.println("downloads " + downloads + " " + Arrays.toString(downloads.list()));
    }
}
