/*
 * Keeps a foreground service running while DownloadQueue has work and shows the queue's state in a
 * progress notification. onStartCommand promotes the service, applies a stop request and starts a
 * one-second ticker on the main looper. Each tick rebuilds the notification from the queue's
 * current item, progress, queued count and notice. When the queue goes inactive, finish posts an
 * optional summary and stops the service; onTimeout pauses the queue and stops early. The ticking
 * flag and lastStartId are shared by these paths so that only one ticker runs.
 */
package com.symeto.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.ServiceCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.Pair;

/**
 * Foreground service that owns downloading.
 *
 * The ticker refreshes the notification each second and, when the queue
 * drains, stops the service.
 */
public final class DownloadService extends Service {
    /**
     * Action of the intent behind the notification's stop button; onStartCommand answers it with
     * DownloadQueue.stopAll.
     */
    public static final String ACTION_STOP = "com.symeto.android.STOP_ALL";
    public static final String CHANNEL_DONE = "downloads-done";
    public static final String CHANNEL_PROGRESS = "downloads";
    /**
     * Result notifications use their own id and channel, so they survive stopForeground removing
     * the progress notification.
     */
    public static final int NOTIFY_DONE = 1002;
    /**
     * Shared by startForeground and each tick, so every rebuild replaces the foreground
     * notification in place.
     */
    public static final int NOTIFY_PROGRESS = 1001;
    private static final String TAG = "Symeto";
    private int lastStartId;
    /**
     * True while a tick is scheduled, which keeps repeated starts from posting a second ticker.
     * finish and onTimeout clear it so that a later start can begin one again.
     */
    private boolean ticking;
    /**
     * Maps progress phase keys to display labels; build falls back to the starting label for any
     * key not listed.
     */
    private static final Map<String, String> PHASES;

