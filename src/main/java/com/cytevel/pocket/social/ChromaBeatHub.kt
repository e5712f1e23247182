package com.cytevel.pocket.social

import android.content.Context
import com.cytevel.pocket.audio.CyteVelEngine
import com.cytevel.pocket.audio.DRUM_KIT_NAMES
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Community beat board.
 *
 * Primary transport: HTTP API at [CLOUD_API_BASE].
 * Fallback: SharedPreferences JSON list seeded with built-in beats.
 */
object ChromaBeatHub {

    private const val PREFS = "chroma_pocket_social"
    private const val CLOUD_API_BASE = "https://community-board.example"
    /** The board's address: the system property pocket.board.url, else [CLOUD_API_BASE]. */
    private val boardBase get() = System.getProperty("pocket.board.url", CLOUD_API_BASE)

    /**
     * Returns the id stored under "device_id", generating and storing a random UUID when none
     * exists or the stored value is blank; the same value is sent as deviceId when fetching,
     * uploading and voting.
     */
    fun getDeviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString("device_id", null)
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    /**
     * Gives an empty string when no handle has been saved.
     */
    fun getSavedHandle(ctx: Context): String {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("handle", "") ?: ""
    }

    /**
     * Trims before truncating to 24 characters, so "  DJ_NOVA  " is stored as "DJ_NOVA".
     */
    fun saveHandle(ctx: Context, handle: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("handle", handle.trim().take(24)).apply()
    }

    // ── Fetch board ──────────────────────────────────────────────────

    fun fetchBeatsAsync(ctx: Context, sortTop: Boolean, onDone: (List<CommunityBeat>) -> Unit) {
        // Runs on a new background thread, and onDone is invoked on that worker thread, so callers
        // that touch UI must switch threads themselves.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val sort = if (sortTop) "top" else "new"
                val deviceId = getDeviceId(ctx)
                // A seconds timestamp in the query, together with useCaches = false and the
                // no-cache header, keeps intermediaries from serving a stale board.
                val cacheBust = System.currentTimeMillis() / 1000
                val url = URL("$boardBase/beats?sort=$sort&limit=50&deviceId=$deviceId&t=$cacheBust")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 6500
                    readTimeout = 6500
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // A non-2xx status skips the parsing block and falls through to the local board
                // below.
                if (conn.responseCode in 200..299) {
                    val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                    // A response without a "beats" array is treated as empty, and parseBeat drops
                    // entries that lack a beatData object.
                    val beatsArr = JSONObject(text).optJSONArray("beats") ?: JSONArray()
                    val out = ArrayList<CommunityBeat>(beatsArr.length())
                    for (i in 0 until beatsArr.length()) {
                        parseBeat(beatsArr.getJSONObject(i))?.let { out.add(it) }
                    }
                    // Only a non-empty server result replaces the local store. An empty one leaves
                    // the stored board untouched and lets the fallback below answer instead.
                    if (out.isNotEmpty()) {
                        persistLocalStore(ctx, out)
                        onDone(out)
                        return@Thread
                    }
                }
            } catch (e: Exception) {
                // Fall back to the local store below
            } finally {
                conn?.disconnect()
            }

