/*
 * Keeps the download tasks as a list of mutable JSON objects guarded by one monitor, and mirrors
 * every change to queue.json through changed(), which also bumps version so pollers can skip
 * unchanged lists. Calls such as enqueue, retry and importLegacy edit the list under the lock,
 * then call kick(), which starts or wakes the single worker thread running loop(). loop() picks
 * the first queued task, holds it back while the wifi-only setting and a metered network apply,
 * and hands it to run(), which calls Engine.download and writes the outcome onto that same task
 * object. init must run first, because app and the saved tasks are only set there.
 */
package com.symeto.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Download tasks + serial loop. Singleton.
 *
 * Tasks persist to queue.json, the loop holds a PARTIAL wake lock per task and
 * starts DownloadService to keep the process alive, timeout-cancelled tasks
 * re-queue and the queue pauses until it is kicked again, and syncSettings
 * stores the settings the loop reads.
 *
 * Free tier: quality is clamped, subtitles are dropped, auto-captured tasks are
 * rejected and manual tasks consume a FreeTier seat. Pro has no limits.
 */
object DownloadQueue {
    private const val TAG = "Symeto"

    /**
     * Assigned only in init; touching file, prefs or the loop before init throws for an
     * uninitialized lateinit property.
     */
    private lateinit var app: Context
    /**
     * One monitor guards tasks, paused, notice and worker startup; loop() also waits on it, so
     * notifyAll here wakes a worker held at the wifi gate.
     */
    private val lock = Object()
    /**
     * run() keeps a reference to the task object taken from this list, so its edits under the lock
     * are exactly what changed() saves and what snapshot() copies.
     */
    private val tasks = mutableListOf<JSONObject>()
    private var loaded = false

    /**
     * Rises by one on every changed(); snapshot() compares it with the caller's last value to
     * decide whether to send the full list.
     */
    @Volatile var version = 1L
        private set
    @Volatile var notice = ""
        private set
    @Volatile private var paused = false   // whole queue paused (e.g. limit timeout)
    /**
     * Set only by pauseForTimeout while a task is live; run() uses it to tell a timeout cancel
     * from a user cancel, and clears it at the start and end of each run.
     */
    @Volatile private var requeueCurrent = false
    /**
     * The Progress of the task currently inside Engine.download, null between tasks; every cancel
     * path passes this object to Engine.cancel.
     */
    @Volatile private var live: Engine.Progress? = null
    /**
     * Non-null while a loop thread exists; kick() starts a thread only when this is null, and
     * loop() clears it under the lock before exiting.
     */
    @Volatile private var worker: Thread? = null
    /**
     * Reset whenever kick() starts a new worker, so they count results since the queue last went
     * idle; skipped tasks count as done.
     */
    @Volatile var sessionDone = 0
    @Volatile var sessionFailed = 0

    class EnqueueResult(val ok: Boolean, val id: String? = null, val reason: String? = null)

    /** Every public mutation funnels through here. */
    private fun changed() {
        /**
         * Every caller holds lock, so the list serialized below is consistent with the version
         * just taken.
         */
        version++
        // Cap stored history.
        if (tasks.size > MAX_TASKS) {
            // Only finished entries can be trimmed, oldest first by list position: with 305 tasks,
            // the first 5 not queued or running are dropped. If fewer finished entries exist than
            // the excess, the list stays above MAX_TASKS.
            val overflow = tasks
                .filter { it.optString("status") != "queued" && it.optString("status") != "running" }
                .take(tasks.size - MAX_TASKS)
                .toSet()
            tasks.removeAll { it in overflow }
        }
        try {
            // Stage then rename, so a torn write doesn't destroy the saved queue.
            val tmp = File(app.filesDir, "queue.json.tmp")
            tmp.writeText(JSONArray(tasks).toString())
            // When renameTo reports failure, the staged text is copied over queue.json directly
            // and the temp file is deleted.
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        } catch (e: Throwable) {
            // A failed save is only logged; the in-memory list stays as it is and the next
            // changed() writes it all again.
            Log.w(TAG, "queue.json not saved: $e")
        }
    }

