package expo.modules.ninexsurfaces

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RemoteViews
import androidx.core.graphics.ColorUtils
import kotlin.math.floor

/**
 * "Now Playing" lyrics home-screen widget.
 *
 * One provider serves every layout; `widget.style` picks the layout resource,
 * `widget.ground` picks the bitmap behind it. The current synced line is
 * coloured unit by unit, and while it is being lit and the player is playing
 * the widget re-renders every [TICK_MS] ms.
 */
class LyricsWidget : AppWidgetProvider() {

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    SurfaceState.attach(context)
    // Dropping the stored key makes the refresh below push views even when nothing changed, so a
    // widget the host just added or reset still gets content.
    last = null
    refresh(context)
  }

  companion object {
    private const val TICK_MS = 250L

    // Colour of the not-yet-sung part of the line: white at 40% alpha.
    private const val REST = 0x66FFFFFF

    /**
     * Key of the state last pushed. It is shared by every widget instance, since all of them get
     * the same views.
     */
    private var last: String? = null

    /**
     * Reused until groundKey (the ground settings plus the art's generation id) changes.
     */
    private var groundBitmap: Bitmap? = null
    private var groundKey: String? = null

    /**
     * True while a tick is posted, so refresh never queues a second one.
     */
    private var ticking = false
    private var tickContext: Context? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * The flag is cleared before refreshing so refresh can post the next tick. If the line is
     * finished or playback paused, nothing is reposted and polling stops.
     */
    private val tick = Runnable {
      ticking = false
      tickContext?.let { refresh(it) }
    }

    private fun ids(context: Context): IntArray =
      AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, LyricsWidget::class.java))

    fun hasWidgets(context: Context): Boolean = ids(context).isNotEmpty()

    /** Re-render if anything views depend on changed; start or stop the fill poll. */
    fun refresh(context: Context) {
      val ids = ids(context)
      // With no widgets placed, nothing is rendered and no poll starts.
      if (ids.isEmpty()) return
      val units = litUnits()

      val key = listOf(
        SurfaceState.display(),
        SurfaceState.track,
        SurfaceState.playing,
        SurfaceState.art?.generationId,
        SurfaceState.config.raw.toString(),
        // floor, not the raw value - a changed fraction only matters once a
        // whole glyph has sung, and this stops the widget redrawing at 4Hz
        // for a fill that doesn't visibly move between ticks.
        units?.let { floor(it) },
      ).joinToString("|")
      if (key != last) {
        last = key
        AppWidgetManager.getInstance(context).updateAppWidget(ids, views(context, units))
      }

      // Poll only while a line is being lit and the player is playing.
      if (units != null && SurfaceState.playing && !ticking) {
        ticking = true
        // The application context is kept, not the caller's, because it is held until the tick
        // runs.
        tickContext = context.applicationContext
        main.postDelayed(tick, TICK_MS)
      }
    }

    /**
     * Ask the launcher to pin a widget of this provider. Returns false below
     * Android 8 or when the launcher can't pin widgets.
     */
    fun pin(context: Context): Boolean {
      // Pin requests need API 26 (Android 8).
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
      val mgr = AppWidgetManager.getInstance(context)
      if (!mgr.isRequestPinAppWidgetSupported) return false
      return mgr.requestPinAppWidget(ComponentName(context, LyricsWidget::class.java), null, null)
    }

    /**
     * How many units of the current line are lit, or null when no live synced
     * line is shown.
     */
    private fun litUnits(): Double? {
      val config = SurfaceState.config
      if (!config.bool("widget.showLyrics", true) || !SurfaceState.synced) return null
      val line = SurfaceState.current() ?: return null
      // The widget only ever shows the primary text (romanisation included,
      // translation dropped) - fill the line being painted, or the two drift
      // apart on any line that has a translation.
      if (line.text != SurfaceState.display().first) return null
      val units = LineFill.units(line.text)
      return LineFill.lit(
        line,
        SurfaceState.currentEndMs(),
        SurfaceState.lyricPosition(),
        config.bool("highlight.wordByWord", true),
        false,
        units,
      )
    }

    /**
     * The lyric with its first [lit] units coloured from the highlight style
     * and the rest dimmed.
     */
    private fun lit(text: String, lit: Double?, style: String): CharSequence {
      if (lit == null) return text
      val out = SpannableString(text)
      val units = LineFill.units(text)
      // units holds boundary offsets, and unit i spans units[i] until units[i + 1], so last is the
      // number of units.
      val last = units.size - 1

      // The style has the form "kind:name", e.g. "gradient:ocean"; a missing part becomes an empty
      // string.
      val (kind, name) = style.split(":").let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
      val gradient = if (kind == "gradient") GRADIENTS[name] else null
      // A name not in COLOURS falls back to white.
      val solid = COLOURS[name] ?: Color.WHITE

      // Only whole units are coloured. With lit = 3.7, units 0-2 get colour and unit 3 starts the
      // dimmed rest.
      val litUnits = floor(lit).toInt().coerceIn(0, last)
      var unit = 0
      while (unit < litUnits) {
        out.setSpan(
          ForegroundColorSpan(litAt(gradient, solid, last, unit)),
          units[unit], units[unit + 1],
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        unit++
      }
      // The unsung rest of the line is dimmed.
      if (litUnits < last) {
        out.setSpan(
          ForegroundColorSpan(REST),
          units[litUnits], units[last],
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
      }
      return out
    }

    private fun litAt(stops: IntArray?, solid: Int, last: Int, unit: Int): Int {
      if (stops == null) return solid
      // Spreads units 0..last-1 across the stops. With 5 units and 3 stops, unit 2 gives fraction
      // 0.5 and position 1.0, so stops[1] exactly; unit 4 lands on the final stop.
      val fraction = if (last > 1) unit.toFloat() / (last - 1) else 0f
      val position = fraction * (stops.size - 1)
      // Capping at size - 2 keeps index + 1 in range when position hits the final stop, where the
      // blend ratio becomes 1. This needs at least two stops.
      val index = position.toInt().coerceAtMost(stops.size - 2)
      return ColorUtils.blendARGB(
        stops[index], stops[index + 1], position - index,
      )
    }

    /** The widget background bitmap, cached per ground settings and art. */
    private fun ground(config: Config): Bitmap {
      val kind = config.string("widget.ground", "gradient")
      val stopsSpec = config.string("widget.groundStops", "#17213D,#211C33,#331A26")
      val colour = config.string("widget.groundColour", "#1F2A24")
      val dim = config.int("widget.groundDim", 30)
      val key = listOf(kind, stopsSpec, colour, dim, SurfaceState.art?.generationId).joinToString("|")
      // The cached bitmap is reused while the settings and art are unchanged.
      groundBitmap?.takeIf { key == groundKey }?.let { return it }

      val stops = stopsSpec.split(",")
        .mapNotNull { runCatching { Color.parseColor(it.trim()) }.getOrNull() }
        .toIntArray()
      // An unparsable colour falls back to the same value as the setting's default.
      val base = runCatching { Color.parseColor(colour) }.getOrDefault(0xFF1F2A24.toInt())
      val bitmap = Art.ground(kind, SurfaceState.art, stops, base, dim)
      groundKey = key
      groundBitmap = bitmap
      return bitmap
    }

    private fun views(context: Context, litUnits: Double?): RemoteViews {
      val config = SurfaceState.config
      val style = config.string("widget.style", "lyric")
      val layout = when (style) {
        "vinyl", "picture" -> R.layout.ninex_widget_now
        "compact" -> R.layout.ninex_widget_compact
        else -> R.layout.ninex_widget_card
      }
      val v = RemoteViews(context.packageName, layout)

      val track = SurfaceState.track
      val art = SurfaceState.art
      val lyrics = config.bool("widget.showLyrics", true)

      val display = SurfaceState.display()
      val primary = display.first
      val translated: String? =
        if (lyrics && config.bool("widget.translation", true)) display.second else null
      val line: CharSequence? =
        if (lyrics && track != null && primary.isNotBlank()) {
          lit(primary, litUnits, config.string("highlight.style", "gradient:ocean"))
        } else {
          null
        }

      val density = context.resources.displayMetrics.density
      // Converts a percentage to alpha: 100 gives 255, and 50 gives 127 through integer division.
      // Out-of-range settings are clamped.
      val opacity = (255 * config.int("widget.opacity", 100) / 100).coerceIn(0, 255)

      // Every layout carries the ground - drawn as a bitmap rather than a
      // colour, so gradients and the album-art sources can exist at all.
      v.setImageViewBitmap(R.id.ninex_widget_bg, ground(config))
      v.setInt(R.id.ninex_widget_bg, "setImageAlpha", opacity)
      v.setOnClickPendingIntent(R.id.ninex_widget_root, Actions.openIntent(context, "now-playing"))

      val title = track?.title ?: "Play something"
      // Rows without a lyric show the artist, or an empty string when there is none.
      val fallback = if (track == null) "9xLyrics shows its lyrics here" else track.artist.takeIf { it.isNotBlank() } ?: ""
      v.setTextViewText(R.id.ninex_widget_title, title)

      if (style == "lyric") {
        v.setTextViewText(R.id.ninex_widget_line, line ?: fallback)
        // Translation only when there's something to show.
        v.setTextViewText(R.id.ninex_widget_translation, translated ?: "")
        v.setViewVisibility(R.id.ninex_widget_translation, if (translated != null) View.VISIBLE else View.GONE)
        cover(v, art, 35, 9, density)
        return v
      }

      transport(context, v)
      if (style == "compact") {
        // No band line in compact - show the translation, else the lyric,
        // else the band so the row is never blank.
        v.setTextViewText(R.id.ninex_widget_line, translated ?: line ?: fallback)
        cover(v, art, 51, 12, density)
        return v
      }

      val picture = style == "picture"
      v.setTextViewText(R.id.ninex_widget_artist, fallback)
      v.setTextViewText(R.id.ninex_widget_line, line ?: "")
      v.setViewVisibility(R.id.ninex_widget_line, if (line != null) View.VISIBLE else View.GONE)
      v.setViewVisibility(R.id.ninex_widget_record_box, if (picture) View.GONE else View.VISIBLE)
      v.setViewVisibility(R.id.ninex_widget_picture, if (picture && art != null) View.VISIBLE else View.GONE)
      v.setViewVisibility(R.id.ninex_widget_scrim, if (picture && art != null) View.VISIBLE else View.GONE)
      // At density 3, 360dp is 1080px, which is capped to 720.
      if (picture && art != null) {
        // The art as a full picture behind the card, at most 720px, no corners.
        v.setImageViewBitmap(
          R.id.ninex_widget_picture,
          Art.rounded(art, (360f * density).toInt().coerceAtMost(720), 0f),
        )
        v.setInt(R.id.ninex_widget_picture, "setImageAlpha", opacity)
      }
      if (!picture) {
        v.setImageViewBitmap(R.id.ninex_widget_vinyl, Art.vinyl(art, (113f * density).toInt()))
      }
      return v
    }

    private fun cover(v: RemoteViews, art: Bitmap?, sizeDp: Int, radiusDp: Int, density: Float) {
      art?.let {
        v.setImageViewBitmap(R.id.ninex_widget_art, Art.rounded(it, (sizeDp * density).toInt(), radiusDp * density))
      } ?: v.setImageViewResource(R.id.ninex_widget_art, R.drawable.ninex_note)
    }

    private fun transport(context: Context, v: RemoteViews) {
      v.setImageViewResource(
        R.id.ninex_widget_play,
        if (SurfaceState.playing) R.drawable.ninex_pause else R.drawable.ninex_play,
      )
      v.setOnClickPendingIntent(R.id.ninex_widget_play, Actions.pending(context, "playPause"))
      v.setOnClickPendingIntent(R.id.ninex_widget_prev, Actions.pending(context, "previous"))
      v.setOnClickPendingIntent(R.id.ninex_widget_next_button, Actions.pending(context, "next"))
    }
  }
}
