/*
 * Checks a JSON release manifest for a newer build on a background thread and reports the result
 * through a callback. The worker tries the raw address and then the pages address, each with a
 * timestamp query and no-cache headers. The first 2xx response is parsed, and missing fields fall
 * back to this build's own values and a fallback APK address. The callback runs on that worker
 * thread and receives null when no address yields a parsable manifest.
 */
package com.cytevel.pocket.update

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ChromaPocketUpdater {
    const val CURRENT_VERSION = "0.2.6"
    /**
     * Only this number decides hasUpdate: a manifest build of 9 gives true, and 8 or lower gives
     * false; version strings are never compared.
     */
    const val CURRENT_BUILD = 8

    private const val MANIFEST_PAGES_URL = "https://pages.example/chroma-release/pocket_manifest.json"
    private const val MANIFEST_RAW_URL = "https://raw.example/chroma-release/main/pocket_manifest.json"
    private const val FALLBACK_APK_URL = "https://raw.example/chroma-release/main/precompiled/ChromaPocket_v0.2.6_Android.apk"

    fun checkForUpdateAsync(onResult: (PocketUpdateInfo?) -> Unit) {
        Thread {
            // Timestamp query parameter keeps caches from serving a stale manifest
            val cacheBust = System.currentTimeMillis() / 1000L
            // The system property pocket.update.url, where set, stands for both manifest addresses.
            for (base in arrayOf(MANIFEST_RAW_URL, MANIFEST_PAGES_URL).map { System.getProperty("pocket.update.url", it) }) {
                var conn: HttpURLConnection? = null
                try {
                    val url = "$base?t=$cacheBust"
                    conn = URL(url).openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 6500
                    conn.readTimeout = 6500
                    conn.useCaches = false
                    conn.setRequestProperty("Cache-Control", "no-cache, no-store")
                    conn.setRequestProperty("Pragma", "no-cache")
                    conn.setRequestProperty("User-Agent", "ChromaPocket/$CURRENT_VERSION Android")
                    val code = conn.responseCode
                    // A non-2xx code moves on to the next address, and the finally block still
                    // disconnects.
                    if (code !in 200..299) continue

                    val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(text)
                    val latestVersion = json.optString("version", CURRENT_VERSION)
                    // Absent keys default to the current values, so a manifest without a build key
                    // reports no update.
                    val latestBuild = json.optInt("build", CURRENT_BUILD)
                    val notes = json.optString("notes", "")
                    // ifBlank also covers a key that is present but empty, which the optString
                    // default alone does not.
                    val apkUrl = json.optString("android_apk_url", FALLBACK_APK_URL).ifBlank { FALLBACK_APK_URL }
                    onResult(
                        PocketUpdateInfo(
                            latestVersion = latestVersion,
                            latestBuild = latestBuild,
                            notes = notes,
                            downloadUrl = apkUrl,
                            hasUpdate = latestBuild > CURRENT_BUILD
                        )
                    )
                    // Leaves the lambda so the null callback below is skipped.
                    return@Thread
                } catch (_: Exception) {
                } finally {
                    conn?.disconnect()
                }
            }
            onResult(null)
        }.start()
    }
}