    /**
     * Restores the fresh-queued fields that enqueue sets while keeping id, url, kind, height,
     * title and files; used for crash recovery, legacy import, retry and timeout re-queue.
     */
    private fun resetForQueue(task: JSONObject) {
        task.put("status", "queued")
        task.put("progress", 0)
        task.put("speed", "")
        task.put("eta", -1)
        task.put("phase", "")
        task.put("stream", 0)
        task.remove("error")
        task.remove("errorKind")
        task.remove("finishedAt")
    }

    /** Clamp a task to free-tier limits. */
    private fun applyFreeLimits(task: JSONObject) {
        // A missing or null height goes to clampHeight as null, and a null result is stored as
        // JSONObject.NULL, which run() reads back as null through isNull.
        val kind = task.optString("kind", "mp4")
        val height = if (task.isNull("height")) null else task.optInt("height")
        task.put("height", FreeTier.INSTANCE.clampHeight(kind, height) ?: JSONObject.NULL)
        task.put("subtitles", false)
    }

    fun init(context: Context) {
        synchronized(lock) {
            // Later calls return at once, so the first caller's application context is the one
            // kept.
            if (loaded) return
            app = context.applicationContext
            Engine.attach(app)
            License.init(app)
            FreeTier.INSTANCE.init(app)
            // If parsing fails partway, tasks added before the failure stay in the list and loaded
            // still becomes true.
            try {
                if (file.exists()) {
                    val array = JSONArray(file.readText())
                    for (i in 0 until array.length()) {
                        // No worker exists yet at load time, so a saved "running" status means the
                        // process died mid-download.
                        val task = array.getJSONObject(i)
                        // Process death mid-run: back to queued.
                        if (task.optString("status") == "running") resetForQueue(task)
                        tasks.add(task)
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "queue.json unreadable, starting empty: $e")
            }
            loaded = true
        }
    }

    private val file: File get() = File(app.filesDir, "queue.json")
    private val prefs get() = app.getSharedPreferences("symeto-queue", Context.MODE_PRIVATE)

    // ───────────────────────── public API ─────────────────────────

    /** Add a download. Free tier enforced here. */
    fun enqueue(
        url: String,
        kind: String,
        height: Int?,
        title: String?,
        subtitles: Boolean,
        source: String? = null   // stored on the task; "auto" needs Pro
    ): EnqueueResult {
        val trimmed = url.trim()
        if (!URL_REGEX.matcher(trimmed).matches()) {
            return EnqueueResult(false, reason = "invalid")
        }
        val pro = License.isPro()
        // Checked before taking the lock and before any seat is consumed, so a rejected auto task
        // costs no quota.
        if (!pro && source == "auto") {
            return EnqueueResult(false, reason = "pro_required")
        }
        val id: String
        synchronized(lock) {
            // Duplicates are matched on the exact trimmed URL against active tasks only; a URL
            // whose earlier task is done, failed or cancelled can be queued again.
            if (tasks.any { it.optString("url") == trimmed &&
                    it.optString("status") in setOf("queued", "running") }
            ) {
                return EnqueueResult(false, reason = "duplicate")
            }
            // A seat is taken only after the URL, source and duplicate checks pass; a false from
            // tryConsume returns before any task is built.
            if (!pro && !FreeTier.INSTANCE.tryConsume()) {
                return EnqueueResult(false, reason = "quota")
            }
            val effectiveHeight = if (pro) height else FreeTier.INSTANCE.clampHeight(kind, height)
            id = newId()
            // Audio tasks always store a null height, whatever was requested or clamped.
            tasks.add(
                JSONObject()
                .put("id", id)
                .put("url", trimmed)
                .put("title", title ?: "")
                .put("kind", kind)
                .put("height", if (kind == "audio" || effectiveHeight == null) JSONObject.NULL else effectiveHeight)
                // Subtitles are a Pro feature; free tier silently drops them.
                .put("subtitles", if (pro) subtitles else false)
                .put("status", "queued")
                .put("progress", 0)
                .put("speed", "")
                .put("eta", -1)
                .put("phase", "")
                .put("stream", 0)
                .put("files", JSONArray())
                .put("createdAt", System.currentTimeMillis())
                .also { if (source != null) it.put("source", source) }
            )
            changed()
        }
        // Runs after the lock is released; kick() takes the lock itself and then starts the
        // foreground service outside it.
        kick()
        return EnqueueResult(true, id = id)
    }

    /** Store the settings and wake the loop so its gates are re-checked. */
    fun syncSettings(settingsObj: JSONObject) {
        // apply() updates the in-memory preferences at once, so settings() read by a woken loop
        // already sees the new values.
        prefs.edit().putString("settings", settingsObj.toString()).apply()
        // Ends a loop wait at the wifi gate, so the gate is re-checked now instead of after up to
        // 10 seconds.
        synchronized(lock) { lock.notifyAll() }   // pause conditions re-evaluated
    }

    /** One-time import of the legacy queue. */
    fun importLegacy(array: JSONArray): Int {
        val imported = synchronized(lock) {
            // Checked under the lock; once the flag is set, every later call returns 0 whatever
            // array it gets.
            if (prefs.getBoolean("legacyImported", false)) return 0
            val seen = tasks.map { it.optString("id") }.toMutableSet()
            val incoming = mutableListOf<JSONObject>()
            for (i in 0 until array.length()) {
                val task = array.optJSONObject(i) ?: continue
                val id = task.optString("id")
                // Entries without an id, or whose id is already in the current list, are skipped.
                if (id.isEmpty() || id in seen) continue
                if (task.optString("status") == "running") resetForQueue(task)
                incoming.add(task)
            }
            // Imported tasks go to the front in their given order, so the loop, which takes the
            // first queued task, runs them before tasks already queued.
            tasks.addAll(0, incoming)
            val count = incoming.size
            // The flag is stored even when nothing was imported, so an empty or fully duplicate
            // array still ends the import.
            prefs.edit().putBoolean("legacyImported", true).apply()
            if (count > 0) changed()
            count
        }
        if (imported > 0) kick()
        return imported
    }

    /** Leaves the paused state and starts the worker if anything is queued. */
    fun kick() {
        synchronized(lock) {
            // Before init this does nothing, so the foreground service is not started either.
            if (!loaded) return
            // Any kick, including one from enqueue, retry or import, ends a timeout pause and
            // clears its notice.
            if (paused) {
                paused = false
                notice = ""
                changed()
            }
            // With nothing queued it returns before starting a thread or the foreground service.
            if (tasks.isEmpty() || tasks.none { it.optString("status") == "queued" }) return
            // At most one worker: an existing one is only woken by the notifyAll below.
            if (worker == null) {
                sessionDone = 0
                sessionFailed = 0
                worker = Thread(::loop, "symeto-queue").also { it.start() }
            }
            lock.notifyAll()
        }
        // Keep the process alive for the run (best-effort: may fail while the
        // app is in the background).
        try {
            // Runs on every kick that found queued work, also when a worker was already running.
            ContextCompat.startForegroundService(app, Intent(app, DownloadService::class.java))
        } catch (e: Throwable) {
            Log.w(TAG, "foreground service not started (app in background?): $e")
        }
    }

    /** Cancel every queued task and the running one. */
    fun stopAll() {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            var changedAny = false
            // Only queued tasks are marked here; the running one is stopped through Engine.cancel
            // and its final status is written by run() when the download returns.
            tasks.forEach {
                if (it.optString("status") == "queued") {
                    it.put("status", "cancelled")
                    it.put("finishedAt", now)
                    changedAny = true
                }
            }
            if (changedAny) changed()
            live?.let { Engine.cancel(it) }
            lock.notifyAll()
        }
    }

