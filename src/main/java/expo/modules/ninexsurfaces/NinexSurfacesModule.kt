/*
 * Receives player state pushed from JS, turns the loosely typed maps into SurfaceState values, and
 * applies each change on the main thread, running SurfaceService.sync after every one. It also
 * answers state and permission queries, pins the widget, requests the Quick Settings tile and
 * publishes launcher shortcuts. The companion keeps a weak reference to the latest instance plus
 * alive and listening flags, so native code can send events back to JS only while an instance
 * exists and JS is observing.
 */
package expo.modules.ninexsurfaces

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Bridges the JS player state to the native surfaces (service, widget, tile and
 * overlays). JS pushes track, lyrics, playback and config; the surfaces are updated
 * on the main thread.
 */
class NinexSurfacesModule : Module() {
    /**
     * Every SurfaceState mutation is posted through this handler, so updates from JS run one after
     * another on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Read afresh on each access; if the React context is gone it throws ReactContextLost instead
     * of using a stale context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("NinexSurfaces")

        Events("action", "setting", "overlaysHidden")

        OnCreate {
            // Weak, so the companion does not keep a destroyed module reachable; emit resolves it
            // on each call.
            instance = WeakReference(this@NinexSurfacesModule)
            alive = true
            // SurfaceState gets any context, while BackgroundJs is attached only when the context
            // is a ReactContext.
            appContext.reactContext?.let { SurfaceState.attach(it) }
            (appContext.reactContext as? ReactContext)?.let { BackgroundJs.attach(it) }
        }

        OnDestroy {
            alive = false
            instance = null
        }

        OnStartObserving {
            // emit checks this flag and refuses to send while nothing observes.
            listening = true
        }
        OnStopObserving {
            listening = false
        }

        // A null map clears the track. A missing or non-string key throws before anything is
        // posted; a blank artworkUrl becomes null and a missing durationMs becomes 0.
        Function("setTrack") { track: Map<String, Any?>? ->
            val parsed = track?.let { m ->
                SurfaceState.Track(
                    m["key"] as String,
                    (m["title"] as? String) ?: "",
                    (m["artist"] as? String) ?: "",
                    (m["artworkUrl"] as? String)?.takeIf { it.isNotBlank() },
                    (m["durationMs"] as? Number)?.toLong() ?: 0L,
                )
            }
            onMain { SurfaceState.setTrack(parsed) }
        }

        Function("setLyrics") { key: String, lines: List<Map<String, Any?>>, plain: Boolean ->
            val parsed = lines.map { l ->
                SurfaceState.Line(
                    (l["timeMs"] as? Number)?.toLong() ?: 0L,
                    (l["text"] as? String) ?: "",
                    (l["translation"] as? String)?.takeIf { it.isNotBlank() },
                    // words without a start time are dropped
                    ((l["words"] as? List<*>) ?: emptyList<Any?>()).mapNotNull { w ->
                        val word = w as? Map<*, *> ?: return@mapNotNull null
                        // A word entry such as {text: "hi"} with no timeMs is dropped, while endMs
                        // may stay null.
                        val timeMs = (word["timeMs"] as? Number)?.toLong() ?: return@mapNotNull null
                        SurfaceState.Word(
                            timeMs,
                            (word["text"] as? String) ?: "",
                            (word["endMs"] as? Number)?.toLong(),
                        )
                    },
                )
            }
            // The flag passed is the inverse of plain, so plain = true sends false.
            onMain { SurfaceState.setLyrics(key, parsed, !plain) }
        }

        // toLong truncates toward zero: 1500.9 becomes 1500 and -20.7 becomes -20.
        Function("setOffset") { offsetMs: Double ->
            onMain { SurfaceState.setOffset(offsetMs.toLong()) }
        }

        // Position and duration are truncated to Long and alpha is narrowed to Float.
        Function("setPlayback") { key: String, posMs: Double, durMs: Double, alpha: Double ->
            onMain { SurfaceState.patch(key, posMs.toLong(), durMs.toLong(), alpha.toFloat()) }
        }

        // The JSON is parsed on the calling thread, so malformed input throws to JS and nothing is
        // posted.
        Function("setConfig") { json: String ->
            val config = JSONObject(json)
            onMain { SurfaceState.setConfig(it, config) }
        }

        Function("setAppInFront") { inFront: Boolean ->
            onMain { SurfaceState.setAppInFront(inFront) }
        }

        Function("setSessionActive") { active: Boolean ->
            onMain { SurfaceState.setSessionActive(active) }
        }

        Function("setOverlaysHidden") { hidden: Boolean ->
            onMain { SurfaceState.setOverlaysHidden(hidden) }
        }

        Function("resetPositions") {
            onMain { SurfaceState.resetPositions(it) }
        }

        // Runs synchronously on the calling thread and reads state directly rather than through
        // the main handler.
        Function("getState") {
            // artTint drops its alpha byte: 0xFF336699 masked with 0xFFFFFF gives "#336699"; a
            // null tint stays null.
            mapOf(
                "overlaysHidden" to SurfaceState.overlaysHidden,
                "running" to SurfaceService.running,
                "canDrawOverlays" to Settings.canDrawOverlays(context),
                "canNotify" to SurfaceService.canNotify(context),
                "widgets" to LyricsWidget.hasWidgets(context),
                "artTint" to SurfaceState.artTint?.let { "#%06X".format(it and 0xFFFFFF) },
            )
        }

        Function("openOverlaySettings") {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            )
            // start prefers the current activity and otherwise launches from the context in a new
            // task.
            start(intent)
        }

        Function("pinWidget") {
            LyricsWidget.pin(context)
        }

        // Quick Settings tile: the system asks the user whether to add it
        Function("addTile") {
            // requestAddTileService exists from API 33. Below that this returns false, and true
            // means only that the request was made, since the result callback is empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@Function false
            val manager = context.getSystemService(StatusBarManager::class.java)
                ?: return@Function false
            manager.requestAddTileService(
                ComponentName(context, LyricsTile::class.java),
                "Lyrics",
                Icon.createWithResource(context, R.drawable.ninex_note),
                context.mainExecutor,
                {},
            )
            true
        }

        // Long-press launcher shortcuts: an action goes through ShortcutActivity,
        // otherwise the shortcut deep-links to its route
        Function("setShortcuts") { entries: List<Map<String, Any?>> ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return@Function
            val manager = context.getSystemService(ShortcutManager::class.java) ?: return@Function
            val icon = Icon.createWithResource(context, R.drawable.ninex_shortcut)
            // The list is capped at the launcher limit, and list position becomes the rank: with 6
            // entries and a limit of 4, the first four get ranks 0 to 3.
            val shortcuts = entries.take(manager.maxShortcutCountPerActivity).mapIndexed { i, e ->
                val intent = (e["action"] as String?)?.let { action ->
                    Intent(context, ShortcutActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra(ShortcutActivity.EXTRA, action)
                } ?: Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("xlyrics-mobile://${e["route"]}"),
                ).setPackage(context.packageName)
                // An action takes precedence over route. The route is inserted into the URI
                // unescaped, and the id is cast without a fallback.
                ShortcutInfo.Builder(context, e["id"] as String?)
                    .setShortLabel((e["label"] as String?) ?: "")
                    .setIcon(icon)
                    .setRank(i)
                    .setIntent(intent)
                    .build()
            }
            // Assigning replaces the whole dynamic set, so entries left out of this call
            // disappear.
            manager.dynamicShortcuts = shortcuts
        }
    }

    /** Runs [block] on the main thread with the application context */
    private fun onMain(block: (Context) -> Unit) {
        // The application context is resolved on the calling thread, so a lost context throws here
        // and nothing is queued.
        val ctx = context.applicationContext
        // The surfaces follow every push.
        main.post { block(ctx); SurfaceService.sync(ctx) }
    }

    private fun start(intent: Intent) {
        val activity = appContext.currentActivity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        private var instance: WeakReference<NinexSurfacesModule>? = null

        /** Whether a module instance has been created */
        @Volatile
        var alive = false
            private set

        /** True while JS observes the module's events */
        @Volatile
        private var listening = false

        /** Sends an event to JS; false when there is no module instance, no listener or sending fails */
        fun emit(name: String, body: Map<String, Any?>): Boolean {
            // No instance, or one already collected, means there is nowhere to send.
            val module = instance?.get() ?: return false
            if (!listening) return false
            return try {
                module.sendEvent(name, body)
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
