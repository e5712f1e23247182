/*
 * The app's one screen, built in code: transport and step grid, track selector, live pads, the
 * engine and track knobs, sound, groove and scale choice, the community board, the licence and
 * the update check. Worker-thread callbacks are shown through runOnUiThread.
 */
package com.cytevel.pocket

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cytevel.pocket.audio.CHROMA_TRACK_META
import com.cytevel.pocket.audio.CyteVelEngine
import com.cytevel.pocket.audio.FACTORY_GROOVE_NAMES
import com.cytevel.pocket.audio.MusicalScale
import com.cytevel.pocket.license.ChromaPolarLicense
import com.cytevel.pocket.social.ChromaBeatHub
import com.cytevel.pocket.social.CommunityBeat
import com.cytevel.pocket.ui.ChromaKnobView
import com.cytevel.pocket.ui.ChromaPadGridView
import com.cytevel.pocket.update.ChromaPocketUpdater
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Every view is built in onCreate by appending to root in call order, so the order of the calls
 * there is the top-to-bottom order on screen. Each knob registers a reader, so refreshAll can pull
 * engine values back into the views after any change.
 */
class MainActivity : Activity() {

    companion object {
        private const val TEXT = 0xFFEDF2F8.toInt()
        private const val PANEL = 0xFF181D26.toInt()
        private const val PLAYHEAD = 0xFF00C2A8.toInt()
        /**
         * Indexed by rootMidi % 12, so index 0 is C; for example, 49 % 12 = 1 gives "C#".
         */
        private val NOTE_NAMES = arrayOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")

        /**
         * Rounds to the nearest pixel rather than truncating; for example, 1 dp at density 2.75
         * gives 2.75 + 0.5 = 3.25, which becomes 3.
         */
        fun dp(density: Float, value: Float): Int = (value * density + 0.5f).toInt()

        /** A track button's click: [trackButtons] holds the eight track buttons in track order. */
        fun handleTrackClick(
            pads: Ref.ObjectRef<*>, trackButtons: ArrayList<*>, trackKnobs: LinearLayout,
            activity: MainActivity, density: Float, view: View
        ) {
            // indexOf gives -1 for a view that is not in the list, and coercing it to 0 then
            // selects the first track.
            val idx = trackButtons.indexOf(view).coerceAtLeast(0)
            activity.engine.activeTrackIdx = idx
            // Relies on trackButtons following CHROMA_TRACK_META's order; only the chosen button
            // is lit, and each button keeps its own track's accent.
            for ((i, b) in trackButtons.withIndex()) style(b as TextView, i == idx, CHROMA_TRACK_META[i].accentHex, density)
            (pads.element as? View)?.invalidate()
            // trackKnobs is the inner row returned by knobRow, not its scroll wrapper, so its
            // children are the track knobs themselves.
            for (i in 0 until trackKnobs.childCount) (trackKnobs.getChildAt(i) as? ChromaKnobView)?.accent = CHROMA_TRACK_META[idx].accentHex
            // The track knobs read through tr(), which follows activeTrackIdx, so this refresh
            // loads the new track's values into them.
            activity.refreshAll()
        }

        /** Lit controls take the accent with dark text; unlit ones stay dark with light text. */
        private fun style(v: TextView, on: Boolean, accent: Int, density: Float) {
            // A new drawable is made on every call; the stroke always uses the accent, so an unlit
            // control still shows a coloured outline.
            v.background = GradientDrawable().apply {
                cornerRadius = 6f * density
                setColor(if (on) accent else PANEL)
                setStroke(dp(density, 1f), accent)
            }
            v.setTextColor(if (on) 0xFF040507.toInt() else TEXT)
        }
    }