    /** Cancel one task: a queued one is marked cancelled, a running one is stopped. */
    fun cancel(id: String) {
        synchronized(lock) {
            val task = find(id) ?: return
            // A queued task is marked cancelled directly; a running task is cancelled only when
            // the live Progress belongs to this id, and run() records the outcome, which is queued
            // again if pauseForTimeout had set requeueCurrent.
            when (task.optString("status")) {
                "queued" -> {
                    task.put("status", "cancelled")
                    task.put("finishedAt", System.currentTimeMillis())
                    changed()
                }
                "running" -> live?.takeIf { it.id == id }?.let { Engine.cancel(it) }
            }
        }
    }

    /** Re-run a finished task. Free tier needs a seat + clamps quality. */
    fun retry(id: String): EnqueueResult {
        val pro = License.isPro()
        synchronized(lock) {
            val task = find(id) ?: return EnqueueResult(false, reason = "not_found")
            // An active task is reported as success without taking a seat or resetting anything.
            if (task.optString("status") == "running" || task.optString("status") == "queued") {
                return EnqueueResult(true, id = id)
            }
            if (!pro) {
                // A false from tryConsume returns before the task is clamped or reset, leaving it
                // unchanged.
                if (!FreeTier.INSTANCE.tryConsume()) return EnqueueResult(false, reason = "quota")
                applyFreeLimits(task)
            }
            // The previous files array is kept until a later successful run replaces it.
            resetForQueue(task)
            changed()
        }
        kick()
        return EnqueueResult(true, id = id)
    }

