package expo.modules.ninexsurfaces

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import org.json.JSONObject

/**
 * Process-wide state shared by all lyric surfaces: track, lyrics, playback clock, artwork and settings.
 * It turns the playback clock plus the global offset into the line that should be on screen now, using a
 * last-occurrence binary search over the line start times, and notifies listeners when that changes.
 */
object SurfaceState {
    data class Word(val timeMs: Long, val text: String, val endMs: Long?)
    data class Line(val timeMs: Long, val text: String, val translation: String?, val words: List<Word> = emptyList())
    data class Track(val key: String, val title: String, val artist: String, val artworkUrl: String?, val durationMs: Long)

    var track: Track? = null
        private set
    var lines: List<Line> = emptyList()
        private set
    var synced = false
        private set
    var offsetMs = 0L
        private set
    var status = "none"
        private set
    private var positionMs = 0L
    private var updatedAt = 0L
    private var rate = 1.0
    var index = -1
        private set

    fun attach(context: Context) {
        // Only the first call has any effect: later contexts are ignored and the config is not
        // reloaded.
        if (appContext != null) return
        appContext = context.applicationContext
        config = Config.load(context)
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    fun setTrack(next: Track?) {
        val old = track
        // Data-class equality means an identical snapshot changes nothing and notifies no one.
        if (next == old) return
        track = next
        // Lyrics are cleared only when the key changes. A metadata-only update of the same track
        // keeps its lines.
        if (next?.key != old?.key) { lines = emptyList(); synced = false; index = -1 }
        val url = next?.artworkUrl
        if (url != old?.artworkUrl) {
            // Clearing takes a new generation too, so a download still running is dropped.
            if (url != null) loadArt(url) else { artRequest++; setArt(null) }   // the only re-decode is when the URL itself changes
        }
        recompute(true)
    }

    fun setLyrics(trackKey: String, next: List<Line>, isSynced: Boolean) {
        if (trackKey != track?.key) return // late response for a song we've already left
        lines = next
        // An empty lyric list never counts as synced, so display() falls back to the title and
        // artist.
        synced = isSynced && next.isNotEmpty()
        recompute(true)
    }

    fun setOffset(ms: Long) { if (ms == offsetMs) return; offsetMs = ms; recompute(true) }

    /**
     * Position snapshot from the player: [position] at time [at], advancing at [nextRate] while playing.
     * A non-positive rate falls back to 1.0. Listeners are always re-resolved; a status change forces a notify.
     */
    fun setPlayback(nextStatus: String, position: Long, at: Long, nextRate: Double) {
        val changed = nextStatus != status
        status = nextStatus
        positionMs = position
        updatedAt = at
        // A rate of zero or less would also break the division in the tick delay.
        rate = if (nextRate > 0.0) nextRate else 1.0
        recompute(changed)
    }

    /**
     * JS's playback report for [key]: [alpha] is the player's rate, 0 while it is not advancing. A
     * report for another track is dropped; a known duration that differs updates the track.
     */
    fun patch(key: String, posMs: Long, durMs: Long, alpha: Float) {
        val t = track ?: return
        if (key != t.key) return
        if (durMs > 0 && durMs != t.durationMs) setTrack(t.copy(durationMs = durMs))
        setPlayback(if (alpha > 0f) "playing" else "paused", posMs, System.currentTimeMillis(), alpha.toDouble())
    }

    /**
     * The estimated player position at [now]: the snapshot ([positionMs]@[updatedAt]) advanced at [rate]
     * while playing, frozen otherwise.
     */
    fun position(now: Long = System.currentTimeMillis()): Long =
        if (status == "playing") positionMs + ((now - updatedAt) * rate).toLong() else positionMs

    val playing: Boolean get() = status == "playing"
    fun current(): Line? = lines.getOrNull(index)
    /** When the current line ends: the next line's start time, or null for the last line. */
    fun currentEndMs(): Long? = lines.getOrNull(index + 1)?.timeMs
    /** Current position shifted into lyric time by the global offset. */
    fun lyricPosition(): Long = position() + offsetMs
    /** The first non-silent line after [current]. */
    fun next(): Line? = lines.drop(index + 1).firstOrNull { !silent(it.text) }
    /** What a surface renders: (text, subtext). Title/artist when unsynced; the ♪ glyph for no or a silent line. */
    fun display(): Pair<String, String?> {
        val t = track ?: return "" to null
        if (!synced) return t.title to t.artist.ifBlank { null }
        val line = current() ?: return "♪" to null
        if (silent(line.text)) return "♪" to null
        return line.text to line.translation
    }

    /** True for blank text or text made only of ♪, ♫ and whitespace. */
    private fun silent(text: String): Boolean = text.isBlank() || text.all { it == '♪' || it == '♫' || it.isWhitespace() }

    // MARK: - compute

    private val main = Handler(Looper.getMainLooper())
    private val tick = Runnable { recompute(false) }
    private val listeners = mutableSetOf<() -> Unit>()

    private fun recompute(force: Boolean) {
        // Every recompute cancels the pending tick first, so at most one tick is ever queued,
        // whatever triggered the recompute.
        main.removeCallbacks(tick)
        val l = position() + offsetMs
        val nextIndex = if (synced) {
            // Last index with timeMs <= l: equal timestamps resolve to the duplicate later in the sorted run.
            var lo = 0; var hi = lines.size - 1; var found = -1
            while (lo <= hi) {
                // An unsigned shift keeps the midpoint correct even if lo + hi overflows Int.
                val m = (lo + hi) ushr 1
                if (lines[m].timeMs <= l) { found = m; lo = m + 1 } else hi = m - 1
            }
            found
        } else -1
        val lineChanged = nextIndex != index
        index = nextIndex
        // The listeners are iterated over a copy, so a listener can add or remove listeners while
        // it is being notified.
        if (lineChanged || force) listeners.toList().forEach { it() }
        // Tick only while playing, synced, and a later line remains.
        if (playing && synced) {
            // If no later line remains, the method returns here and no tick is scheduled until the
            // next state change.
            val nextLine = lines.getOrNull(index + 1) ?: return
            // Wake when lyric time `l` reaches the next line's timeMs; content time is converted to
            // wall-clock time by dividing by the rate, clamped to 16 ms .. 60 s.
            val delay = ((nextLine.timeMs - l) / rate).toLong().coerceIn(16, 60000)
            // For example, with the next line at 10000 ms, l at 9000 ms and rate 2.0, the delay is
            // 500 ms. The tick is scheduled on the uptime clock, not the wall clock used by
            // position().
            main.postAtTime(tick, SystemClock.uptimeMillis() + delay)
        }
    }

    // MARK: - artwork

    private var appContext: Context? = null
    var art: Bitmap? = null
        private set
    var artTint: Int? = null
        private set
    private var artRequest = 0
    var overlaysHidden = false
        private set

    private fun loadArt(url: String) {
        // Each load takes a new generation number, so a slower earlier download can never
        // overwrite artwork from a later URL.
        val request = ++artRequest
        Thread {
            val bitmap = Art.load(appContext, url)
            // Only the newest request's result is applied, and it is applied on the main thread,
            // where recompute and the listeners run.
            main.post { if (request == artRequest) setArt(bitmap) }
        }.start()
    }

    private fun setArt(bitmap: Bitmap?) {
        art = bitmap
        artTint = bitmap?.let { Art.tint(it) }
        recompute(true) // re-render surfaces with the (possibly arrived) artwork
    }

    // MARK: - settings

    /** The current settings; replaced by [setConfig]. */
    var config = Config(JSONObject())
        private set

    var sessionActive = false
        private set

    /** Set by [beginBootSession] when starting after a restart is enabled; cleared by [setSessionActive]. */
    var bootPending = false
        private set

    fun beginBootSession(): Boolean {
        bootPending = config.bool("account.pro", false) && config.bool("general.startAfterRestart", false)
        return bootPending
    }

    fun setSessionActive(active: Boolean) {
        // Any session change, whether starting or stopping, consumes the pending boot start.
        bootPending = false
        sessionActive = active
        if (!active) {
            // Session ended: clear the track and the playback state.
            setTrack(null)
            // With status "none", position() stays frozen at 0.
            setPlayback("none", 0L, 0L, 1.0)
        }
    }

    // MARK: - opened-since-boot marker

    private const val PREF_OPENED_ON_BOOT = "openedOnBoot"

    /** Marks the app as opened during the current boot when it comes to the foreground. */
    fun setAppInFront(front: Boolean) {
        if (front) appContext?.let { markOpened(it) }
    }

    /** Clears the saved floating positions. */
    fun resetPositions(context: Context) {
        Config.prefs(context).edit().remove("floating.x").remove("floating.cx")
            .remove("floating.y").apply()
        recompute(true)
    }

    /** Temporarily hide the overlay surfaces. Durable settings stay untouched. */
    fun setOverlaysHidden(hidden: Boolean) {
        if (hidden == overlaysHidden) return
        overlaysHidden = hidden
        recompute(true)
    }

    /** True iff [PREF_OPENED_ON_BOOT] equals the current boot count; false for the default -1 or a mismatch. */
    fun openedSinceBoot(context: Context): Boolean =
        Config.prefs(context).getInt(PREF_OPENED_ON_BOOT, -1) == bootCount(context)

    private fun markOpened(context: Context) {
        Config.prefs(context).edit().putInt(PREF_OPENED_ON_BOOT, bootCount(context)).apply()
    }

    /** The device boot count, or 0 when it is unavailable. */
    private fun bootCount(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

    /** Applies a single setting change on top of the current settings. */
    fun changeSetting(context: Context, key: String, value: Any) {
        // The settings are copied through toString(), so the current config's JSON is left
        // unchanged.
        setConfig(context, JSONObject(config.raw.toString()).put(key, value))
    }

    /** Replaces and persists the whole settings tree. */
    fun setConfig(context: Context, json: JSONObject) {
        config = Config(json)
        Config.save(context, json)
        recompute(true)
    }
}
