/*
 * The download engine: runs yt-dlp through YoutubeDL for probes and downloads, follows short share links,
 * hands the app's YouTube web session to yt-dlp as a cookies file, and saves finished files into the shared
 * Downloads folder. Progress is read by DownloadQueue's snapshot and DownloadService's notification.
 */
package com.symeto.android

import android.content.Context
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton. attach must run before ensureInit, prepareCookies or download, because
 * each of them reads the lateinit app context.
 */
object Engine {
    private lateinit var app: Context
    /**
     * Guarded by the lock in ensureInit, so YoutubeDL is initialised once even when two downloads
     * start together.
     */
    private var initialized = false

    /** Live state of one task's download; written by the yt-dlp output reader, read by pollers. */
    class Progress(val id: String) {
        /**
         * Percent from yt-dlp, in the range 0 to 100.
         */
        @Volatile var progress = 0f
        /**
         * Stays -1 until the first progress line reports an ETA.
         */
        @Volatile var eta = -1L
        @Volatile var speed = ""
        @Volatile var phase = "starting"
        /**
         * Counts Destination lines, so with "bv*+ba" the value 1 means the video stream and 2
         * means the audio stream.
         */
        @Volatile var stream = 0
        @Volatile var title = ""
        /**
         * Set by cancel and checked by download before and after yt-dlp runs, so a killed process
         * is reported as cancelled rather than failed.
         */
        @Volatile var cancelled = false
    }

    /**
     * A kind of "audio" extracts m4a and any other value downloads video; a null height leaves
     * yt-dlp's format sort unchanged.
     */
    data class Request(
        val id: String,
        val url: String,
        val kind: String,
        val height: Int?,
        val subtitles: Boolean,
        val skipDownloaded: Boolean,
    )

    private const val YOUTUBE = "https://www.youtube.com"
    /**
     * Any one of these cookie names counts as a signed-in session.
     */
    private val SIGNED_IN = setOf("SAPISID", "__Secure-3PAPISID", "LOGIN_INFO")
    /**
     * The match stops at whitespace and at characters outside the URI set, so trailing sentence
     * punctuation is trimmed afterwards in firstUrl.
     */
    private val URL_IN_TEXT = Regex("""https?://[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]+""", RegexOption.IGNORE_CASE)
    /**
     * Captures the rate token after "at", e.g. "... at 1.5MiB/s ETA" gives "1.5MiB/s".
     */
    private val SPEED = Regex("""at\s+(\S+/s)""")

    fun attach(context: Context) {
        app = context.applicationContext
    }

    /**
     * Callers must have called attach first, since init needs the app context.
     */
    fun ensureInit() = synchronized(this) {
        if (!initialized) {
            YoutubeDL.getInstance().init(app)
            initialized = true
        }
    }

    /** The first http(s) link in a text, without the punctuation that closes a sentence around it. */
    fun firstUrl(text: String): String? {
        var url = URL_IN_TEXT.find(text)?.value ?: return null
        while (true) {
            val last = url.last()
            url = when {
                last in ".,;:!?'\"" -> url.dropLast(1)
                last == ')' && url.count { it == '(' } < url.count { it == ')' } -> url.dropLast(1)
                last == ']' && url.count { it == '[' } < url.count { it == ']' } -> url.dropLast(1)
                else -> break
            }
        }
        return url.takeIf { it.substringAfter("://").isNotEmpty() }
    }

    /** Where the HTTP redirects from a (short) share link end; the link itself on any failure. */
    fun resolveShareLink(url: String): String = try {
        var current = url
        // Follows at most 10 hops; after that the last Location is returned even if it still
        // redirects.
        for (hop in 0 until 10) {
            val conn = URL(current).openConnection() as HttpURLConnection
            // Redirects are followed by hand so that each hop's target is recorded and relative
            // Locations are resolved against the right URL.
            conn.instanceFollowRedirects = false
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            val code = conn.responseCode
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // A non-3xx answer or a missing Location means current is the final address.
            if (code !in 300..399 || location == null) break
            current = URL(URL(current), location).toString()
        }
        current
    } catch (e: Exception) {
        // Any failure (a malformed URL, a timeout or a non-HTTP scheme) returns the untouched
        // input, not a partly followed hop.
        url
    }

    private fun isYoutube(url: String): Boolean {
        // An unparsable URL or one without a host is not YouTube; subdomains such as m.youtube.com
        // match, but "notyoutube.com" does not.
        val host = try { URI(url).host?.lowercase() } catch (e: Exception) { null } ?: return false
        return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
    }