    /** Drop one task. Not while running. */
    fun remove(id: String) {
        synchronized(lock) {
            // A running task is never removed; an unknown id changes nothing and saves nothing.
            if (tasks.removeAll { it.optString("id") == id && it.optString("status") != "running" }) {
                changed()
            }
        }
    }

    /** Clear the result log; everything not queued or running goes away. */
    fun clearFinished() {
        synchronized(lock) {
            if (tasks.removeAll { it.optString("status") != "queued" && it.optString("status") != "running" }) {
                changed()
            }
        }
    }

    /**
     * Read without the lock; stays true while the worker sits at the wifi gate.
     */
    fun isActive(): Boolean = worker != null
    /** Queued tasks not yet started. */
    fun queuedCount(): Int = synchronized(lock) { tasks.count { it.optString("status") == "queued" } }

    // ───────────────────────── queries ─────────────────────────

    fun current(): Pair<JSONObject?, Engine.Progress?> = synchronized(lock) {
        // The task is deep-copied through toString so callers cannot edit the shared object, while
        // the Progress is the live instance; if the task was removed, the first value is null but
        // the second is not.
        val progress = live
        Pair(progress?.let { task -> find(task.id)?.let { JSONObject(it.toString()) } }, progress)
    }

    /** version = the value handed back on the previous poll. */
    fun snapshot(version: Long): JSONObject {
        // Version starts at 1, so a first poll passing 0 gets the full list; passing back the
        // returned version then yields tasks only after a later change.
        val obj = JSONObject()
        synchronized(lock) {
            obj.put("version", this.version)
            obj.put("notice", notice)
            // Full task list only when it actually changed.
            if (version != this.version) {
                // The double conversion gives a detached copy that the caller can use after the
                // lock is released while the worker keeps editing tasks.
                obj.put("tasks", JSONArray(JSONArray(tasks).toString()))
            }
        }
        // Read outside the lock and sent on every poll, whatever the version, so progress updates
        // need no list copy.
        live?.let { progress ->
            obj.put("live", JSONObject()
                .put("id", progress.id)
                .put("progress", progress.progress)
                .put("eta", progress.eta)
                .put("speed", progress.speed)
                .put("phase", progress.phase)
                .put("stream", progress.stream)
                .put("title", progress.title))
        }
        return obj
    }

