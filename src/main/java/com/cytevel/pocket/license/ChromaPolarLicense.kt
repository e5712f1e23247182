/*
 * Keeps an unlock flag and the accepted key in private shared preferences. activateKeyAsync
 * normalizes the key and unlocks locally for keys with the offline prefix. Otherwise it POSTs the
 * key, organization ID and a per-install ID to the validation endpoint on a new thread.
 * saveUnlocked writes what isProUnlocked and savedKeyMasked read back, and the device ID lives in
 * the same preferences file.
 */
package com.cytevel.pocket.license

import android.content.Context

/**
 * Chroma Pocket PRO license handling backed by Polar.sh license keys.
 */
object ChromaPolarLicense {
    private const val PREFS = "chroma_pocket_license"
    
    // Polar.sh Customer Portal endpoint for license key validation
    private const val POLAR_VALIDATE_URL = "https://api.polar.sh/v1/customer-portal/license-keys/validate"

    // Polar.sh organization ID
    private const val POLAR_ORG_ID = "YOUR_POLAR_ORGANIZATION_ID"

    fun isProUnlocked(ctx: Context): Boolean {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("unlocked", false)
    }

    fun savedKeyMasked(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = sp.getString("key", "") ?: ""
        // Keys of 8 characters or fewer give an empty string; a 16-character key shows its first 9
        // characters, four dots, then its last 4.
        return if (k.length > 8) k.take(9) + "••••" + k.takeLast(4) else ""
    }

    /**
     * Validates a license key, either locally for offline keys or via the Polar.sh
     * Customer Portal API, and reports the result through [onResult].
     */
    fun activateKeyAsync(ctx: Context, rawKey: String, onResult: (Boolean, String) -> Unit) {
        // The key is stored and sent in this normalized form; " chrm-pro-abcd1234 " becomes
        // "CHRM-PRO-ABCD1234", which is 17 characters and is accepted locally below.
        val k = rawKey.trim().uppercase()
        if (k.length < 8) {
            onResult(false, "Enter your Polar license key (e.g. CHRM-XXXX-XXXX-XXXX).")
            return
        }

        // 1. Offline keys are accepted locally without a server check
        if (k.startsWith("CHRM-PRO-") && k.length >= 17) {
            saveUnlocked(ctx, k)
            onResult(true, "Chroma Pocket PRO unlocked (Chroma Suite Offline Key).")
            return
        }

        // 2. Polar.sh API validation over HTTP (off main thread)
        Thread {
            try {
                // The system property pocket.license.url, where set, replaces the validation address.
                val url = java.net.URL(System.getProperty("pocket.license.url", POLAR_VALIDATE_URL))
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("User-Agent", "ChromaPocket/0.1.0 Android")

                // per-device activation ID
                val deviceId = getOrCreateDeviceId(ctx)

                val body = org.json.JSONObject().apply {
                    put("key", k)
                    put("organization_id", POLAR_ORG_ID)
                    put("activation_id", deviceId)
                }

                conn.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }

                // Reading responseCode sends the request and waits for the reply; error replies
                // are read from errorStream because inputStream throws for them.
                val code = conn.responseCode
                val responseText = if (code in 200..299) {
                    conn.inputStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
                } else {
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
                }

                if (code in 200..299) {
                    // A body that is not valid JSON throws here and is reported through the catch
                    // as a network error.
                    val resp = org.json.JSONObject(responseText)
                    val status = resp.optString("status", "")
                    // Either a "granted" status or any "id" field counts as success.
                    if (status == "granted" || resp.has("id")) {
                        saveUnlocked(ctx, k)
                        onResult(true, "Polar.sh verified! All 8 Tracks + PRO Export unlocked.")
                    } else {
                        onResult(false, "Key status: $status")
                    }
                } else {
                    onResult(false, "Polar check failed (HTTP $code). Verify key or internet.")
                }
            } catch (ex: Exception) {
                onResult(false, "Network error: ${ex.localizedMessage ?: "offline"}")
            }
        }.start()
    }

    /**
     * apply updates the in-memory preferences at once, so isProUnlocked sees the change before the
     * disk write finishes.
     */
    private fun saveUnlocked(ctx: Context, key: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("unlocked", true)
            .putString("key", key)
            .apply()
    }

    /**
     * The ID is made once per install and reused for every activation; a blank stored value is
     * replaced.
     */
    private fun getOrCreateDeviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = sp.getString("device_id", null)
        if (id.isNullOrBlank()) {
            id = java.util.UUID.randomUUID().toString()
            sp.edit().putString("device_id", id).apply()
        }
        return id
    }
}
