package expo.modules.ninexsurfaces

import android.app.Notification
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the JavaScript pushes to the surfaces, and the surfaces as the system runs them. */
object Surfaces {
  const val PRO = """"account.pro": true"""

  fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun config(json: String) = js("NinexSurfaces", "setConfig", "{$json}")

  /** Settings as JS pushes them, the app brought to the front and the session begun. */
  fun session(json: String = PRO) {
    config(json)
    js("NinexSurfaces", "setAppInFront", true)
    js("NinexSurfaces", "setSessionActive", true)
  }

  /** A playing song at 1 s: "Hello" sung of "Hello world", then "Next line". */
  fun song(synced: Boolean = true, rate: Double = 1.0) {
    js("NinexSurfaces", "setTrack", mapOf("key" to "k1", "title" to "Song", "artist" to "Band"))
    val words = listOf(mapOf("timeMs" to 0.0, "text" to "Hello", "endMs" to 1000.0), mapOf("timeMs" to 1000.0, "text" to "world", "endMs" to 2000.0))
    js("NinexSurfaces", "setLyrics", "k1", listOf(
      mapOf("timeMs" to 0.0, "text" to "Hello world", "translation" to "Bonjour", "words" to words),
      mapOf("timeMs" to 60000.0, "text" to "Next line"),
    ), !synced)
    js("NinexSurfaces", "setPlayback", "k1", 1000.0, 200000.0, rate)
  }

  /** Runs the service that sync asked for, as the system does; null when none was asked for. */
  fun startedService(): SurfaceService? {
    val intent = shadowOf(TestApp.activity.application).nextStartedService ?: return null
    return Robolectric.buildService(SurfaceService::class.java, intent).create().startCommand(0, 1).get()
      .also { TestApp.idle() }
  }

  fun notification(): Notification =
    shadowOf(TestApp.activity.getSystemService(android.app.NotificationManager::class.java)).getNotification(SurfaceService.ID)

  fun <T : View> inflate(views: android.widget.RemoteViews, id: Int): T =
    views.apply(TestApp.activity, FrameLayout(TestApp.activity)).findViewById(id)

  fun text(views: android.widget.RemoteViews, id: Int): CharSequence = inflate<TextView>(views, id).text
}