    // ───────────────────────── loop ─────────────────────────

    private fun loop() {
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Symeto:queue")
        // Not reference-counted, so a single release frees the lock however many times it was
        // acquired.
        wake.setReferenceCounted(false)
        try {
            while (true) {
                var next: JSONObject?
                synchronized(lock) {
                    // paused: hold queued work until kick() is called again.
                    next = if (paused) null else tasks.firstOrNull { it.optString("status") == "queued" }
                    // When paused or nothing is queued, the worker clears itself and ends; a later
                    // kick() starts a new thread.
                    if (next == null) {
                        // Only the wifi notice is cleared on exit; while paused, the timeout
                        // notice stays visible.
                        if (notice.isNotEmpty() && !paused) { notice = ""; changed() }
                        worker = null
                        return
                    }
                    // wifi-only gate: defer (pause), don't fail. Re-check is
                    // event-driven (syncSettings / Start / next enqueue), with
                    // this short wait as a safety poll for network flips.
                    if (settings().optBoolean("wifiOnly") && isMetered()) {
                        // isMetered treats no active network as metered, so wifi-only with no
                        // connection also waits here.
                        val msg = "正在使用移动数据，队列已暂停。连上 Wi-Fi 后自动继续，" +
                            "或在设置里关闭“仅 Wi-Fi 下载”。"
                        if (notice != msg) { notice = msg; changed() }
                        // wait releases the lock and returns on notifyAll from syncSettings, kick,
                        // stopAll or pauseForTimeout, or after 10 seconds; next is then null, so
                        // the whole selection runs again and sees any pause or cancellation.
                        lock.wait(10_000)
                        next = null
                    } else if (notice.isNotEmpty()) { notice = ""; changed() }
                }
                // A null next can reach this line only from the wifi gate, since every other null
                // path has already returned.
                val task = next ?: continue
                // 6 h = 21,600,000 ms; the wake lock frees itself after that even if the release
                // below is never reached.
                wake.acquire(6 * 60 * 60 * 1000L)   // hard cap as a safety net
                try {
                    run(task)
                } finally {
                    // The timed acquire may already have released the lock, so it is released only
                    // while still held.
                    if (wake.isHeld) wake.release()
                }
            }
        } catch (e: Throwable) {
            // Defense in depth: without this the worker would die silently and
            // every future Start would be: queued, worker != null, no loop.
            Log.e(TAG, "queue loop crashed", e)
            // Clearing worker lets the next kick() start a fresh thread.
            synchronized(lock) { worker = null }
        }
    }

