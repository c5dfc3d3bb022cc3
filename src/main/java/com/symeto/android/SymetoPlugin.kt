/*
 * Connects a Tauri frontend to Android services for a yt-dlp based downloader: it captures URLs
 * from shares and the clipboard, probes media through YoutubeDL, drives DownloadQueue, manages a
 * YouTube web-cookie login, forwards license calls and opens system settings. Each command parses
 * its Invoke, then resolves or rejects it. Slow engine and license work runs on a new background
 * thread, while view and clipboard work runs on the UI thread of the foreground activity.
 * Lifecycle callbacks store shared URLs in pendingShare and kick the queue. The pending share, an
 * atomic reference, and two volatile fields carry state between these threads: the cached engine
 * version and the id of the running probe.
 */
package com.symeto.android

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import app.tauri.plugin.PluginManager

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * Declares POST_NOTIFICATIONS under the alias "notifications", which requestNotifications uses to
 * ask for it at runtime.
 */
@TauriPlugin(
    permissions = [Permission(
        strings = [Manifest.permission.POST_NOTIFICATIONS],
        alias = "notifications",
    )],
)
/**
 * One instance serves every command. Its constructor initialises Engine and DownloadQueue before
 * load or any command can reach them.
 */
class SymetoPlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * The application context outlives the activity, so it is used for system services and
     * clipboard access.
     */
    private val appContext: Context = activity.applicationContext
    /**
     * Holds the first URL from the latest ACTION_SEND text until takeShared hands it over and
     * clears it. It is written from lifecycle callbacks and taken on command threads, so it is read
     * and cleared in one atomic step.
     */
    private val pendingShare = AtomicReference<String?>(null)
    /**
     * Null means the version has not been read yet, or updateEngine has invalidated it.
     */
    @Volatile private var engineVersion: String? = null
    /**
     * Id of the in-flight probe process. probe uses it to kill the previous process, and a failing
     * probe uses it to tell whether it was replaced.
     */
    @Volatile private var probeId: String? = null

    /**
     * Attach and init must run before load calls DownloadQueue.kick.
     */
    init {
        Engine.attach(appContext)
        DownloadQueue.init(appContext)
        // The startup entitlement re-check runs off the main thread.
        thread { License.startupRecheck() }
    }

    /**
     * Every license response starts from this snapshot. The device, daily and height limits are
     * fixed values written here, not read from License.
     */
    private fun licenseState(): JSObject {
        val ent = License.entitlement()
        return JSObject().apply {
            put("status", ent)
            put("isPro", ent.optBoolean("is_pro"))
            put("machineCode", License.hwid())
            put("maxDevices", 4)
            put("dailyLimit", 3)
            put("usedToday", FreeTier.INSTANCE.usedToday())
            put("maxFreeHeight", 480)
        }
    }

    /**
     * Always resolves and never rejects, so the frontend receives the current license state even
     * on failure. Keys from the result of work overwrite same-named keys in the state. A
     * LicenseException contributes its own code and diagnostics. Any other throwable is reported
     * as "invalid_response", with its error chain cut to 300 characters.
     */
    private fun licenseCall(invoke: Invoke, work: () -> JSObject?) {
        thread {
            try {
                val response = work()
                // Read after work so that the snapshot already reflects any activation or
                // deactivation it performed.
                val state = licenseState()
                state.put("ok", true)
                response?.let { r ->
                    for (k in r.keys()) state.put(k, r.get(k))
                }
                invoke.resolve(state)
            } catch (e: License.LicenseException) {
                val state = licenseState()
                state.put("ok", false)
                state.put("error", e.code)
                state.put("diagnostics", JSArray(e.diagnostics))
                invoke.resolve(state)
            } catch (e: Throwable) {
                val state = licenseState()
                state.put("ok", false)
                state.put("error", "invalid_response")
                state.put("diagnostics", JSArray(listOf(Engine.errorChain(e).take(300))))
                invoke.resolve(state)
            }
        }
    }

    /**
     * The intent that launched the activity may itself be a share.
     */
    override fun load(webView: WebView) {
        captureShare(activity.intent)
        DownloadQueue.kick()
    }

    /**
     * Delivers shares that reach an activity which is already running.
     */
    override fun onNewIntent(intent: Intent) = captureShare(intent)

    override fun onResume(activity: AppCompatActivity) {
        // A share can also arrive through the intent of the resumed activity.
        captureShare(activity.intent)
        DownloadQueue.kick()
    }

    /**
     * Only ACTION_SEND with an EXTRA_TEXT string counts. If the text holds no URL, pendingShare
     * keeps its earlier value. Clearing the action stops later onResume calls from capturing the
     * same intent again. When the extra is missing, the early return leaves the action unchanged.
     */
    private fun captureShare(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND) {
            val shared = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
            Engine.firstUrl(shared)?.let { pendingShare.set(it) }
            intent.action = null
        }
    }

    /**
     * Fetches the process-wide CookieManager singleton on every access.
     */
    private val cookieManager: CookieManager get() = CookieManager.getInstance()

    // Prefer the current foreground activity, falling back to the plugin's own.
    private val ui: Activity get() = PluginManager.foreground ?: activity

    @Command
    fun clipboardChange(invoke: Invoke) {
        // since is the last timestamp the frontend has seen. The reply always carries a timestamp
        // to remember, and it carries a url only for a newer textual clip. Example: since=1000 and
        // a text clip stamped 1500 gives timestamp 1500 plus the URL. A clip stamped 900 gives
        // timestamp 900 and no url.
        val since = invoke.parseArgs(SinceArgs::class.java).since
        ui.runOnUiThread {
            val out = JSObject()
            try {
                val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // No clipboard listener exists on Android: the timestamp lets the frontend read
                // the clipboard once per change.
                val desc = cm.primaryClipDescription
                // With no clip description the stamp is 0, so the clip is not read unless since is
                // negative.
                val stamp = desc?.timestamp ?: 0L
                out.put("timestamp", stamp)
                val textual = desc?.hasMimeType("text/*") == true ||
                    desc?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true
                if (stamp > since && textual) {
                    val clip = cm.primaryClip
                    // A null clip after a positive description check means the content could not
                    // be read. Returning since makes the next poll try again.
                    if (clip == null) {
                        // Clip not readable: keep the previous timestamp.
                        out.put("timestamp", since)
                    } else {
                        // Only the first item is used. It is coerced to text so that non-plain
                        // items still yield a string, and an empty clip yields "".
                        val text = clip
                            .takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)
                            ?.coerceToText(appContext)
                            ?.toString()
                            ?: ""
                        // Engine.firstUrl may return null, so url can be present with a null
                        // value.
                        out.put("url", Engine.firstUrl(text))
                    }
                }
            } catch (e: Throwable) {
                // Unreadable clipboard is non-actionable; never surface it.
                out.put("timestamp", since)
            }
            invoke.resolve(out)
        }
    }

    @Command
    fun readClipboard(invoke: Invoke) {
        // Reads unconditionally, with no timestamp check, and returns both the raw text and the
        // first URL in it.
        ui.runOnUiThread {
            val text = readClipboardText()
            invoke.resolve(JSObject().apply { put("text", text); put("url", Engine.firstUrl(text)) })
        }
    }

    @Command
    fun copyText(invoke: Invoke) {
        val text = invoke.parseArgs(TextArgs::class.java).text
        ui.runOnUiThread {
            val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Writes a plain-text clip labelled "Symeto", replacing the current primary clip.
            cm.setPrimaryClip(ClipData.newPlainText("Symeto", text))
            invoke.resolve(JSObject())
        }
    }

    @Command
    fun takeShared(invoke: Invoke) {
        // Take-and-clear, so each captured share is returned at most once.
        val out = JSObject().apply { put("url", pendingShare.getAndSet(null)) }
        invoke.resolve(out)
    }

    @Command
    fun engineInfo(invoke: Invoke) {
        // Runs on a new thread because the first call may initialise the engine and start a yt-dlp
        // process.
        thread {
            val out = JSObject()
            try {
                Engine.ensureInit()
                if (engineVersion == null) {
                    // Cached after first read.
                    val res = YoutubeDL.getInstance().execute(
                        YoutubeDLRequest(emptyList<String>()).addOption("--version"),
                        null,
                        true,
                    )
                    // Keeps the last non-empty line of the output. Example: "notice\n1.2.3\n" is
                    // trimmed, split into ["notice", "1.2.3"], and gives "1.2.3".
                    engineVersion = res.out.trim().lines().lastOrNull()?.trim()
                }
                // A null version is sent as an empty string, never omitted.
                out.put("ytdlp", engineVersion ?: "")
            } catch (e: Throwable) {
                out.put("error", Engine.errorChain(e))
            }
            invoke.resolve(out)
        }
    }

    @Command
    fun updateEngine(invoke: Invoke) {
        thread {
            val out = JSObject()
            try {
                Engine.ensureInit()
                // Updates from the STABLE channel. status can be null, in which case "" is
                // reported.
                val status = YoutubeDL.getInstance().updateYoutubeDL(appContext, YoutubeDL.UpdateChannel.STABLE)
                engineVersion = null // re-read on next engineInfo
                out.put("status", status?.name ?: "")
            } catch (e: Throwable) {
                out.put("error", Engine.errorChain(e))
            }
            invoke.resolve(out)
        }
    }

    @Command
    fun accounts(invoke: Invoke) {
        // Answers synchronously on the calling thread, with no engine initialisation.
        val out = JSObject()
        // The YouTube session is web cookies: mirror the logged-in state from them.
        out.put("youtube", Engine.youtubeLoggedIn())
        invoke.resolve(out)
    }

    @Command
    fun youtubeLogin(invoke: Invoke) {
        // The host is captured once, so the dialog, the WebView and the UI thread all belong to
        // the same activity.
        val host = ui
        host.runOnUiThread {
            val web = WebView(host)
            cookieManager.setAcceptCookie(true)
            // Third-party cookies are enabled only for this WebView. The sign-in flow crosses
            // several domains.
            cookieManager.setAcceptThirdPartyCookies(web, true)
            web.settings.javaScriptEnabled = true
            web.settings.domStorageEnabled = true
            // Keep the Google sign-in inside this WebView (no Custom Tabs round-trip).
            web.webViewClient = WebViewClient()

            // The Chinese label reads "Done" (完成). The bar text beside it tells the user to sign
            // in to YouTube, return to the YouTube home page, then tap "Done" (完成).
            val doneButton = Button(host).apply { text = "完成" }
            val bar = TextView(host).apply {
                text = "登录 YouTube，回到 YouTube 首页后点“完成”"
                setPadding(32, 28, 16, 28)
                // Width 0 with weight 1 makes the text take all the space the button leaves.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val header = LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(bar)
                addView(doneButton)
            }
            val root = LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                // Keep the close bar clear of the status bar under edge-to-edge.
                fitsSystemWindows = true
                addView(header)
                // Height 0 with weight 1 makes the WebView fill everything below the header.
                addView(web, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ))
            }
            // A full-screen, no-action-bar dialog is used instead of a new activity, so the plugin
            // keeps ownership of the WebView.
            val dlg = Dialog(host, android.R.style.Theme_DeviceDefault_NoActionBar).apply {
                setContentView(root)
                window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            }
            doneButton.setOnClickListener { dlg.dismiss() }
            // Every dismissal, by the button or by back, ends here, so the invoke is resolved once
            // the dialog has closed. Flushing first makes youtubeLoggedIn see the new session
            // cookies. The WebView is destroyed only after the dialog is gone.
            dlg.setOnDismissListener {
                cookieManager.flush()
                web.destroy()
                invoke.resolve(JSObject().apply { put("youtube", Engine.youtubeLoggedIn()) })
            }
            dlg.show()
            // The WebView starts loading only after the dialog is shown.
            web.loadUrl("https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fwww.youtube.com%2F")
        }
    }

    @Command
    fun youtubeLogout(invoke: Invoke) {
        ui.runOnUiThread {
            // Removes every cookie in the app's WebView store, not only YouTube's. The reply waits
            // for the removal callback and a flush, so the reported state is already logged out.
            cookieManager.removeAllCookies {
                cookieManager.flush()
                invoke.resolve(JSObject().apply { put("youtube", Engine.youtubeLoggedIn()) })
            }
        }
    }

    @Command
    fun importTasks(invoke: Invoke) {
        // Legacy tasks sent by the frontend are merged into the queue.
        val array = JSObject(invoke.getRawArgs()).optJSONArray("tasks") ?: JSONArray()
        invoke.resolve(JSObject().apply {
            // Reports the count that DownloadQueue.importLegacy returns.
            put("imported", DownloadQueue.importLegacy(array))
        })
    }

    @Command
    fun syncSettings(invoke: Invoke) {
        // A missing settings object becomes an empty one, and it is still passed on.
        DownloadQueue.syncSettings(JSObject(invoke.getRawArgs()).optJSONObject("settings") ?: JSONObject())
        invoke.resolve(JSObject())
    }

    @Command
    fun probe(invoke: Invoke) {
        val args = invoke.parseArgs(ProbeArgs::class.java)
        // A probe replaces any in-flight one instead of queueing, so a fresh URL never answers late.
        probeId?.let { YoutubeDL.getInstance().destroyProcessById(it) }
        // The nanoTime suffix gives each probe a distinct process id for destroyProcessById.
        val pid = "probe-${System.nanoTime()}"
        probeId = pid
        thread {
            val out = JSObject()
            var cookies: File? = null
            try {
                Engine.ensureInit()
                val shareLink = Engine.resolveShareLink(args.url)
                val request = YoutubeDLRequest(shareLink)
                    .addOption("--dump-single-json")
                    .addOption("--no-playlist")
                    .addOption("--flat-playlist")
                    .addOption("--no-warnings")
                // Pass the web session cookies, if any.
                cookies = Engine.prepareCookies(shareLink)
                cookies?.let { request.addOption("--cookies", it.absolutePath) }
                val res = YoutubeDL.getInstance().execute(request, pid)
                // The JSON object is the last output line that starts with '{'.
                val json = res.out.trim().lines().last { it.startsWith("{") }
                val info = JSONObject(json)
                out.put("ok", true)
                out.put("title", info.optString("title"))
                out.put("thumbnail", info.optString("thumbnail"))
                out.put("duration", info.optDouble("duration", 0.0))
                out.put("uploader", info.optString("uploader"))
                if (info.optString("_type") == "playlist") {
                    out.put("playlist", true)
                    // With --flat-playlist the entries are not resolved one by one, so this counts
                    // them without probing each.
                    out.put("count", info.optJSONArray("entries")?.length() ?: 0)
                } else {
                    // The descending set lists the largest first and merges duplicates. Example:
                    // formats 1920x1080, 1080x1920 and 640x360 have shorter sides 1080, 1080 and
                    // 360, which gives [1080, 360].
                    val heights = sortedSetOf<Int>(reverseOrder())
                    var hasVideo = false
                    info.optJSONArray("formats")?.let { formats ->
                        for (i in 0 until formats.length()) {
                            val f = formats.getJSONObject(i)
                            if (f.optString("vcodec") == "none") continue // audio-only
                            val w = f.optInt("width", 0)
                            val h = f.optInt("height", 0)
                            if (w <= 0 && h <= 0) continue
                            hasVideo = true
                            // The shorter side puts portrait and landscape on one scale. When only
                            // one dimension is known, it is used directly: width 0 with height 720
                            // gives 720.
                            heights.add(if (w > 0 && h > 0) minOf(w, h) else maxOf(w, h))
                        }
                    } ?: run {
                        val w = info.optInt("width", 0)
                        val h = info.optInt("height", 0)
                        if (w > 0 || h > 0) {
                            hasVideo = true
                            heights.add(if (w > 0 && h > 0) minOf(w, h) else maxOf(w, h))
                        }
                    }
                    out.put("heights", JSArray(heights.toList()))
                    out.put("hasVideo", hasVideo)
                }
            } catch (_: YoutubeDL.CanceledException) {
                out.put("ok", false)
                out.put("cancelled", true)
            } catch (e: Throwable) {
                val chain = Engine.errorChain(e)
                out.put("ok", false)
                // A probe that lost its id to a newer one is cancelled, not failed.
                out.put("cancelled", probeId != pid)
                // Uses the last line containing "ERROR:", with the prefix and whitespace removed.
                // Example: "ERROR: [x] Video unavailable" gives "[x] Video unavailable". With no
                // such line, the first 300 characters of the chain are used.
                out.put("error", chain.lines()
                    .asReversed()
                    .firstOrNull { it.contains("ERROR:") }
                    ?.substringAfter("ERROR:")
                    ?.trim()
                    ?: chain.take(300))
                // Classified from the full chain and the original URL, not from the resolved share
                // link.
                out.put("errorKind", Engine.classify(chain, args.url))
            } finally {
                cookies?.delete()
                // Cleared only if the id is still this probe's, so a newer probe's id is never
                // erased.
                if (probeId == pid) probeId = null
            }
            invoke.resolve(out)
        }
    }

    @Command
    fun enqueue(invoke: Invoke) {
        val args = invoke.parseArgs(EnqueueArgs::class.java)
        // A blank title is sent as null. The reply includes id and reason only when DownloadQueue
        // supplies them.
        val result = DownloadQueue.enqueue(args.url, args.kind, args.height, args.title?.ifBlank { null }, args.subtitles, args.source)
        invoke.resolve(JSObject().apply {
            put("ok", result.ok)
            result.id?.let { put("id", it) }
            result.reason?.let { put("reason", it) }
        })
    }

    @Command
    fun queueSnapshot(invoke: Invoke) {
        val since = invoke.parseArgs(SinceArgs::class.java).since
        // The snapshot is passed through its string form to become a JSObject.
        invoke.resolve(JSObject(DownloadQueue.snapshot(since).toString()))
    }

    @Command
    fun queueCancel(invoke: Invoke) {
        DownloadQueue.cancel(invoke.parseArgs(IdArgs::class.java).id)
        invoke.resolve(JSObject())
    }

    @Command
    fun queueRetry(invoke: Invoke) {
        // On success the reply has only ok. A reason is added only when one is given.
        val result = DownloadQueue.retry(invoke.parseArgs(IdArgs::class.java).id)
        invoke.resolve(JSObject().apply {
            put("ok", result.ok)
            result.reason?.let { put("reason", it) }
        })
    }

    @Command
    fun queueRemove(invoke: Invoke) {
        DownloadQueue.remove(invoke.parseArgs(IdArgs::class.java).id)
        invoke.resolve(JSObject())
    }

    @Command
    fun queueClear(invoke: Invoke) {
        // Clears finished items only; the other queue entries remain.
        DownloadQueue.clearFinished()
        invoke.resolve(JSObject())
    }

    @Command
    fun openFile(invoke: Invoke) {
        // A VIEW intent lets the system hand the file to a player or gallery; a deleted or
        // moved file is reported as a soft error.
        val args = invoke.parseArgs(OpenArgs::class.java)
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(args.uri), args.mime ?: "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ui.startActivity(Intent.createChooser(intent, null))
            invoke.resolve(JSObject())
        } catch (e: Throwable) {
            invoke.reject("文件已被删除或移动，无法打开")
        }
    }

    @Command
    fun openDownloads(invoke: Invoke) {
        // Best effort: a file manager on "open the Downloads folder" when one is installed.
        try {
            // When no app handles this action, the fixed message says no app was found to open the
            // Downloads folder.
            ui.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            invoke.resolve(JSObject())
        } catch (e: Throwable) {
            invoke.reject("找不到可以打开“下载”目录的应用")
        }
    }

    @Command
    fun network(invoke: Invoke) {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, every flag below takes its fallback: not connected, metered and
        // not wifi.
        val active = cm.getNetworkCapabilities(cm.activeNetwork)
        invoke.resolve(JSObject().apply {
            put("connected", active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            // Metered unless NOT_METERED is present. An unknown network is therefore treated as
            // metered.
            put("metered", active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true)
            // Ethernet counts as wifi, so wired links are also treated as fast connections.
            put("wifi", active?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                active?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true)
        })
    }

    @Command
    fun backgroundInfo(invoke: Invoke) = invoke.resolve(backgroundState())

    /**
     * Reads the notification state, the battery-optimisation exemption for this package and the
     * device manufacturer.
     */
    private fun backgroundState(): JSObject {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return JSObject().apply {
            put("notifications", NotificationManagerCompat.from(appContext).areNotificationsEnabled())
            put("batteryUnrestricted", powerManager.isIgnoringBatteryOptimizations(appContext.packageName))
            put("manufacturer", Build.MANUFACTURER ?: "")
        }
    }

    @Command
    fun requestNotifications(invoke: Invoke) {
        // The runtime permission prompt exists from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
            // The answer comes back through the method named "notificationsAnswered". Renaming
            // that method breaks the callback.
            requestPermissionForAlias("notifications", invoke, "notificationsAnswered")
        } else {
            // Already enabled, or too old an Android for a runtime prompt: the current state is
            // returned at once.
            invoke.resolve(backgroundState())
        }
    }

    /**
     * Resolves with the fresh state whatever the user chose, so the frontend reads the result from
     * the notifications flag.
     */
    @PermissionCallback
    private fun notificationsAnswered(invoke: Invoke) = invoke.resolve(backgroundState())

    @Command
    fun requestBatteryUnrestricted(invoke: Invoke) {
        val own = Uri.parse("package:" + appContext.packageName)
        // Asks directly for this package's exemption. If the system refuses the intent,
        // openSettings falls back to the app details page.
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, own)
        openSettings(invoke, request)
    }

    @Command
    fun openNotificationSettings(invoke: Invoke) {
        openSettings(invoke, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName))
    }

    @Command
    fun openAppSettings(invoke: Invoke) {
        openSettings(invoke, Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + appContext.packageName),
        ))
    }

    /**
     * Tries the given intent, then the app details page, and rejects only if both fail. The
     * rejection is a fixed message asking the user to change the setting manually under Settings →
     * Apps → Symeto.
     */
    private fun openSettings(invoke: Invoke, intent: Intent) {
        try {
            ui.startActivity(intent)
            invoke.resolve(JSObject())
        } catch (e: Throwable) {
            try {
                ui.startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + appContext.packageName),
                ))
                invoke.resolve(JSObject())
            } catch (e2: Throwable) {
                invoke.reject("打不开系统设置，请手动在 设置 → 应用 → Symeto 里修改")
            }
        }
    }

    /**
     * Reads the state synchronously, without the ok flag that licenseCall adds.
     */
    @Command
    fun licenseInfo(invoke: Invoke) = invoke.resolve(licenseState())

    @Command
    fun licenseActivateOffline(invoke: Invoke) {
        val code = invoke.parseArgs(CodeArgs::class.java).code
        licenseCall(invoke) {
            // The activation result is discarded: returning null makes licenseCall send the
            // refreshed license state only.
            License.activateOffline(code)
            null
        }
    }

    @Command
    fun licenseRedeem(invoke: Invoke) {
        val code = invoke.parseArgs(CodeArgs::class.java).code
        licenseCall(invoke) {
            License.redeem(code)
            null
        }
    }

    @Command
    fun licenseDeactivate(invoke: Invoke) = licenseCall(invoke) {
        // A releasedOffline object in the deactivation result is forwarded under the same key.
        // Without it, only the license state is sent.
        License.deactivate().optJSONObject("releasedOffline")?.let { released ->
            JSObject().apply { put("releasedOffline", released) }
        }
    }

    private fun readClipboardText(): String {
        val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Returns the first clip item as text, or "" when there is no clip or no item.
        return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(appContext)?.toString() ?: ""
    }
}