    /** YouTube's cookies in the app's WebView store, while they hold a sign-in. */
    private fun youtubeSession(): String? = CookieManager.getInstance().getCookie(YOUTUBE)
        ?.takeIf { cookies -> cookies.split(';').any { it.substringBefore('=').trim() in SIGNED_IN } }

    fun youtubeLoggedIn(): Boolean = youtubeSession() != null

    /** For a YouTube link while signed in, the session's cookies as a Netscape file for yt-dlp. */
    fun prepareCookies(url: String): File? {
        if (!isYoutube(url)) return null
        val cookies = youtubeSession() ?: return null
        // The WebView cookie string carries no expiry, so each line gets one a year from now, in
        // epoch seconds.
        val expires = System.currentTimeMillis() / 1000 + 365L * 24 * 3600
        // Lives in the cache folder; download deletes it in its finally block.
        val file = File.createTempFile("cookies", ".txt", app.cacheDir)
        file.writeText(buildString {
            append("# Netscape HTTP Cookie File\n")
            for (pair in cookies.split(';')) {
                val name = pair.substringBefore('=').trim()
                // The fields are domain, subdomain flag, path, secure flag, expiry, name and
                // value. Only the first "=" splits, so "a=b=c" keeps the value "b=c", and nameless
                // pieces are skipped.
                if (name.isNotEmpty()) append(".youtube.com\tTRUE\t/\tTRUE\t$expires\t$name\t${pair.substringAfter('=', "").trim()}\n")
            }
        })
        return file
    }

    /**
     * One line per throwable, following causes at most 10 deep, with the class name used where a
     * message is missing.
     */
    fun errorChain(e: Throwable): String =
        generateSequence(e) { it.cause }.take(10).joinToString("\n") { it.message ?: it.javaClass.name }

    /** A short word for what went wrong, from yt-dlp's message. */
    fun classify(chain: String, url: String): String {
        // The first matching branch wins, so a message naming both "sign in" and "network" is
        // "login". A URL that is not http(s) is "unsupported" whatever the message says.
        val text = chain.lowercase()
        return when {
            !url.trim().matches(Regex("(?i)https?://\\S+")) || "unsupported url" in text -> "unsupported"
            listOf("sign in", "login", "log in", "cookies", "private video", "members-only", "confirm your age")
                .any { it in text } -> "login"
            listOf("unavailable", "not available", "http error 404", "http error 410", "has been removed", "does not exist")
                .any { it in text } -> "unavailable"
            listOf("unable to download", "urlopen error", "connection", "timed out", "name resolution", "network", "errno")
                .any { it in text } -> "network"
            else -> "other"
        }
    }

    /**
     * The flag is set before the kill, so the failure the kill causes is seen as a cancel; the
     * process is found by the task id that download passed to execute.
     */
    fun cancel(progress: Progress) {
        progress.cancelled = true
        YoutubeDL.getInstance().destroyProcessById(progress.id)
    }

    private fun cancelled() = JSONObject().put("ok", false).put("cancelled", true)

    /**
     * A missing or half-written file yields an empty object, so the callback and the metadata read
     * never throw.
     */
    private fun readJson(file: File): JSONObject = try { JSONObject(file.readText()) } catch (e: Exception) { JSONObject() }

