/*
 * Stand-in for the youtubedl-android library, whose Python is built for Android and can't run here.
 * It runs Debian's yt-dlp (ffmpeg merges and converts) as a process, with the members this app calls.
 * The program is the system property "ytdlp", else "yt-dlp" on the PATH.
 */
package com.yausername.youtubedl_android

import android.content.Context
import java.util.Collections

class YoutubeDLException(message: String) : Exception(message)

class YoutubeDLResponse(val out: String)

class YoutubeDLRequest(private val urls: List<String>) {
    private val options = mutableListOf<String>()

    constructor(url: String) : this(listOf(url))

    fun addOption(option: String): YoutubeDLRequest = apply { options.add(option) }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options.add(option); options.add(argument) }

    fun buildCommand(): List<String> = options + urls
}

object YoutubeDL {
    class CanceledException : Exception("yt-dlp process cancelled")

    enum class UpdateChannel { STABLE }

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private val processes = Collections.synchronizedMap(mutableMapOf<String, Process>())
    private val cancelled = Collections.synchronizedSet(mutableSetOf<String>())
    private val percent = Regex("""^\[download]\s+([\d.]+)%""")
    private val eta = Regex("""ETA (?:(\d+):)?(\d+):(\d+)""")

    @JvmStatic
    fun getInstance(): YoutubeDL = this

    /** Debian's yt-dlp needs no unpacking. */
    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context) {
    }

    /**
     * Runs yt-dlp; each output line goes to callback with the percent and the ETA in seconds that it
     * names (else -1). A non-zero exit throws yt-dlp's own error text.
     */
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        redirectErrorStream: Boolean = false,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val command = listOf(System.getProperty("ytdlp") ?: "yt-dlp") +
            (if (callback != null) listOf("--newline") else emptyList()) + request.buildCommand()
        val process = ProcessBuilder(command).redirectErrorStream(redirectErrorStream).start()
        processId?.let { cancelled.remove(it); processes[it] = process }
        val err = StringBuilder()
        val errReader = Thread { err.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
        val out = StringBuilder()
        try {
            process.outputStream.close()
            process.inputStream.bufferedReader().forEachLine { line ->
                out.append(line).append('\n')
                if (callback != null) {
                    val p = percent.find(line)?.groupValues?.get(1)?.toFloatOrNull() ?: -1f
                    val e = eta.find(line)?.groupValues?.let { g ->
                        (g[1].toLongOrNull() ?: 0) * 3600 + g[2].toLong() * 60 + g[3].toLong()
                    } ?: -1L
                    callback(p, e, line)
                }
            }
            val exit = process.waitFor()
            errReader.join()
            if (processId != null && cancelled.remove(processId)) throw CanceledException()
            if (exit != 0) throw YoutubeDLException(err.ifEmpty { out }.toString().trim())
            return YoutubeDLResponse(out.toString())
        } finally {
            processId?.let { processes.remove(it, process) }
        }
    }

    fun destroyProcessById(id: String): Boolean {
        val process = processes[id] ?: return false
        cancelled.add(id)
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
        return true
    }

    /** yt-dlp updates itself from the channel, or says why it can't. */
    @Suppress("UNUSED_PARAMETER")
    fun updateYoutubeDL(context: Context, updateChannel: UpdateChannel = UpdateChannel.STABLE): UpdateStatus? {
        val res = execute(YoutubeDLRequest(emptyList<String>()).addOption("-U"), null, true)
        return if (res.out.contains("up to date", ignoreCase = true)) UpdateStatus.ALREADY_UP_TO_DATE else UpdateStatus.DONE
    }
}
