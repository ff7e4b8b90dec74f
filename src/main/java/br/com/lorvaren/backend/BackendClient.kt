/*
 * Talks to a JSON-over-HTTP backend for this installation. bootstrap registers or refreshes the
 * installation and returns the server's directives as a BootstrapResult, and submitFeedback sends
 * a campaign rating. Each call builds its payload from values in the SharedPreferences file and
 * from device data, then sends it through post, which throws on any non-2xx reply. The client
 * token and display name returned by bootstrap are stored and sent back on later calls, so
 * submitFeedback has a token only after a bootstrap has saved one. Requests do blocking network
 * I/O on the calling thread.
 */
package br.com.lorvaren.backend

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object BackendClient {
    /**
     * One preferences file holds every key this object stores: display_name, client_token and
     * installation_id.
     */
    private const val PREFS = "sola_captor_backend"
    const val BASE_URL = "https://backend.example/api/v1"

    /**
     * Returns an empty string when no name has been saved.
     */
    fun storedName(context: Context): String =
        prefs(context).getString("display_name", "").orEmpty()

    fun saveName(context: Context, name: String) {
        prefs(context).edit().putString("display_name", name.trim()).apply()
    }

    /**
     * A non-null name overrides the stored one for this request, and the server's reply may then
     * replace the stored name.
     */
    fun bootstrap(context: Context, name: String? = null): BootstrapResult {
        val prefs = prefs(context)
        val payload = JSONObject().apply {
            put("installation_id", ensureInstallationId(context))
            put("display_name", (name ?: storedName(context)).trim())
            // This is empty on first run, and the token the server issues is saved below.
            put("client_token", prefs.getString("client_token", "").orEmpty())
            put("android_id_hash", androidIdHash(context))
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("android_version", Build.VERSION.RELEASE)
            put("sdk_int", Build.VERSION.SDK_INT)
            put("app_version", "0.30.0-beta")
            put("version_code", 52)
        }
        val response = post("$BASE_URL/bootstrap.php", payload)
        // A missing or blank token in the response leaves the stored token unchanged.
        response.optString("client_token").takeIf { it.isNotBlank() }?.let {
            prefs.edit().putString("client_token", it).apply()
        }
        // When the reply lacks display_name, the name argument is used instead, so an explicit
        // name is saved even then, while a null argument with no server name saves nothing.
        response.optString("display_name", name.orEmpty()).takeIf { it.isNotBlank() }?.let {
            saveName(context, it)
        }
        return response.toBootstrap()
    }

    fun submitFeedback(
        context: Context,
        campaignId: Int,
        rating: Int,
        detector: String,
        foundSong: Boolean,
        comment: String,
    ) {
        // If bootstrap has never stored a token, the payload sends an empty client_token.
        val prefs = prefs(context)
        val payload = JSONObject().apply {
            put("installation_id", ensureInstallationId(context))
            put("client_token", prefs.getString("client_token", "").orEmpty())
            put("campaign_id", campaignId)
            put("rating", rating)
            put("detector_result", detector)
            put("found_song", foundSong)
            put("comment", comment.trim())
            put("app_version", "0.30.0-beta")
        }
        post("$BASE_URL/feedback.php", payload)
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Returns the stored installation id, creating and persisting a new UUID when missing or blank.
    private fun ensureInstallationId(context: Context): String {
        val prefs = prefs(context)
        prefs.getString("installation_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("installation_id", id).apply()
        return id
    }

    // Hex-encoded SHA-256 of the device's Android ID.
    @SuppressLint("HardwareIds")
    private fun androidIdHash(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the parsed body for 2xx codes. Other codes throw IllegalStateException carrying the
     * server's message, and connection IOExceptions propagate.
     */
    private fun post(url: String, payload: JSONObject): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SOLA-Captor/0.30.0-beta")
        }
        try {
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // A null errorStream leaves body empty instead of failing.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // An empty or non-JSON body becomes an object with a fixed message, so a 2xx reply
            // with a bad body is returned as that object rather than throwing.
            val json = try { JSONObject(body) } catch (_: Throwable) { JSONObject().put("message", "Resposta inválida do servidor.") }
            // For example, HTTP 503 with no "message" field yields the fallback text containing
            // 503.
            if (code !in 200..299) throw IllegalStateException(json.optString("message", "Servidor indisponível (HTTP $code)."))
            return json
        } finally {
            // Runs on both success and exception, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Missing fields fall back to defaults. optInt yields 0 for an absent campaign_id, which
     * becomes null, as does any id of 0 or below.
     */
    private fun JSONObject.toBootstrap() = BootstrapResult(
        status = optString("status", "active"),
        displayName = optString("display_name"),
        feedbackRequired = optBoolean("feedback_required", false),
        campaignId = optInt("campaign_id").takeIf { it > 0 },
        feedbackTitle = optString("feedback_title", "Ajude a melhorar o SOLA Captor"),
        feedbackPrompt = optString("feedback_prompt", "Conte como foi sua experiência."),
        minVersionCode = optInt("min_version_code", 1),
        latestVersionName = optString("latest_version_name"),
        downloadUrl = optString("download_url"),
        message = optString("message"),
    )
}
