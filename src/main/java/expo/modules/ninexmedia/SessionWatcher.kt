package expo.modules.ninexmedia

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Watches the active media sessions.
 *
 * The watcher registers with MediaSessionManager and registers a MediaController
 * callback on every active player, so metadata and playback state changes
 * arrive as events. The emitted payload includes the playback timestamp and
 * speed so the position can be interpolated locally.
 */
object SessionWatcher {
  private const val TAG = "NinexMedia"
  private const val ARTWORK_KEEP = 300
  private var appContext: Context? = null
  private var manager: MediaSessionManager? = null
  private var chosen: String? = null
  private var sessionActive = false

  internal var controllers: List<MediaController> = emptyList()
    private set
  private val callbacks = mutableMapOf<MediaController, MediaController.Callback>()
  // Last saved artwork, reused while the track key stays the same.
  private var artworkKey: String? = null
  private var artworkUri: String? = null

  internal val main = Handler(Looper.getMainLooper())
  var listener: ((Map<String, Any?>) -> Unit)? = null

  private val sessionsListener =
    MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
      main.post { setControllers(controllers.orEmpty()) }
    }

  fun setSessionActive(context: Context, active: Boolean) = main.post {
    sessionActive = active
    if (active) {
      start(context)
    } else {
      // Every callback is unregistered, so no player events arrive while inactive.
      manager?.removeOnActiveSessionsChangedListener(sessionsListener)
      manager = null
      callbacks.forEach { it.key.unregisterCallback(it.value) }
      callbacks.clear()
      controllers = emptyList()
    }
  }

  // The listener component, matched against unflattenFromString in hasAccess.
  fun component(context: Context): ComponentName {
    return ComponentName(context, MediaListenerService::class.java)
  }

  // True when the user has enabled our notification listener.
  fun hasAccess(context: Context): Boolean {
    val enabled =
      Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        ?: return false
    val self = component(context)
    // The setting is a colon-separated list of flattened component names.
    return enabled.split(":").any {
      ComponentName.unflattenFromString(it) == self
    }
  }

  /** Begins observing all active sessions. Safe to call more than once. */
  fun start(context: Context): Boolean = main.post {
    // Does nothing until setSessionActive(true). That call posts start, which posts again, so the
    // work runs one pass later.
    if (!sessionActive) return@post
    val app = context.applicationContext
    appContext = app
    if (!hasAccess(app)) {
      // Report the missing access to the listener.
      emit()
      return@post
    }

    // manager is stored only after the listener is added, so a SecurityException leaves it null
    // and a later start tries again.
    val mgr = manager ?: app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    try {
      if (manager == null) {
        mgr.addOnActiveSessionsChangedListener(sessionsListener, component(app), main)
        manager = mgr
      }
      setControllers(mgr.getActiveSessions(component(app)))
    } catch (error: SecurityException) {
      // Access can be revoked while the process is alive.
      Log.w(TAG, "No notification access yet", error)
      emit()
    }
  }

  fun select(packageName: String?) {
    main.post {
      chosen = packageName
      emit()
    }
  }

  internal fun setControllers(all: List<MediaController>) {
    if (!sessionActive) return
    // Don't report our own session as a player.
    val own = appContext?.packageName
    val list = all.filter { it.packageName != own }
    // True only when the first player appears.
    val announce = controllers.isEmpty() && list.isNotEmpty()
    val keys = list.map { it.sessionToken }.toSet()
    // Matched by session token, because a new MediaController object may arrive for the same
    // session. The keys are copied by filter before removal.
    callbacks.keys
      .filter { it.sessionToken !in keys }
      .forEach { callbacks.remove(it)?.let(it::unregisterCallback) }
    controllers = list
    list.forEach { controller ->
      if (callbacks.keys.none { it.sessionToken == controller.sessionToken }) {
        val callback =
          object : MediaController.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadata?) = emit()
            override fun onPlaybackStateChanged(state: PlaybackState?) = emit()
            override fun onSessionDestroyed() {
              main.post {
                // Filters the list current at that moment, not the list that held this controller
                // when it was registered.
                setControllers(controllers.filter { it.sessionToken != controller.sessionToken })
              }
            }
          }
        // Registered on the same Handler that delivers the events.
        controller.registerCallback(callback, main)
        callbacks[controller] = callback
      }
    }
    emit()
    // Wake the app only when nobody is listening yet.
    if (announce && listener == null) wakeApp()
  }

  // Starts the app when the "playback.followPlayer" setting is on.
  private fun wakeApp() {
    val context = appContext ?: return
    val prefs = context.getSharedPreferences("ninex_surfaces", Context.MODE_PRIVATE)
    // A missing or unparsable config counts as off.
    val live =
      runCatching { JSONObject(prefs.getString("config", null) ?: "{}") }
        .getOrNull()
        ?.optBoolean("playback.followPlayer", false) == true
    if (!live) return

    // Reached by reflection: the application may not offer a React host.
    try {
      // If getReactHost returns null, nothing is started.
      context.javaClass.getMethod("getReactHost").invoke(context)?.let {
        it.javaClass.getMethod("start").invoke(it)
      }
    } catch (error: Exception) {
      Log.w(TAG, "App not woken", error)
    }
  }

  fun current(): MediaController? {
    chosen
      ?.let { selected -> controllers.firstOrNull { it.packageName == selected } }
      ?.let {
        return it
      }
    // The chosen package wins if present, then the first playing player, then the first player. It
    // is null when none are left.
    return controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
      ?: controllers.firstOrNull()
  }

  internal fun emit() {
    val observer = listener ?: return
    val snapshot = snapshot()
    // The snapshot is taken now, but the observer runs on a later pass of the main looper.
    main.post { observer(snapshot) }
  }

  fun snapshot(): Map<String, Any?> {
    val context = appContext
    val selected = current()
    val players = controllers.map { controller ->
      mapOf(
        "package" to controller.packageName,
        "name" to appName(controller.packageName),
        "title" to (controller.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()),
        "playing" to (controller.playbackState?.state == PlaybackState.STATE_PLAYING)
      )
    }

    return mapOf(
      "access" to (context?.let(::hasAccess) ?: false),
      "chosen" to chosen,
      "players" to players,
      "player" to selected?.packageName,
      "track" to selected?.metadata?.let(::track),
      "playback" to selected?.playbackState?.let(::playback)
    )
  }

  private fun track(metadata: MediaMetadata): Map<String, Any?> {
    val title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE)
      ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: ""
    // Apps disagree about where the artist lives.
    val artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST)
      ?: metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
      ?: metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) ?: ""
    val album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
    // getLong returns 0 when the key is absent.
    val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION)
    return mapOf(
      "title" to title,
      "artist" to unlessPlaceholder(artist),
      "album" to unlessPlaceholder(album),
      "durationMs" to duration.toDouble(),
      "artworkUri" to artwork(metadata, "$artist|$title|$album")
    )
  }

  // Apps that lack an artist or album may fill it with a literal "unknown"
  // placeholder; report that as empty.
  private fun unlessPlaceholder(value: String): String {
    // After trimming, matches "unknown", "<unknown>", "Unknown Artist" and "unknown album",
    // ignoring case.
    return if (Regex("^<?unknown(?:\\s+(?:artist|album))?>?$", RegexOption.IGNORE_CASE).matches(value.trim())) "" else value
  }

  // updatedAt is the wall-clock time of the last position update.
  private fun playback(state: PlaybackState): Map<String, Any?> {
    // Age of the last update is elapsedRealtime minus lastPositionUpdateTime, taken off the wall
    // clock. Example: now 1,000,000, elapsed 50,000, update at 48,000 gives 998,000; the position
    // at time t is positionMs + (t − updatedAt) × rate.
    val updatedAt = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - state.lastPositionUpdateTime)
    val status = when (state.state) {
      PlaybackState.STATE_PLAYING -> "playing"
      PlaybackState.STATE_PAUSED -> "paused"
      PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING -> "buffering"
      else -> "stopped"
    }
    return mapOf(
      "status" to status,
      "positionMs" to state.position.toDouble(),
      "updatedAt" to updatedAt.toDouble(),
      "rate" to state.playbackSpeed.toDouble()
    )
  }

  // The key skips saving again for every report of a track already shown.
  private fun artwork(metadata: MediaMetadata, key: String): String? {
    // Only a saved file updates the key, so a track with only an art URI is looked up again on
    // every report.
    if (key == artworkKey) return artworkUri
    val context = appContext ?: return null
    val bitmap =
      metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART) ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        ?: return metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI) ?: metadata.getString(MediaMetadata.METADATA_KEY_ART_URI)

    // Named by the key's hash so the same track reuses its file.
    val directory = File(context.cacheDir, "artwork")
    // toUInt keeps a minus sign out of the name. A hash of -1 becomes 4294967295.jpg.
    val file = File(directory, "${key.hashCode().toUInt()}.jpg")
    return try {
      directory.mkdirs()
      if (!file.exists()) FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
      // A cache hit writes nothing, so recency is set by hand for eviction.
      file.setLastModified(System.currentTimeMillis())
      // Keep only the most recently shown files.
      directory.listFiles()?.sortedByDescending { it.lastModified() }?.drop(ARTWORK_KEEP)?.forEach { it.delete() }
      artworkKey = key
      artworkUri = "file://${file.absolutePath}"
      artworkUri
    } catch (error: Exception) {
      Log.w(TAG, "Artwork not saved", error)
      null
    }
  }

  private fun appName(packageName: String): String {
    val context = appContext ?: return packageName
    val packages = context.packageManager ?: return packageName

    return try {
      val application = packages.getApplicationInfo(packageName, 0)
      packages.getApplicationLabel(application).toString()
    } catch (_: PackageManager.NameNotFoundException) {
      packageName
    }
  }
}