    private fun run(task: JSONObject) {
        val id = task.optString("id")
        val progress = Engine.Progress(id)
        // Free tier: re-apply the clamps at execution time too (a task queued
        // while Pro can be started after entitlement lapsed).
        val pro = License.isPro()
        // Status, live and the cleared flag are set under one lock, so cancel() and
        // pauseForTimeout always see a consistent running task. A task cancelled or removed, or a
        // queue paused, after loop() picked it and before this lock is left as it stands.
        synchronized(lock) {
            if (paused || task.optString("status") != "queued" || task !in tasks) return
            if (!pro) applyFreeLimits(task)
            task.put("status", "running")
            task.put("progress", 0)
            task.put("phase", "starting")
            task.remove("error")
            task.remove("errorKind")
            requeueCurrent = false
            live = progress
            changed()
        }

        // Built outside the lock from the fields just fixed; skipDownloaded is read once, when the
        // task starts.
        val request = Engine.Request(
            id = id,
            url = task.optString("url"),
            kind = task.optString("kind", "mp4"),
            height = if (task.isNull("height")) null else task.optInt("height"),
            subtitles = task.optBoolean("subtitles"),
            skipDownloaded = settings().optBoolean("skipDownloaded")
        )
        // A thrown error becomes an ordinary failure result with its text cut to 600 characters,
        // so the same outcome code below handles it.
        val result = try {
            Engine.download(request, progress)
        } catch (e: Throwable) {
            JSONObject().put("ok", false).put("error", Engine.errorChain(e).take(600))
                .put("errorKind", "other")
        }

        // Record the outcome on the task.
        synchronized(lock) {
            live = null
            val finishedAt = System.currentTimeMillis()
            // Title precedence: the result's title, then the one Engine reported during progress,
            // then the title given at enqueue.
            task.put("title", result.optString("title").ifEmpty { progress.title.ifEmpty { task.optString("title") } })
            task.put("speed", "")
            task.put("eta", -1)
            // Branch order matters: ok wins over cancelled. A timeout gives cancelled with
            // requeueCurrent set, so the task goes back to queued, and with paused true the loop's
            // next selection finds nothing and exits.
            when {
                result.optBoolean("ok") -> {
                    task.put("status", if (result.optBoolean("skipped")) "skipped" else "done")
                    task.put("files", result.optJSONArray("files") ?: JSONArray())
                    task.put("progress", 100)
                    task.put("finishedAt", finishedAt)
                    // Actual dimensions are stored only when the result carries them.
                    if (result.has("width")) task.put("actualWidth", result.optInt("width"))
                    if (result.has("height")) task.put("actualHeight", result.optInt("height"))
                    sessionDone++
                }
                result.optBoolean("cancelled") && requeueCurrent -> {
                    // Timeout: back to queued; the queue stays paused until
                    // it is kicked again.
                    resetForQueue(task)
                }
                result.optBoolean("cancelled") -> {
                    task.put("status", "cancelled")
                    task.put("finishedAt", finishedAt)
                }
                else -> {
                    task.put("status", "failed")
                    task.put("error", result.optString("error"))
                    task.put("errorKind", result.optString("errorKind", "other"))
                    task.put("finishedAt", finishedAt)
                    sessionFailed++
                }
            }
            // Cleared here as well, so a flag set after the download returned cannot affect the
            // next task.
            requeueCurrent = false
            changed()
        }
    }

    /** The system cut the background download time: pause and re-queue the running task. */
    fun pauseForTimeout() {
        // With no task live, this only pauses and posts the notice; the loop ends at its next
        // selection.
        synchronized(lock) {
            paused = true
            notice = "系统限制了后台下载时长，队列已暂停。打开 Symeto 后会自动继续。"
            changed()
            live?.let {
                requeueCurrent = true
                Engine.cancel(it)   // run() re-queues it
            }
            // Wakes a loop held at the wifi gate so it sees paused and exits.
            lock.notifyAll()
        }
    }

    // ───────────────────────── helpers ─────────────────────────

    private fun find(id: String): JSONObject? = tasks.firstOrNull { it.optString("id") == id }

    fun settings(): JSONObject = try {
        // A missing or unparsable stored string yields an empty object, so every optBoolean gate
        // reads false.
        JSONObject(prefs.getString("settings", "{}") ?: "{}")
    } catch (e: Throwable) { JSONObject() }

    private fun isMetered(): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as metered.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Base-36 millisecond time, a dash, then a base-36 random number below 1e9; the result is not
     * checked against existing ids.
     */
    private fun newId(): String =
        System.currentTimeMillis().toString(36) + "-" + (Math.random() * 1e9).toLong().toString(36)

    /**
     * Limit used by changed(); only finished tasks are trimmed to reach it.
     */
    private const val MAX_TASKS = 300

    /**
     * Anchored at both ends and matched against the whole trimmed string with matches(), so any
     * inner whitespace fails.
     */
    private val URL_REGEX = Pattern.compile(
        "^https?://\\S+$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
    )
}
