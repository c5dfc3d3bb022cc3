/*
 * Tests the queue's rules through the page's plugin calls: rejection order and the daily seat
 * count, retry and remove, importing, the history cap, the time-limit pause and the Wi-Fi-only
 * hold. Most tests start a task on the slow URL so that one stays running while the rest is
 * checked.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The queue's rules, through the page's calls. */
public class DownloadQueueTest extends AppTest {
    /**
     * Served slowly, so the task stays running.
     */
    private final String slow = "{\"url\":\"" + BASE + "slow.mp4\"}";

    private int usedToday() throws Exception {
        return call("licenseInfo", "{}").getInt("usedToday");
    }

    @Test
    public void rejectionsComeBeforeTheSeat() throws Exception {
        start();
        assertEquals("invalid", enqueue("{\"url\":\"ftp://host/a.mp4\"}").getString("reason"));
        assertEquals("invalid", enqueue("{\"url\":\"http://host/a b.mp4\"}").getString("reason"));
        // The spaces around the URL are trimmed, so the later bare slow URL counts as a duplicate.
        assertTrue(enqueue("{\"url\":\" " + BASE + "slow.mp4 \"}").getBoolean("ok"));
        assertEquals("duplicate", enqueue(slow).getString("reason"));
        assertEquals("pro_required", enqueue("{\"url\":\"" + BASE + "x\",\"source\":\"auto\"}").getString("reason"));
        // Only the accepted task used a seat; rejections happen before it is taken.
        assertEquals(1, usedToday());
    }

    @Test
    public void retryAndRemove() throws Exception {
        start();
        call("importTasks", "{\"tasks\":[{\"id\":\"f\",\"url\":\"" + BASE + "slow.mp4\",\"status\":\"failed\","
                + "\"height\":1080,\"subtitles\":true,\"error\":\"x\"}]}");
        assertTrue(call("queueRetry", "{\"id\":\"f\"}").getBoolean("ok"));
        // A retry of this failed task falls back to 480 and drops subtitles.
        JSONObject task = await("f", "running");
        assertEquals(480, task.getInt("height"));
        assertEquals(false, task.getBoolean("subtitles"));
        // Retrying a task that is already running still answers ok and takes no second seat.
        assertTrue(call("queueRetry", "{\"id\":\"f\"}").getBoolean("ok"));
        assertEquals(1, usedToday());
        assertEquals("not_found", call("queueRetry", "{\"id\":\"nobody\"}").getString("reason"));
        call("queueRemove", "{\"id\":\"f\"}");
        // Remove leaves a running task in place.
        assertEquals("running", task("f").getString("status"));
    }

    @Test
    public void importGoesInFrontOnceAndHistoryIsCapped() throws Exception {
        start();
        String running = enqueue(slow).getString("id");
        await(running, "running");
        String queued = enqueue("{\"url\":\"" + BASE + "clip.mp4\"}").getString("id");
        JSONArray old = new JSONArray();
        for (int i = 0; i < 300; i++) old.put(new JSONObject().put("id", "old" + i).put("url", BASE).put("status", "done"));
        old.put(new JSONObject().put("id", "crashed").put("url", BASE + "clip.mp4?c").put("status", "running"));
        // All 301 are imported on the first call; a second import adds nothing.
        assertEquals(301, call("importTasks", new JSONObject().put("tasks", old).toString()).getInt("imported"));
        assertEquals(0, call("importTasks", "{\"tasks\":[{\"id\":\"new\",\"url\":\"" + BASE + "\"}]}").getInt("imported"));
        JSONArray tasks = call("queueSnapshot", "{}").getJSONArray("tasks");
        // There are 303 tasks (300 old, crashed, running and queued). The cap of 300 drops old0 to
        // old2, and the imported tasks sit in front.
        assertEquals(300, tasks.length());
        assertEquals("old3", tasks.getJSONObject(0).getString("id"));
        // An imported task marked running comes back as queued.
        assertEquals("queued", task("crashed").getString("status"));
        call("queueClear", "{}");
        tasks = call("queueSnapshot", "{}").getJSONArray("tasks");
        // Clearing leaves three tasks: crashed, then running, then the later queued one.
        assertEquals(3, tasks.length());
        assertEquals("crashed", tasks.getJSONObject(0).getString("id"));
        assertEquals(queued, tasks.getJSONObject(2).getString("id"));
    }

    @Test
    public void pausedByTheTimeLimitUntilKicked() throws Exception {
        start();
        String first = enqueue(slow).getString("id");
        await(first, "running");
        String second = enqueue("{\"url\":\"" + BASE + "clip.mp4\"}").getString("id");
        // The simulated time limit puts the running task back to queued and holds the queue.
        phone("{\"phone\":\"timeout\"}");
        await(first, "queued");
        phone("{\"phone\":\"wait\",\"seconds\":1}");
        assertEquals("queued", task(second).getString("status"));
        assertTrue(call("queueSnapshot", "{}").getString("notice").contains("暂停"));
        // A new enqueue resumes the queue and clears the notice.
        enqueue("{\"url\":\"" + BASE + "clip.mp4?kick\"}");
        await(first, "running");
        assertEquals("", call("queueSnapshot", "{}").getString("notice"));
    }

    @Test
    public void noNetworkHoldsAWifiOnlyQueue() throws Exception {
        start();
        call("syncSettings", "{\"settings\":{\"wifiOnly\":true}}");
        // With Wi-Fi only set and no network, the task waits behind a notice.
        phone("{\"phone\":\"network\",\"to\":\"none\"}");
        String id = enqueue("{\"url\":\"" + BASE + "clip.mp4\"}").getString("id");
        until(() -> call("queueSnapshot", "{}").getString("notice").contains("Wi-Fi"));
        // Dropping the setting releases the task.
        call("syncSettings", "{\"settings\":{}}");
        await(id, "done");
        assertEquals("", call("queueSnapshot", "{}").getString("notice"));
    }
}
