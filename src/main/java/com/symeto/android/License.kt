/*
 * Pro entitlement. Only the licence server grants it: redeem, offline activation and deactivation are
 * calls to the server with the code and this device's machine code, and what it grants is kept in
 * SharedPreferences. The server's base URL is the manifest's meta-data "symeto.licenseServer".
 */
package com.symeto.android

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object License {
    class LicenseException(val code: String, val diagnostics: List<String>) : Exception(code)

    private lateinit var app: Context
    private val prefs get() = app.getSharedPreferences("symeto-license", Context.MODE_PRIVATE)

    fun init(context: Context) {
        app = context.applicationContext
    }

    /** This device's machine code, the same across restarts. */
    fun hwid(): String {
        val seed = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).takeUnless { it.isNullOrEmpty() }
            ?: prefs.getString("seed", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("seed", it).commit() }
        val hash = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        return hash.take(8).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }

    /** What the server last granted; {"is_pro": false} while nothing is. */
    fun entitlement(): JSONObject =
        prefs.getString("entitlement", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject().put("is_pro", false)

    /** expires_at, when the grant carries one, is in epoch milliseconds. */
    fun isPro(): Boolean {
        val ent = entitlement()
        val expires = ent.optLong("expires_at", 0L)
        return ent.optBoolean("is_pro") && (expires == 0L || expires > System.currentTimeMillis())
    }

    fun redeem(code: String): JSONObject = grant(call("/redeem", JSONObject().put("code", code).put("hwid", hwid())))

    fun activateOffline(code: String): JSONObject =
        grant(call("/activate-offline", JSONObject().put("code", code).put("hwid", hwid())))

    /** Clears the entitlement once the server confirms; the answer may hold releasedOffline. */
    fun deactivate(): JSONObject {
        val response = call("/deactivate", JSONObject().put("hwid", hwid()))
        prefs.edit().remove("entitlement").commit()
        return response
    }

    /** A refusal drops the stored entitlement, an unreachable server keeps it. Never throws. */
    fun startupRecheck() {
        try {
            if (prefs.getString("entitlement", null) == null) return
            grant(call("/check", JSONObject().put("hwid", hwid()).put("entitlement", entitlement())))
        } catch (e: LicenseException) {
            if (e.code != "network") prefs.edit().remove("entitlement").commit()
        } catch (e: Exception) {
            // Kept as it is: nothing the server said was understood.
        }
    }

    private fun grant(response: JSONObject): JSONObject {
        response.optJSONObject("entitlement")?.let { prefs.edit().putString("entitlement", it.toString()).commit() }
        return response
    }

    private fun call(path: String, body: JSONObject): JSONObject {
        val base = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("symeto.licenseServer") ?: throw LicenseException("network", listOf("no licence server set"))
        val status: Int
        val text: String
        try {
            val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            status = conn.responseCode
            text = (if (status < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: IOException) {
            throw LicenseException("network", Engine.errorChain(e).lines())
        }
        val json = JSONObject(text)
        if (status !in 200..299 || !json.optBoolean("ok", true)) {
            val lines = json.optJSONArray("diagnostics")
            throw LicenseException(json.optString("error").ifEmpty { "http_$status" },
                List(lines?.length() ?: 0) { lines!!.optString(it) })
        }
        return json
    }
}
