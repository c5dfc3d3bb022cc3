/*
 * Tests DownloadService's foreground notification. The first test feeds a hand-made Progress
 * through DownloadQueue's static fields and re-renders after each change, checking the text for
 * each phase, the download line and the paused state. The second checks that the end-of-download
 * summary is posted only after the app goes to the background.
 */
package com.symeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class DownloadServiceTest extends AppTest {
    @Test
    public void theProgressNotificationNamesEachPhase() throws Exception {
        start();
        call("importTasks", "{\"tasks\":[{\"id\":\"t\",\"url\":\"" + BASE + "\",\"title\":\"Title\",\"status\":\"done\"}]}");
        // A hand-made Progress stands in for a running download; the imported task supplies the
        // title "Title".
        Engine.Progress progress = new Engine.Progress("t");
        set(DownloadQueue.class, "live", progress);
        // The queue counts as active while a worker exists, and the service keeps its notification.
        set(DownloadQueue.class, "worker", Thread.currentThread());
        // Restored in finally so the fake worker does not leak into quit.
        try {
            phases(progress, Robolectric.buildService(DownloadService.class).create());
        } finally {
            set(DownloadQueue.class, "worker", null);
        }
    }

    private void phases(Engine.Progress progress, ServiceController<DownloadService> service) throws Exception {
        // "later" is not a known phase and gets the fallback text.
        String[][] phases = {{"resolving", "解析链接"}, {"cookies", "获取访问凭证"}, {"merging", "合并音视频"},
            {"converting", "转换格式"}, {"saving", "保存到“下载”"}, {"later", "准备中"}};
        for (String[] phase : phases) {
            progress.setPhase(phase[0]);
            assertEquals(phase[1], text(service));
        }
        progress.setPhase("downloading");
        progress.setProgress(42.5f);
        progress.setSpeed("1.5MiB/s");
        // The speed unit "MiB/s" is shown as "MB/s".
        assertEquals("下载中 · 42.5% · 1.5MB/s", text(service));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        // The progress bar is scaled by ten: 42.5% becomes 425.
        assertEquals(425, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // Stream 2 adds a label before the percent.
        progress.setStream(2);
        assertEquals("下载中 · 音频 · 42.5% · 1.5MB/s", text(service));
        set(DownloadQueue.class, "live", null);
        set(DownloadQueue.class, "notice", "Paused.");
        // With no live task the notice becomes the text, and the title changes as well.
        assertEquals("Paused.", text(service));
        assertEquals("下载已暂停", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    private static String text(ServiceController<DownloadService> service) {
        // Each start command rebuilds the notification from the current state.
        service.startCommand(0, 1);
        return String.valueOf(shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void theSummaryComesOnlyInTheBackground() throws Exception {
        start();
        allowNotifications();
        await(enqueue("{\"url\":\"" + BASE + "clip.mp4\"}").getString("id"), "done");
        phone.settle();
        // No summary while the app is in the foreground.
        assertFalse(events.stream().anyMatch(e -> e.contains("后台下载结束")));
        phone("{\"phone\":\"home\"}");
        enqueue("{\"url\":\"" + BASE + "missing.mp4\"}");
        enqueue("{\"url\":\"" + BASE + "clip.mp4?again\"}");
        phone.settle();
        // Once in the background, one failure and one success are reported in a single summary.
        event("notification", "\"channel\":\"downloads-done\"", "后台下载结束", "完成 1 个，失败 1 个");
    }
}
