package expo.modules.ninexsurfaces

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.graphics.ColorUtils

/**
 * Foreground service behind the lyrics overlays and the lyrics notification.
 */
class SurfaceService : Service() {
  private var lastNotice: String? = null
  private var lastNotifyAt = 0L
  private lateinit var overlays: Overlays
  private var stopping = false
  private val listener: () -> Unit = { refresh() }
  private val handler = Handler(Looper.getMainLooper())
  private val wordTick = Runnable { notifyIfChanged() }
  /**
   * stopping is cleared first so that a later refresh can schedule a new grace period.
   */
  private val stopIfStillClosed = Runnable {
    stopping = false
    if (!shouldRun(this@SurfaceService)) stopSelf()
  }

  override fun onCreate() {
    super.onCreate()
    SurfaceState.attach(this)
    channel(this)
    // A service started with startForegroundService must call startForeground soon, so this runs
    // before anything slower.
    goForeground()
    overlays = Overlays(this)
    SurfaceState.addListener(listener)
    // sync reads this flag so that it neither starts a second instance nor stops one that is not
    // running.
    running = true
    // The JS host is kept running for as long as the service is.
    JsHost.ensureRunning(this)
    // This is paired with hold(false) in onDestroy.
    BackgroundJs.hold(true)
    refresh()
  }