    /**
     * Set in onCreate before any view is built, because knob() calls its reader at construction
     * and every click handler uses the engine.
     */
    internal lateinit var engine: CyteVelEngine
    private var density = 1f
    /**
     * Pairs each knob with the reader it was built from; refreshAll runs every reader to bring the
     * knobs back in step with the engine.
     */
    private val knobs = ArrayList<Pair<ChromaKnobView, () -> Float>>()
    private val stepButtons = ArrayList<Button>()
    private val trackButtons = ArrayList<Button>()
    private lateinit var root: LinearLayout
    private lateinit var playButton: Button
    private lateinit var muteButton: Button
    private lateinit var rootButton: Button
    private lateinit var scaleButton: Button
    private lateinit var grooveButton: Button
    private lateinit var status: TextView
    private lateinit var soundLabel: TextView
    private lateinit var boardList: LinearLayout
    private lateinit var boardStatus: TextView
    private lateinit var sortButton: Button
    private lateinit var licenceText: TextView
    private lateinit var updateText: TextView
    /**
     * true asks the board for its top beats and false for its newest; the value is passed to every
     * board fetch and vote.
     */
    private var sortTop = true
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 60 ms so the playhead light moves; it is started at the end of onCreate
     * and removed in onDestroy.
     */
    private val ticker = object : Runnable {
        override fun run() { refreshSteps(); ui.postDelayed(this, 60) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        density = resources.displayMetrics.density
        val px = DpToPx(density)
        // The engine must be started before the knobs are built, since each knob reads its first
        // value from the engine.
        engine = CyteVelEngine()
        engine.start()
        // root has to exist before label(), field() and row() are called, because they all add
        // their view to it.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(12f), px(12f), px(12f), px(12f)) }

        label("CHROMA POCKET", 20f)
        status = label("READY")
        // ── transport ──
        val transport = row()
        // After the toggle, refreshAll swaps the button text between PLAY and STOP.
        playButton = button(transport, "PLAY") { engine.isPlaying = !engine.isPlaying; refreshAll() }
        // Clears only the active track's pattern; the other tracks keep their steps.
        button(transport, "CLEAR") { engine.clearPattern(engine.activeTrackIdx); refreshAll() }
        button(transport, "RANDOM") { engine.randomizeAll(); status.text = "RANDOMIZED"; refreshAll() }
        // Created with empty text, which refreshAll fills in with the current groove's name.
        grooveButton = button(root, "") {
            engine.loadFactoryGroove(engine.currentGrooveIdx + 1)
            status.text = "GROOVE ${FACTORY_GROOVE_NAMES[engine.currentGrooveIdx]}"
            refreshAll()
        }
        val tempo = knobRow()
        // The knob's 0..1 range maps to 60..185 BPM; for example, 121 BPM reads as (121 - 60) /
        // 125 = 0.488, and a knob value of 0.5 gives 122.5, shown as 123.
        knob(tempo, "BPM", { (engine.bpm - 60f) / 125f }, { "${(60f + it * 125f).roundToInt()}" }) { engine.bpm = 60f + it * 125f }
        knob(tempo, "SWING", { engine.swing }) { engine.swing = it }
        val steps = listOf(row(), row())
        // Steps 0 to 7 go on the first row and steps 8 to 15 on the second, so the two rows hold
        // at most 16 steps.
        for (i in 0 until CyteVelEngine.NUM_STEPS) {
            stepButtons += button(steps[i / 8], "${i + 1}") { engine.toggleStep(engine.activeTrackIdx, i); refreshSteps() }
        }
        // ── tracks + pads ──
        val trackRow = row()
        val trackKnobs = knobRow()
        // The track buttons are built before the pad grid exists, so their listeners share this
        // holder and read the grid from it at click time.
        val pads = Ref.ObjectRef<ChromaPadGridView>()
        for (meta in CHROMA_TRACK_META) {
            // The empty click handler is replaced on the next line; take(5) keeps the button
            // labels short, such as "SNARE".
            val b = button(trackRow, meta.name.take(5)) {}.apply { textSize = 10f; isSingleLine = true; setPadding(0, paddingTop, 0, paddingBottom) }
            b.setOnClickListener(TrackClickListener(pads, trackButtons, trackKnobs, this, density)::invoke)
            trackButtons += b
        }
        // The callback shows the pad's index counted from 1.
        pads.element = ChromaPadGridView(this, engine) { pad -> status.text = "PAD ${pad + 1}" }
        root.addView(pads.element, LinearLayout.LayoutParams(-1, px(320f)))
        // Reads activeTrackIdx on every call, so the track knobs always read and write the track
        // that is currently selected.
        val tr = { engine.tracks[engine.activeTrackIdx] }
        knob(trackKnobs, "VOL", { tr().volume }) { tr().volume = it }
        // Pan runs from -1 to 1 and is stored in the knob as 0..1; a knob value of 0.25 gives pan
        // -0.5, shown as "-50".
        knob(trackKnobs, "PAN", { (tr().pan + 1f) / 2f }, { "${((it * 2f - 1f) * 100).roundToInt()}" }) { tr().pan = it * 2f - 1f }
        knob(trackKnobs, "CUTOFF", { tr().cutoff }) { tr().cutoff = it }
        knob(trackKnobs, "TONE", { tr().toneOrFold }) { tr().toneOrFold = it }
        knob(trackKnobs, "DECAY", { tr().decay }) { tr().decay = it }
        knob(trackKnobs, "VERB", { tr().reverbSend }) { tr().reverbSend = it }
        knob(trackKnobs, "DELAY", { tr().delaySend }) { tr().delaySend = it }
        // The four delay divisions take the knob stops 0, 1/3, 2/3 and 1; a value of 0.6 gives
        // 1.8, which rounds to 2 and shows "1/8.".
        knob(trackKnobs, "TIME", { tr().delayTimeDiv / 3f }, { arrayOf("1/16", "1/8", "1/8.", "1/4")[(it * 3f).roundToInt()] }) { tr().delayTimeDiv = (it * 3f).roundToInt() }
        knob(trackKnobs, "FDBK", { tr().delayFb }) { tr().delayFb = it }
        knob(trackKnobs, "DRIVE", { tr().drive }) { tr().drive = it }
        // Pitch spans -12 to +12 semitones; pitchSemi 0 reads as 0.5, and knob values 0 and 1 give
        // -12 and +12.
        knob(trackKnobs, "PITCH", { (tr().pitchSemi + 12) / 24f }, ::semiText) { tr().pitchSemi = semi(it) }
        // Toggles the mute of the active track only; refreshAll relabels and relights the button.
        muteButton = button(root, "MUTE") { tr().muted = !tr().muted; refreshAll() }
        // ── sound, scale ──
        soundLabel = label("")
        val sound = row()
        // The engine returns the label of the new variant, which is shown as is; true cycles the
        // kit and false the patch.
        button(sound, "KIT >") { soundLabel.text = engine.cycleSoundVariant(true) }
        button(sound, "SND >") { soundLabel.text = engine.cycleSoundVariant(false) }
        val select = knobRow()
        // Variants 0..19 are shown as 1..20; the reader follows track 0, while PATCH below follows
        // the active track.
        knob(select, "KIT", { engine.tracks[0].soundVariant / 19f }, { "${(it * 19f).roundToInt() + 1}" }) { soundLabel.text = engine.selectSoundVariant(true, (it * 19f).roundToInt()) }
        knob(select, "PATCH", { tr().soundVariant / 19f }, { "${(it * 19f).roundToInt() + 1}" }) { soundLabel.text = engine.selectSoundVariant(false, (it * 19f).roundToInt()) }
        val scale = row()
        // Cycles the root up one semitone within 48..59 and wraps from 59 back to 48; for example,
        // 48 becomes 48 + (1 mod 12) = 49, and 59 becomes 48 + (12 mod 12) = 48.
        rootButton = button(scale, "") { engine.rootMidi = 48 + (engine.rootMidi - 47).mod(12); refreshAll() }
        scaleButton = button(scale, "") {
            // Advances to the next scale by ordinal and wraps from the last one back to the first.
            engine.currentScale = MusicalScale.values()[(engine.currentScale.ordinal + 1) % MusicalScale.values().size]
            refreshAll()
        }
        // ── world + master ──
        val world = knobRow()
        knob(world, "REVERB", { engine.verbMix }) { engine.verbMix = it }
        knob(world, "SIZE", { engine.verbSize }) { engine.verbSize = it }
        knob(world, "DAMP", { engine.verbDamp }) { engine.verbDamp = it }
        knob(world, "DELAY", { engine.delayMix }) { engine.delayMix = it }
        knob(world, "D.FB", { engine.delayFb }) { engine.delayFb = it }
        knob(world, "D.TONE", { engine.delayTone }) { engine.delayTone = it }
        knob(world, "ATONAL", { engine.atonality }) { engine.atonality = it }
        knob(world, "SUB PITCH", { (engine.subPitchSemi + 12) / 24f }, ::semiText) { engine.subPitchSemi = semi(it) }
        knob(world, "BEAT PITCH", { (engine.beatPitchSemi + 12) / 24f }, ::semiText) { engine.beatPitchSemi = semi(it) }
        val master = knobRow()
        knob(master, "DRIVE", { engine.masterDrive }) { engine.masterDrive = it }
        knob(master, "SLAM", { engine.masterSubSlam }) { engine.masterSubSlam = it }
        // Width runs from 0 to 1.4 and is scaled into the knob's 0..1 range.
        knob(master, "WIDTH", { engine.masterWidth / 1.4f }) { engine.masterWidth = it * 1.4f }
        knob(master, "CUTOFF", { engine.masterCutoff }) { engine.masterCutoff = it }
        knob(master, "RESO", { engine.masterResonance }) { engine.masterResonance = it }
        knob(master, "FOLD", { engine.masterFold }) { engine.masterFold = it }
        // ── community board ──
        label("COMMUNITY BOARD", 16f)
        val boardBar = row()
        // Flips the sort order and refetches; fetchBoard's refreshAll updates this button's label.
        sortButton = button(boardBar, "") { sortTop = !sortTop; fetchBoard() }
        button(boardBar, "REFRESH") { fetchBoard() }
        val title = field("Title")
        // Pre-filled with the handle the board has saved, so the author name carries over between
        // launches.
        val author = field("Author").apply { setText(ChromaBeatHub.getSavedHandle(this@MainActivity)) }
        button(root, "PUBLISH") {
            boardStatus.text = "PUBLISHING…"
            // The result arrives on a worker thread, so the UI update is posted to the main
            // thread; the board is then refetched to show the new entry.
            ChromaBeatHub.uploadBeatAsync(this, title.text.toString(), author.text.toString(), engine) { _, msg, _ ->
                runOnUiThread { status.text = msg; fetchBoard() }
            }
        }
        // Assigned after the PUBLISH handler that uses it; this holds up because that handler only
        // runs on a click, once onCreate has finished.
        boardStatus = label("")
        boardList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(boardList)
        // ── licence + update ──
        licenceText = label("", 16f)
        val key = field("Licence key")
        val licenceMsg = label("")
        button(root, "ACTIVATE") {
            // Shows the licence message and then runs refreshAll, which switches the header
            // between FREE and PRO.
            ChromaPolarLicense.activateKeyAsync(this, key.text.toString()) { _, msg ->
                runOnUiThread { licenceMsg.text = msg; refreshAll() }
            }
        }
        button(root, "CHECK FOR UPDATE") {
            updateText.text = "CHECKING…"
            ChromaPocketUpdater.checkForUpdateAsync { info ->
                runOnUiThread {
                    // A null result means the check failed; otherwise the text depends on
                    // hasUpdate.
                    updateText.text = when {
                        info == null -> "Update check failed: no manifest could be read."
                        info.hasUpdate -> "Update ${info.latestVersion} (build ${info.latestBuild}) available: ${info.notes}\n${info.downloadUrl}"
                        else -> "Up to date: ${ChromaPocketUpdater.CURRENT_VERSION} (build ${info.latestBuild} is the latest)."
                    }
                }
            }
        }
        updateText = label("")

        setContentView(ScrollView(this).apply { addView(root) })
        // Every lateinit view that refreshAll touches has been assigned by this point. Selecting
        // track 0 through the click path styles the track buttons and sets the knob accents, then
        // fills every label through refreshAll.
        handleTrackClick(pads, trackButtons, trackKnobs, this, density, trackButtons[0])
        fetchBoard()
        ui.post(ticker)
    }

    override fun onDestroy() {
        // The ticker is removed before the engine stops, so no pending refreshSteps call runs
        // against a stopped engine or a destroyed screen.
        ui.removeCallbacks(ticker)
        engine.stop()
        super.onDestroy()
    }

    /** Shows the engine's current state on every control. */
    internal fun refreshAll() {
        for ((k, read) in knobs) k.value = read()
        val t = engine.activeTrackIdx
        playButton.text = if (engine.isPlaying) "STOP" else "PLAY"
        muteButton.text = "MUTE ${CHROMA_TRACK_META[t].name}"
        style(muteButton, engine.tracks[t].muted, CHROMA_TRACK_META[t].accentHex, density)
        // rootMidi % 12 picks the note name, so 49 shows "ROOT C#".
        rootButton.text = "ROOT ${NOTE_NAMES[engine.rootMidi % 12]}"
        scaleButton.text = "SCALE ${engine.currentScale.label}"
        grooveButton.text = "GROOVE > ${FACTORY_GROOVE_NAMES[engine.currentGrooveIdx]}"
        sortButton.text = if (sortTop) "SORT: TOP" else "SORT: NEW"
        // Shows the masked saved key only while the licence reports PRO.
        licenceText.text = if (ChromaPolarLicense.isProUnlocked(this)) "PRO ${ChromaPolarLicense.savedKeyMasked(this)}" else "FREE"
        refreshSteps()
    }

    private fun refreshSteps() {
        val t = engine.activeTrackIdx
        for ((i, b) in stepButtons.withIndex()) {
            // Only the step under the playhead, and only while playing, counts as playing.
            val playing = engine.isPlaying && engine.currentStep == i
            // The playing step is lit in the playhead colour whether or not it holds a note; any
            // other step is lit in the track's accent when its note is above 0, since 0 marks an
            // empty step.
            style(b, playing || engine.patternNotes[t][i] > 0, if (playing) PLAYHEAD else CHROMA_TRACK_META[t].accentHex, density)
        }
    }

    private fun fetchBoard() {
        boardStatus.text = "LOADING…"
        // Runs before the fetch returns, so the sort label is already current while the list
        // loads.
        refreshAll()
        ChromaBeatHub.fetchBeatsAsync(this, sortTop) { list -> runOnUiThread { showBeats(list) } }
    }

    private fun showBeats(list: List<CommunityBeat>) {
        boardStatus.text = "${list.size} BEATS"
        // The list is rebuilt from scratch on every result, so no stale rows are left behind.
        boardList.removeAllViews()
        for (b in list) {
            val line = row(boardList)
            val info = TextView(this).apply {
                text = "${b.title} — ${b.author}\n${b.bpm} BPM · ${b.scaleLabel} · ${b.kitLabel} · ${b.plays} PLAYS"
                setTextColor(TEXT)
                // Loads the beat into the engine, records one play, and refreshes every control to
                // match the loaded beat.
                setOnClickListener {
                    engine.importBeatJson(b.beatJson)
                    ChromaBeatHub.recordPlayAsync(b.id)
                    status.text = "LOADED ${b.title}"
                    refreshAll()
                }
            }
            // A weight of 1 with zero width lets the text take all the width that the vote button
            // leaves.
            line.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
            val vote = button(line, "▲ ${b.votes}") {
                // The vote call returns a fresh list, which is redrawn in the current sort order.
                ChromaBeatHub.toggleUpvoteAsync(this, b.id, sortTop) { l -> runOnUiThread { showBeats(l) } }
            }
            style(vote, b.upvotedByMe, PLAYHEAD, density)
        }
    }

    /**
     * Maps 0..1 to -12..12 semitones; for example, 0.5 gives round(12 - 12) = 0.
     */
    private fun semi(v: Float) = (v * 24f - 12f).roundToInt()
    /**
     * Always shows a sign, so the values read "+0", "+5" and "-12".
     */
    private fun semiText(v: Float) = "%+d".format(semi(v))

    private fun label(text: String, size: Float = 13f) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(TEXT); root.addView(this)
    }

    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint; setTextColor(TEXT); setHintTextColor(0xFF8993A4.toInt()); root.addView(this)
    }

    private fun row(parent: LinearLayout = root) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; parent.addView(this)
    }

    /**
     * Returns the inner row so that callers add knobs to it; only its scroll wrapper is added to
     * root.
     */
    private fun knobRow() = LinearLayout(this).also {
        root.addView(HorizontalScrollView(this).apply { addView(it) })
    }

    private fun button(parent: LinearLayout, text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        style(this, false, TEXT, density)
        setOnClickListener { onClick() }
        // Buttons placed directly on root fill its width; buttons inside a row share the width
        // equally by weight.
        parent.addView(this, if (parent == root) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
    }

    private fun knob(
        parent: LinearLayout, label: String, read: () -> Float,
        fmt: (Float) -> String = { "${(it * 100).toInt()}%" }, write: (Float) -> Unit
    ) {
        // The knob starts at the reader's current value and sends each change to write.
        val k = ChromaKnobView(this, label, read(), formatter = fmt, onChange = write)
        parent.addView(k, LinearLayout.LayoutParams(dp(density, 72f), dp(density, 92f)))
        knobs += k to read
    }
}