    /** Runs yt-dlp for the request and saves what it made into Downloads. */
    fun download(request: Request, progress: Progress): JSONObject {
        // A per-task folder, wiped first so leftovers from an earlier attempt are not saved as
        // outputs.
        val work = File(app.cacheDir, "download-${request.id}").apply { deleteRecursively(); mkdirs() }
        var cookies: File? = null
        try {
            ensureInit()
            progress.phase = "resolving"
            // Resolved before prepareCookies so that a short link which lands on YouTube still
            // gets the session cookies.
            val url = resolveShareLink(request.url)
            // Only a YouTube link while signed in gets a cookies file.
            cookies = prepareCookies(url)?.also { progress.phase = "cookies" }
            val req = YoutubeDLRequest(url)
                .addOption("-o", File(work, "%(title).150B [%(id)s].%(ext)s").absolutePath)
                .addOption("--write-info-json")
                .addOption("--no-mtime")
            if (request.kind == "audio") {
                req.addOption("-f", "bestaudio/best").addOption("-x").addOption("--audio-format", "m4a")
            } else {
                req.addOption("-f", "bv*+ba/b").addOption("--merge-output-format", "mp4")
                // Passes the height as yt-dlp's resolution sort key.
                request.height?.let { req.addOption("-S", "res:$it") }
            }
            if (request.subtitles) req.addOption("--write-subs").addOption("--sub-langs", "all,-live_chat")
            // The archive in filesDir persists between runs; yt-dlp reports a skip with the
            // "recorded in the archive" line matched below.
            if (request.skipDownloaded) req.addOption("--download-archive", File(app.filesDir, "downloaded.txt").absolutePath)
            cookies?.let { req.addOption("--cookies", it.absolutePath) }
            // A cancel that arrived during setup stops the run before any process starts.
            if (progress.cancelled) return cancelled()
            var skipped = false
            var info: File? = null
            // The request id is the process id that cancel uses to destroy this run; the callback
            // runs once per output line.
            YoutubeDL.getInstance().execute(req, request.id, true) { percent, eta, line ->
                // yt-dlp writes the metadata file just after it names it.
                if (progress.title.isEmpty()) info?.let { progress.title = readJson(it).optString("title") }
                when {
                    line.startsWith("[download] Destination:") -> {
                        progress.stream++
                        progress.phase = "downloading"
                    }
                    // Checked before the percent branch, because an archive skip line is also a
                    // "[download]" line.
                    line.startsWith("[download]") && "recorded in the archive" in line -> skipped = true
                    // A negative percent means the line carries no progress figure.
                    line.startsWith("[download]") && percent >= 0 -> {
                        progress.phase = "downloading"
                        progress.progress = percent
                        progress.eta = eta
                        progress.speed = SPEED.find(line)?.groupValues?.get(1) ?: ""
                    }
                    line.startsWith("[Merger]") -> progress.phase = "merging"
                    line.startsWith("[ExtractAudio]") || line.startsWith("[VideoConvertor]") -> progress.phase = "converting"
                    line.startsWith("[info] Writing video metadata as JSON to:") ->
                        info = File(line.substringAfter("to:").trim())
                }
            }
            // execute can return normally after a cancel, so the flag is checked again.
            if (progress.cancelled) return cancelled()
            if (skipped) return JSONObject().put("ok", true).put("skipped", true)
            progress.phase = "saving"
            // Sorted by name so the saved files come in a stable order; subtitle files count as
            // outputs too.
            val made = work.listFiles().orEmpty().sortedBy { it.name }
            val metadata = made.firstOrNull { it.name.endsWith(".info.json") }?.let { readJson(it) } ?: JSONObject()
            val outputs = made.filter { it.isFile && !it.name.endsWith(".info.json") && !it.name.endsWith(".part") }
            // Caught below and returned as an "other"-kind error.
            if (outputs.isEmpty()) throw IllegalStateException("yt-dlp made no file")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            val files = JSONArray()
            for (output in outputs) {
                var target = File(downloads, output.name)
                var n = 1
                // Never overwrites: if "a.mp4" is taken the file is saved as "a (1).mp4", then "a
                // (2).mp4", and so on.
                while (target.exists()) target = File(downloads, "${output.nameWithoutExtension} (${n++}).${output.extension}")
                // Copies rather than moves, because the finally block deletes the work folder.
                output.copyTo(target)
                files.put(JSONObject()
                    .put("uri", FileProvider.getUriForFile(app, app.packageName + ".fileprovider", target).toString())
                    .put("name", target.name)
                    .put("mime", MimeTypeMap.getSingleton().getMimeTypeFromExtension(target.extension.lowercase())
                        ?: URLConnection.guessContentTypeFromName(target.name) ?: "application/octet-stream")
                    .put("size", target.length()))
            }
            // The title in the metadata file wins over the one read live; width and height appear
            // only when the metadata holds them.
            return JSONObject().put("ok", true).put("title", metadata.optString("title").ifEmpty { progress.title })
                .put("files", files)
                .apply { if (!metadata.isNull("width")) put("width", metadata.optInt("width")) }
                .apply { if (!metadata.isNull("height")) put("height", metadata.optInt("height")) }
        } catch (e: YoutubeDL.CanceledException) {
            // yt-dlp stopped through the library's cancel path.
            return cancelled()
        } catch (e: Exception) {
            // A destroyed process can surface as an ordinary exception; the flag tells the two
            // cases apart.
            if (progress.cancelled) return cancelled()
            val chain = errorChain(e)
            // The error is the text after "ERROR:" on the last line that has it, or else the first
            // 600 characters of the chain. The kind is judged against the URL as the user gave it.
            return JSONObject().put("ok", false)
                .put("error", chain.lines().lastOrNull { "ERROR:" in it }?.substringAfter("ERROR:")?.trim() ?: chain.take(600))
                .put("errorKind", classify(chain, request.url))
        } finally {
            // Runs on every path, including the early returns, so only the copies in Downloads
            // remain.
            cookies?.delete()
            work.deleteRecursively()
        }
    }
}