  // Not restarted once killed.
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    refresh()
    return START_NOT_STICKY
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The palette follows night mode, which the key does not include, so clearing it forces the
    // notification to be posted again.
    lastNotice = null
    notifyIfChanged()
  }

  override fun onDestroy() {
    running = false
    BackgroundJs.hold(false)
    // Pending stop and word ticks must not run on a destroyed service.
    handler.removeCallbacks(stopIfStillClosed)
    handler.removeCallbacks(wordTick)
    SurfaceState.removeListener(listener)
    overlays.destroy()
    super.onDestroy()
  }

  private fun goForeground() {
    val note = build(this)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      } else {
        @Suppress("DEPRECATION")
        startForeground(ID, note)
      }
    } catch (e: Exception) {
      // The system may refuse a foreground start; give up quietly.
      Log.w(TAG, "Not started in the foreground", e)
      stopSelf()
    }
  }

  /**
   * There are three outcomes: run (cancelling any pending stop), wait out the grace period while
   * the player is closed, or stop at once without touching the surfaces.
   */
  private fun refresh() {
    if (shouldRun(this)) {
      // The player is back, so a pending stop is called off.
      if (stopping) {
        stopping = false
        handler.removeCallbacks(stopIfStillClosed)
      }
    } else if (waitingForPlayer(this)) {
      // The player closed: wait a grace period before stopping.
      if (!stopping) {
        stopping = true
        handler.postDelayed(stopIfStillClosed, CLOSE_GRACE_MS)
      }
    } else {
      stopSelf()
      return
    }
    overlays.update()
    notifyIfChanged()
    LyricsWidget.refresh(this)
    LyricsTile.requestUpdate(this)
  }

  /** Posts the notification again only when what it shows has changed, at most once
   *  every 240 ms. */
  private fun notifyIfChanged() {
    // Cancels any queued tick first so that at most one wordTick is ever pending.
    handler.removeCallbacks(wordTick)
    val sung = sungUnits()
    // The key includes the raw config, so any setting change causes a repost.
    val key = noticeKey(sung?.first)
    if (key != lastNotice) {
      // The key is stored only once the post goes out, so a change deferred here is compared again
      // when wordTick fires. Example: last post at 1000 ms, now 1100 ms, so wait = 140 and the
      // tick is queued for 140 ms later.
      val wait = lastNotifyAt + 240 - SystemClock.uptimeMillis()
      if (wait > 0) { handler.postDelayed(wordTick, wait); return }
      lastNotice = key
      lastNotifyAt = SystemClock.uptimeMillis()
      getSystemService(NotificationManager::class.java).notify(ID, build(this))
    }
    // while words of the line are still to be sung, check again shortly
    if (sung != null && SurfaceState.playing && sung.first < sung.second) {
      handler.postDelayed(wordTick, 150)
    }
  }

  private fun noticeKey(sung: Int?): String {
    val s = SurfaceState
    val line = if (showsLyrics(s.config)) s.display() else null
    return listOf(line, sung, s.track, s.status,
      s.overlaysHidden, s.art?.generationId, s.config.raw.toString()).joinToString("|")
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ID = 4207
    const val CHANNEL = "lyrics"
    private const val CLOSE_GRACE_MS = 4000L
    private const val TAG = "NinexSurfaces"

    var running = false
      private set

    /** Should the lyrics be up right now? */
    fun shouldRun(context: Context): Boolean {
      val config = SurfaceState.config
      // While boot is pending, the service always runs, whatever the settings.
      return if (SurfaceState.bootPending) {
        true
      } else {
        wanted(context) && (!config.bool("playback.followPlayer", false) || playerOpen())
      }
    }

    /** Following the player, the player is closed, and the surfaces are otherwise wanted. */
    fun waitingForPlayer(context: Context): Boolean =
      SurfaceState.config.bool("playback.followPlayer", false) && !playerOpen() &&
        wanted(context)

    private fun playerOpen(): Boolean =
      SurfaceState.track != null && SurfaceState.status != "none"

    /**
     * Whether the surfaces are asked for: an active session, pro, opened since boot
     * unless starting after a restart is on, and an overlay that may draw or the
     * notification.
     */
    private fun wanted(context: Context): Boolean {
      if (!SurfaceState.sessionActive) return false
      val config = SurfaceState.config
      if (!config.pro) return false
      if (!config.bool("general.startAfterRestart", false) &&
        !SurfaceState.openedSinceBoot(context)) return false
      // The notification counts as wanted unless it is turned off, even when no overlay may draw.
      return (config.anyOverlay && Settings.canDrawOverlays(context)) ||
        config.bool("lockScreen.notification", true)
    }

    /**
     * Starts or stops the service to match the current state, and refreshes the widget.
     */
    fun sync(context: Context) {
      if (!shouldRun(context)) {
        // While waiting for the player the service stops itself after the grace period.
        if (running && !waitingForPlayer(context)) {
          context.stopService(Intent(context, SurfaceService::class.java))
        }
      } else if (!running) {
        try {
          val intent = Intent(context, SurfaceService::class.java)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
          else context.startService(intent)
        } catch (e: Exception) {
          // A start from the background may be refused; only logged.
          Log.w(TAG, "Service not started", e)
        }
      }
      LyricsWidget.refresh(context)
    }

    fun channel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val manager = context.getSystemService(NotificationManager::class.java)
      // The channel is created once. An existing channel keeps its settings, including any the
      // user changed.
      if (manager.getNotificationChannel(CHANNEL) != null) return
      val ch = NotificationChannel(CHANNEL, "Lyrics", NotificationManager.IMPORTANCE_LOW)
      ch.description = "The line being sung, and the buttons to nudge or hide the lyrics"
      ch.setShowBadge(false)
      ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      manager.createNotificationChannel(ch)
    }

    // How many units of the displayed line are sung, and the index of the last unit.
    private fun sungUnits(): Pair<Int, Int>? {
      val s = SurfaceState
      val config = s.config
      if (!s.synced || !showsLyrics(config)) return null
      val line = s.current() ?: return null
      // Only a non-blank line that is the one on display is counted.
      if (line.text != s.display().first || line.text.isBlank()) return null
      val units = LineFill.units(line.text)
      val lit = LineFill.lit(line, s.currentEndMs(), s.lyricPosition(),
        wordByWord = config.bool("highlight.wordByWord", true), partial = false, units).toInt()
      return lit to (units.size - 1)
    }

    private class Palette(val primary: Int, val secondary: Int, val rest: Int, val darken: Float)

    private fun palette(c: Config): Palette {
      // Follows the system's night mode, which is what the tray is drawn in.
      val night = (Resources.getSystem().configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
      /**
       * White text on the cover card or at night. On a light tray the text is dark, and highlight
       * colours are darkened by 30% so they stay readable.
       */
      if (coverCard(c) || night) return Palette(0xFFFFFFFF.toInt(), 0xB3FFFFFF.toInt(), 0x8CFFFFFF.toInt(), 0f)
      return Palette(0xDE000000.toInt(), 0x8A000000.toInt(), 0x61000000, 0.3f)
    }

    private fun showsLyrics(c: Config): Boolean = c.bool("general.notificationLyrics", true)

    /** Whether the notification is coloured from the cover art. */
    private fun coverCard(c: Config): Boolean =
      c.string("general.notificationBackground", "cover") == "cover"

    private fun highlighted(text: String, c: Config, p: Palette, sung: Pair<Int, Int>?): CharSequence {
      if (sung == null) return text
      val units = LineFill.units(text)
      // units holds boundaries, so order must be a valid index. sung is non-null only when the
      // displayed line is non-blank.
      val order = sung.first.coerceIn(0, units.size - 1)
      // A style without ":" gets an empty name, so neither table matches and no highlight is
      // painted.
      val (kind, name) = c.string("highlight.style", "gradient:ocean").split(":")
        .let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
      val stops = if (kind == "gradient") GRADIENTS[name] else null
      // White is already the line's colour, so there is nothing to paint.
      val flat = if (stops == null) COLOURS[name]?.takeIf { name != "white" } else null
      val span = SpannableString(text)
      if (stops != null) {
        for (i in 0 until order) {
          // Spreads the gradient over the sung units. Example: 6 boundaries (5 units) give t = 0,
          // 0.25, 0.5, 0.75 and 1; with 3 stops, t = 0.75 makes f = 1.5, low = 1, and an even
          // blend of stops[1] and stops[2].
          val t = if (units.size > 2) i / (units.size - 2f) else 0f
          val f = t * (stops.size - 1)
          // The cap keeps low + 1 in range when t = 1, which then blends fully into the last stop.
          // This needs at least two stops.
          val low = minOf(stops.size - 2, f.toInt())
          span(span, units[i], units[i + 1],
            deepen(p, ColorUtils.blendARGB(stops[low], stops[low + 1], f - low)))
        }
      } else if (flat != null) {
        span(span, 0, units[order], deepen(p, flat))
      }
      // Everything from the highlight's end to the line's end takes the dimmer rest colour.
      span(span, units[order], units[units.size - 1], p.rest)
      return span
    }

    /** Darkens a colour by the palette's amount, if any. */
    private fun deepen(p: Palette, argb: Int): Int =
      if (p.darken > 0f) ColorUtils.blendARGB(argb, 0xFF000000.toInt(), p.darken) else argb

    private fun span(s: SpannableString, from: Int, to: Int, colour: Int) {
      if (to > from) s.setSpan(ForegroundColorSpan(colour), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun canNotify(context: Context): Boolean =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    fun build(context: Context): Notification {
      val s = SurfaceState
      val config = s.config
      val track = s.track
      val line = s.display().first
      val notification = config.string("general.notification", "controls")

      // Joins the non-blank title and artist with " · "; this is empty when both are missing.
      val subText = listOfNotNull(track?.title, track?.artist)
        .filter { it.isNotBlank() }.joinToString(" · ")

      val builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        Notification.Builder(context, CHANNEL) else Notification.Builder(context))
        .setSmallIcon(R.drawable.ninex_note)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setContentIntent(Actions.openIntent(context, "now-playing"))

      if (track != null && s.status != "none") {
        val p = palette(config)
        val sung = sungUnits()
        // With synced lyrics shown: the current line and the next one; otherwise title and artist.
        val upcoming = s.synced && showsLyrics(config)
        // A blank artist leaves no second line.
        val (primary, secondary) = if (!upcoming) track.title to track.artist.takeUnless { it.isBlank() }
          else line to s.next()?.text
        val boxed = notification == "minimal"

        builder.setSubText(subText)
          .setContentTitle(primary)
          .setContentText(secondary)
        builder.setCustomContentView(RemoteViews(context.packageName, R.layout.ninex_notification).apply {
          setTextViewText(R.id.ninex_note_line, if (upcoming) highlighted(line, config, p, sung) else primary)
          setTextColor(R.id.ninex_note_line, p.primary)
          setTextViewText(R.id.ninex_note_next, secondary ?: "")
          setTextColor(R.id.ninex_note_next, p.secondary)
          setViewVisibility(R.id.ninex_note_next, if (boxed || secondary == null) View.GONE else View.VISIBLE)

          // The minimal style shows no artwork.
          val art = if (boxed) null else s.art
          if (art != null) setImageViewBitmap(R.id.ninex_note_art, art)
          setViewVisibility(R.id.ninex_note_art, if (art == null) View.GONE else View.VISIBLE)
        })

        if (coverCard(config)) {
          // A fixed dark tint is used until the art tint is known.
          builder.setColorized(true).setColor(s.artTint ?: 0xFF1F2A24.toInt())
        }

        val actions = mutableListOf<Notification.Action>()
        if (notification == "controls") {
          actions.addButton(context, R.drawable.ninex_prev, "Previous", Actions.pending(context, "previous"))
          actions.addButton(context, if (s.playing) R.drawable.ninex_pause else R.drawable.ninex_play,
            if (s.playing) "Pause" else "Play", Actions.pending(context, "playPause"))
          actions.addButton(context, R.drawable.ninex_next, "Next", Actions.pending(context, "next"))
        } else if (notification == "lyric") {
          actions.addButton(context, R.drawable.ninex_minus, "−0.5 s", Actions.pending(context, "offsetEarlier"))
          actions.addButton(context, R.drawable.ninex_plus, "+0.5 s", Actions.pending(context, "offsetLater"))
          if (config.anyOverlay) {
            actions.addButton(context, R.drawable.ninex_hide,
              if (s.overlaysHidden) "Show overlays" else "Hide overlays",
              Actions.pending(context, "toggleOverlays"))
          }
          actions.addButton(context, R.drawable.ninex_search, "Search",
            Actions.openIntent(context, "now-playing?sheet=search"))
        }
        actions.forEach(builder::addAction)

        // up to three actions in the compact view
        if (actions.isNotEmpty()) {
          builder.setStyle(Notification.DecoratedMediaCustomViewStyle()
            .setShowActionsInCompactView(*IntArray(minOf(3, actions.size)) { it }))
        } else {
          builder.setStyle(Notification.DecoratedCustomViewStyle())
        }

        // On the lock screen a reduced copy is shown: the track and the line only as the
        // settings allow.
        if (config.bool("lockScreen.notification", true) &&
          (!config.bool("lockScreen.hideWhenPaused", true) || s.playing)) {
          val wantTrack = config.bool("lockScreen.showTrack", true)
          val wantLine = config.bool("lockScreen.showLine", true)
          // The lock screen gets the reduced public copy. Otherwise VISIBILITY_SECRET hides the
          // notification there entirely.
          builder.setVisibility(Notification.VISIBILITY_PRIVATE)
          val reduced = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, CHANNEL) else Notification.Builder(context))
            .setSmallIcon(R.drawable.ninex_note)
            .setShowWhen(false)
            .setContentTitle(if (wantLine && upcoming) line
              else if (wantTrack) track.title else "9xLyrics")
            .setContentText(if (wantTrack) subText else null)
          if (wantTrack) s.art?.let(reduced::setLargeIcon)
          builder.setPublicVersion(reduced.build())
        } else {
          builder.setVisibility(Notification.VISIBILITY_SECRET)
        }
        return builder.build()
      }

      // With no track, or a status of "none", a plain placeholder is posted instead.
      return builder
        .setContentTitle("9xLyrics")
        .setContentText("Play a song, and its lyrics show here")
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .build()
    }

    private fun MutableList<Notification.Action>.addButton(
      context: Context, icon: Int, label: String, intent: PendingIntent): Boolean {
      val action = Icon.createWithResource(context, icon)
      return add(Notification.Action.Builder(action, label, intent).build())
    }
  }
}