    /**
     * The main looper handles both the ticker and the notification updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checks the queue before rescheduling, so once the queue is inactive the loop ends in finish
     * instead of posting again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!DownloadQueue.INSTANCE.isActive()) {
                finish();
                return;
            }
            notifySafe(NOTIFY_PROGRESS, build());
            handler.postDelayed(this, 1000L);
        }
    };

    static {
        Pair[] entries = {new Pair("starting", "准备中"), new Pair("resolving", "解析链接"),
                new Pair("cookies", "获取访问凭证"), new Pair("downloading", "下载中"),
                new Pair("merging", "合并音视频"), new Pair("converting", "转换格式"),
                new Pair("saving", "保存到“下载”")};
        Map<String, String> map = new LinkedHashMap<>();
        for (Pair<String, String> entry : entries) {
            map.put(entry.getFirst(), entry.getSecond());
        }
        PHASES = map;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadQueue.INSTANCE.init(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Low importance, so the once-a-second updates post silently. Creating an existing channel
        // again on each onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_PROGRESS, "下载进度", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("后台下载时显示进度");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        NotificationChannel done = new NotificationChannel(CHANNEL_DONE, "下载完成", NotificationManager.IMPORTANCE_LOW);
        done.setDescription("后台下载结束时提示结果");
        manager.createNotificationChannel(done);
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.tick);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        try {
            // Promotion to foreground comes first, even for a stop request, because a
            // foreground-started service must call startForeground promptly. If the system
            // refuses, this start is dropped.
            // The dataSync type's time limit is handled by onTimeout.
            ServiceCompat.startForeground(this, NOTIFY_PROGRESS, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception e) {
            Log.w(TAG, "startForeground refused: " + e);
            stopSelf(startId);
            // Once the process is killed, the service is not recreated on its own.
            return START_NOT_STICKY;
        }
        // Stopping does not end the service here; the ticker calls finish once isActive returns
        // false.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            DownloadQueue.INSTANCE.stopAll();
        }
        // Later starts only refresh lastStartId; the first tick runs as soon as the main looper
        // reaches it.
        if (!this.ticking) {
            this.ticking = true;
            this.handler.post(this.tick);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "dataSync time limit reached, pausing queue");
        // The queue is paused rather than stopped. Clearing ticking lets the next start run the
        // ticker again.
        DownloadQueue.INSTANCE.pauseForTimeout();
        this.handler.removeCallbacks(this.tick);
        this.ticking = false;
        // The progress notification is about to be removed, so the pause message goes out under
        // NOTIFY_DONE on the results channel.
        notifySafe(NOTIFY_DONE, simple("后台下载已暂停", "系统限制了后台下载时长。点按打开 Symeto，会自动继续。", android.R.drawable.stat_sys_warning));
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private final void finish() {
        this.ticking = false;
        int sessionDone = DownloadQueue.INSTANCE.getSessionDone();
        int sessionFailed = DownloadQueue.INSTANCE.getSessionFailed();
        // Summarise the session only when the app is not in the foreground.
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) < 0 && sessionDone + sessionFailed > 0) {
            List<String> parts = new ArrayList<>();
            if (sessionDone > 0) parts.add("完成 " + sessionDone + " 个");
            if (sessionFailed > 0) parts.add("失败 " + sessionFailed + " 个");
            // Example: 2 done and 1 failed gives both parts joined by the separator; with 0
            // failed, only the done part appears.
            notifySafe(NOTIFY_DONE, simple("后台下载结束", String.join("，", parts) + "。文件在“下载/Download”。", android.R.drawable.stat_sys_download_done));
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // stopSelfResult declines when a newer start has been issued but not yet handled. That
        // onStartCommand then finds ticking false and restarts the ticker.
        stopSelfResult(this.lastStartId);
    }

    /**
     * A null progress means nothing is downloading, so a short form shows the queue notice, or
     * else the queued count.
     */
    private final Notification build() {
        Pair<JSONObject, Engine.Progress> current = DownloadQueue.INSTANCE.current();
        JSONObject item = current.getFirst();
        Engine.Progress prog = current.getSecond();
        int queued = DownloadQueue.INSTANCE.queuedCount();
        String notice = DownloadQueue.INSTANCE.getNotice();
        // The stop button's intent returns to this service with ACTION_STOP; FLAG_UPDATE_CURRENT
        // keeps one PendingIntent for it across rebuilds.
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, DownloadService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_PROGRESS);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(true);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(openApp());
        Action stopAction = new Action(android.R.drawable.ic_menu_close_clear_cancel, "全部停止", stop);
        builder.addAction(stopAction);
        String queuedText = queued > 0 ? "还有 " + queued + " 个排队" : "";
        if (prog == null) {
            builder.setContentTitle(notice.length() > 0 ? "下载已暂停" : "准备下载");
            builder.setContentText(notice.length() != 0 ? notice : queuedText);
            if (notice.length() > 0) {
                BigTextStyle style = new BigTextStyle();
                style.bigText(notice);
                builder.setStyle(style);
            }
            return builder.build();
        }
        String title = prog.getTitle();
        // The title falls back from the engine's title to the item's title, then to its url. If
        // all of them are empty, the generic title is set below.
        if (title.length() == 0) {
            title = item != null ? item.optString("title") : "";
        }
        if (title.length() == 0) {
            title = item != null ? item.optString("url") : "";
        }
        String phase;
        // Non-audio items downloading a stream with index 2 or more get the audio label. For
        // example, kind mp4, phase downloading and stream 2 gives the audio label, while kind
        // audio always gets the plain one.
        if ("downloading".equals(prog.getPhase()) && !(item != null && "audio".equals(item.optString("kind"))) && prog.getStream() >= 2) {
            phase = "下载中 · 音频";
        } else {
            phase = PHASES.get(prog.getPhase());
            if (phase == null) {
                phase = "准备中";
            }
        }
        // Example: at 42.5% with speed "3.2MiB/s" and 2 queued, the parts are the label, "42.5%",
        // "3.2MB/s" and the queued text.
        Collection<String> bits = new ArrayList<>(Arrays.asList(phase));
        if ("downloading".equals(prog.getPhase())) {
            bits.add(String.format("%.1f%%", prog.getProgress()));
            if (prog.getSpeed().length() > 0) {
                // Only the unit text changes; the number is not rescaled from binary to decimal
                // units.
                bits.add(prog.getSpeed().replace("MiB", "MB").replace("KiB", "KB").replace("GiB", "GB"));
            }
        }
        if (queuedText.length() > 0) {
            bits.add(queuedText);
        }
        builder.setContentTitle(title.length() == 0 ? "下载中" : title);
        builder.setContentText(String.join(" · ", bits));
        if ("downloading".equals(prog.getPhase())) {
            // Percent is mapped onto the 0..1000 bar: 42.57 gives 425, and anything from 100 up is
            // capped at 1000.
            int value = Math.min((int) (prog.getProgress() * 10.0f), 1000);
            builder.setProgress(1000, value, false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    /**
     * A SecurityException from notify is logged and swallowed, so the ticker, finish and onTimeout
     * carry on.
     */
    private final void notifySafe(int id, Notification notification) {
        try {
            getSystemService(NotificationManager.class).notify(id, notification);
        } catch (SecurityException e) {
            Log.w(TAG, "notify refused: " + e);
        }
    }

    /**
     * Builds a one-off result notification on the done channel that dismisses itself when tapped
     * and opens the app.
     */
    private final Notification simple(String title, String text, int icon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DONE);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        BigTextStyle style = new BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setContentIntent(openApp());
        return builder.build();
    }

    private final PendingIntent openApp() {
        // Uses the package's launcher intent. Request code 0 with FLAG_UPDATE_CURRENT means every
        // notification shares the same open-app PendingIntent.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A new task, since it is launched from outside an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