            // Reached on a non-2xx status, an empty parsed list, or any exception such as a
            // timeout or malformed JSON.
            onDone(loadLocalSorted(ctx, sortTop))
        }.start()
    }

    // ── Upload ───────────────────────────────────────────────────────

    fun uploadBeatAsync(
        ctx: Context,
        titleRaw: String,
        authorRaw: String,
        engine: CyteVelEngine,
        onDone: (ok: Boolean, message: String, beat: CommunityBeat?) -> Unit
    ) {
        // Trim, then default, then truncate: "   " becomes "Untitled Crystal", and a 50-character
        // title keeps its first 36 characters.
        val title = titleRaw.trim().ifEmpty { "Untitled Crystal" }.take(36)
        val author = authorRaw.trim().ifEmpty { "ANON" }.take(24)
        // The default name is never saved as the handle, even when the user typed "ANON"
        // explicitly.
        if (author != "ANON") saveHandle(ctx, author)

        // Engine state is captured on the calling thread before the worker starts, so edits made
        // during the upload do not change what is sent or saved.
        val beatJson = engine.exportBeatJson()
        // Adding 12 before the second modulo keeps negative roots in range. For example, rootMidi
        // -3 gives -3 % 12 = -3, then (-3 + 12) % 12 = 9, which is "A", while rootMidi 60 gives
        // "C".
        val noteName = arrayOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")[(engine.rootMidi % 12 + 12) % 12]
        val scaleLabel = "$noteName ${engine.currentScale.label}"
        // The kit label comes from track 0's soundVariant, clamped into DRUM_KIT_NAMES so an
        // out-of-range variant maps to the first or last name.
        val kitLabel = DRUM_KIT_NAMES[engine.tracks[0].soundVariant.coerceIn(0, DRUM_KIT_NAMES.lastIndex)]
        val bpm = engine.bpm.toInt()

        Thread {
            var conn: HttpURLConnection? = null
            // cloudErr takes the value of this try expression: the server's "error" field, "HTTP
            // <code>", or the exception message. The success path returns from the thread before
            // it is used.
            val cloudErr = try {
                val url = URL("$boardBase/beats")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    useCaches = false
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                val body = JSONObject().apply {
                    put("title", title)
                    put("author", author)
                    put("platform", "AND")
                    put("deviceId", getDeviceId(ctx))
                    put("bpm", bpm)
                    put("scale", scaleLabel)
                    put("kit", kitLabel)
                    put("beatData", beatJson)
                }
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
                if (conn.responseCode in 200..299) {
                    val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                    // getJSONObject throws when "beat" is missing, which lands in the catch and
                    // leads to a local save. If the beat lacks beatData, parseBeat returns null
                    // and onDone reports success with a null beat.
                    val new = JSONObject(text).getJSONObject("beat")
                    val parsed = parseBeat(new)
                    onDone(true, "Published '$title' by $author to the global board!", parsed)
                    return@Thread
                }
                // errorStream can be null, in which case the text is "" and JSONObject("") throws,
                // so the inner catch produces "HTTP <code>".
                val err = conn.errorStream?.let {
                    BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() }
                } ?: ""
                try {
                    JSONObject(err).optString("error", "HTTP ${conn.responseCode}")
                } catch (e: Exception) {
                    "HTTP ${conn.responseCode}"
                }
            } catch (e: Exception) {
                e.message ?: "Offline"
            } finally {
                conn?.disconnect()
            }

            // Any cloud failure still keeps the beat by adding it to the local board, and ok=false
            // tells the caller it was not published.
            val local = saveLocalUpload(ctx, title, author, bpm, scaleLabel, kitLabel, beatJson)
            onDone(false, "Saved locally ($cloudErr): '$title'", local)
        }.start()
    }

    // ── Vote ─────────────────────────────────────────────────────────

    fun toggleUpvoteAsync(ctx: Context, beatId: String, sortTop: Boolean = true, onDone: (List<CommunityBeat>) -> Unit) {
        // After the vote attempt, the board is always refetched through fetchBeatsAsync, which
        // starts a second thread and delivers the list to onDone.
        Thread {
            runCatching {
                val url = URL("$boardBase/beats/$beatId/vote")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 6000
                    readTimeout = 6000
                    useCaches = false
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                try {
                    val body = JSONObject().apply { put("deviceId", getDeviceId(ctx)) }
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
                    // A non-2xx status returns normally rather than failing, so the local toggle below
                    // runs only when an exception is thrown.
                    if (conn.responseCode !in 200..299) return@runCatching
                    BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            }.onFailure {
                // Offline: toggle the vote in the local store instead
                val list = ensureLocalStore(ctx)
                // An id absent from the local store leaves everything unchanged.
                val i = list.indexOfFirst { b -> b.id == beatId }
                if (i >= 0) {
                    val b = list[i]
                    // Toggling from 5 votes while not upvoted gives 6 and upvoted. Un-voting a
                    // beat at 0 keeps it at 0 because of coerceAtLeast.
                    val newVote = if (!b.upvotedByMe) b.votes + 1 else (b.votes - 1).coerceAtLeast(0)
                    list[i] = b.copy(votes = newVote, upvotedByMe = !b.upvotedByMe)
                    persistLocalStore(ctx, list)
                }
            }
            // Refresh full board after vote
            fetchBeatsAsync(ctx, sortTop, onDone)
        }.start()
    }

    /**
     * This is fire-and-forget: there is no callback, and failures are swallowed by runCatching.
     */
    fun recordPlayAsync(beatId: String) {
        Thread {
            runCatching {
                val url = URL("$boardBase/beats/$beatId/play")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 4000
                    readTimeout = 4000
                    useCaches = false
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write("{}") }
                    // Reading responseCode is what sends the request and waits for the server's reply.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            }
        }.start()
    }

    // ── Local fallback ───────────────────────────────────────────────

    private fun loadLocalSorted(ctx: Context, sortTop: Boolean): List<CommunityBeat> {
        val list = ensureLocalStore(ctx)
        // The "top" sort orders by votes descending, breaking ties by newest createdAt. Otherwise
        // the list is ordered by newest first only.
        return if (sortTop) {
            list.sortedWith(compareByDescending<CommunityBeat> { it.votes }.thenByDescending { it.createdAt })
        } else {
            list.sortedByDescending { it.createdAt }
        }
    }

    /**
     * Builds a locally stored beat and prepends it so it appears first in list order.
     */
    private fun saveLocalUpload(
        ctx: Context,
        title: String,
        author: String,
        bpm: Int,
        scaleLabel: String,
        kitLabel: String,
        beatJson: JSONObject
    ): CommunityBeat {
        val list = ensureLocalStore(ctx)
        val beat = CommunityBeat(
            id = "loc_${System.currentTimeMillis()}",
            title = title,
            author = author,
            platform = "AND",
            bpm = bpm,
            scaleLabel = scaleLabel,
            kitLabel = kitLabel,
            votes = 1,
            plays = 1,
            upvotedByMe = true,
            createdAt = System.currentTimeMillis(),
            beatJson = beatJson
        )
        list.add(0, beat)
        persistLocalStore(ctx, list)
        return beat
    }

    /**
     * Returns the stored board when it parses to at least one beat. A missing, blank, unparseable
     * or fully dropped store is replaced by six seeded factory grooves, which are persisted.
     */
    private fun ensureLocalStore(ctx: Context): MutableList<CommunityBeat> {
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("local_beats_v1", null)
        if (!stored.isNullOrBlank()) {
            runCatching {
                val arr = JSONArray(stored)
                val out = ArrayList<CommunityBeat>(arr.length())
                for (i in 0 until arr.length()) {
                    parseBeat(arr.getJSONObject(i))?.let { out.add(it) }
                }
                if (out.isNotEmpty()) return out
            }
        }
        // Seed board
        val engine = CyteVelEngine()
        val seeds = listOf(
            Triple("Monolith 808 Drift", "STUDIO_DEV", 4),
            Triple("Astral Lattice House", "GRID_DSP", 0),
            Triple("Neon Cyber Acid", "ANON", 7),
            Triple("Liquid Horizon", "VELVET_SUB", 3),
            Triple("Cathedral Shimmer", "SOLFEGGIO", 12),
            Triple("Wobble Obsidian", "ANON", 15)
        )
        // Votes line up with seeds by index, and plays are set to twice the votes, so the first
        // seed gets 42 votes and 84 plays.
        val votes = intArrayOf(42, 31, 24, 19, 14, 9)
        val list = ArrayList<CommunityBeat>()
        val now = System.currentTimeMillis()
        val noteNames = arrayOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")
        for (i in seeds.indices) {
            engine.loadFactoryGroove(seeds[i].third)
            val scaleLabel = "${noteNames[(engine.rootMidi % 12 + 12) % 12]} ${engine.currentScale.label}"
            val kitLabel = DRUM_KIT_NAMES[engine.tracks[0].soundVariant.coerceIn(0, DRUM_KIT_NAMES.lastIndex)]
            list.add(
                CommunityBeat(
                    id = "seed_$i",
                    title = seeds[i].first,
                    author = seeds[i].second,
                    platform = "AND",
                    bpm = engine.bpm.toInt(),
                    scaleLabel = scaleLabel,
                    kitLabel = kitLabel,
                    votes = votes[i],
                    plays = votes[i] * 2,
                    upvotedByMe = false,
                    createdAt = now - (i * 3_600_000L),
                    beatJson = engine.exportBeatJson()
                )
            )
        }
        persistLocalStore(ctx, list)
        return list
    }

    /**
     * Only the first 60 entries are written, so prepended uploads push the oldest entries out of
     * the store.
     */
    private fun persistLocalStore(ctx: Context, list: List<CommunityBeat>) {
        val arr = JSONArray()
        list.take(60).forEach { b ->
            arr.put(JSONObject().apply {
                // Keys match the ones parseBeat reads ("scale", "kit", "upvoted", "beatData"), so
                // stored beats load back with the same values.
                put("id", b.id)
                put("title", b.title)
                put("author", b.author)
                put("platform", b.platform)
                put("bpm", b.bpm)
                put("scale", b.scaleLabel)
                put("kit", b.kitLabel)
                put("votes", b.votes)
                put("plays", b.plays)
                put("upvoted", b.upvotedByMe)
                put("createdAt", b.createdAt)
                put("beatData", b.beatJson)
            })
        }
        // apply() writes asynchronously, while the in-memory list is already current for the
        // caller.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("local_beats_v1", arr.toString()).apply()
    }

    /**
     * Returns null only when beatData is absent or not an object. Every other missing field gets a
     * default, and platform is uppercased.
     */
    private fun parseBeat(o: JSONObject): CommunityBeat? {
        val beatData = o.optJSONObject("beatData") ?: return null
        return CommunityBeat(
            id = o.optString("id", "b_${System.currentTimeMillis()}"),
            title = o.optString("title", "Untitled"),
            author = o.optString("author", "ANON"),
            platform = o.optString("platform", "WEB").uppercase(),
            bpm = o.optInt("bpm", 124),
            scaleLabel = o.optString("scale", "C Minor"),
            kitLabel = o.optString("kit", "808 CLUB"),
            votes = o.optInt("votes", 1),
            plays = o.optInt("plays", 0),
            upvotedByMe = o.optBoolean("upvoted", false),
            createdAt = o.optLong("createdAt", System.currentTimeMillis()),
            beatJson = beatData
        )
    }
}
