package expo.modules.ninexsurfaces

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.KeyEvent

/** What the surfaces' buttons, the overlay's controls and the shortcuts do. */
object Actions {
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    private fun appIntent(context: Context, route: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("xlyrics-mobile://$route"))
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Opens the app on [route]. */
    fun openApp(context: Context, route: String) = context.startActivity(appIntent(context, route))

    fun openIntent(context: Context, route: String): PendingIntent =
        PendingIntent.getActivity(context, route.hashCode(), appIntent(context, route), FLAGS)

    /** A broadcast to [ActionReceiver] that runs [action]. */
    fun pending(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, action.hashCode(),
            Intent(context, ActionReceiver::class.java).setAction(action), FLAGS,
        )

    /** Sends the media key of [action]; the system routes it to the active player. */
    fun media(context: Context, action: String) {
        val code = when (action) {
            "previous" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            "next" -> KeyEvent.KEYCODE_MEDIA_NEXT
            else -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        }
        val audio = context.getSystemService(AudioManager::class.java)
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun toggleOverlays(context: Context) {
        SurfaceState.setOverlaysHidden(!SurfaceState.overlaysHidden)
        NinexSurfacesModule.emit("overlaysHidden", mapOf("hidden" to SurfaceState.overlaysHidden))
        SurfaceService.sync(context)
    }

    fun changeFontSize(context: Context, delta: Int) {
        val size = SurfaceState.config.int("floating.fontSize", 22) + delta
        changeSetting(context, "floating.fontSize", size)
    }

    fun turnOffFloating(context: Context) {
        changeSetting(context, "floating.enabled", false)
        SurfaceService.sync(context)
    }

    private fun changeSetting(context: Context, key: String, value: Any) {
        SurfaceState.changeSetting(context, key, value)
        NinexSurfacesModule.emit("setting", mapOf("key" to key, "value" to value))
    }
}

/** Runs the surfaces' button broadcasts, and starts the surfaces after a restart. */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SurfaceState.attach(context)
        when (val action = intent.action) {
            "previous", "playPause", "next" -> Actions.media(context, action)
            // The JavaScript owns the offset and pushes it back with setOffset.
            "offsetEarlier", "offsetLater" -> NinexSurfacesModule.emit("action", mapOf("action" to action))
            "toggleOverlays" -> Actions.toggleOverlays(context)
            Intent.ACTION_BOOT_COMPLETED -> {
                SurfaceState.beginBootSession()
                SurfaceService.sync(context)
            }
        }
    }
}
