/*
 * Checks the media module against Robolectric's shadow media sessions. Each test fakes installed
 * players as MediaControllers and registers them with the shadow MediaSessionManager. It then
 * reads the module's answers from its events and getState. Access depends on the secure setting
 * that lists enabled notification listeners, which tests either write with grantAccess or leave
 * unset. The last two tests start SessionWatcher with no JavaScript to see whether the first
 * player starts the React host, as the stored followPlayer setting decides.
 */
package expo.modules.ninexmedia

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import com.facebook.react.ReactApplication
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NinexMediaTest {
  private val context: Context get() = RuntimeEnvironment.getApplication()

  /**
   * Another listener comes first in the colon-separated list, so access has to be found by
   * matching this app's flattened MediaListenerService component anywhere in the list, not only as
   * the sole entry.
   */
  private fun grantAccess() = Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
    "other/.Listener:" + ComponentName(context, MediaListenerService::class.java).flattenToString())

  /** A player of [pkg], installed under [label], playing or paused at [position]. */
  private fun player(pkg: String, label: String, title: String, playing: Boolean, position: Long = 0): MediaController {
    // Installing the package with a nonLocalizedLabel gives each player an app label, which is why
    // the names asserted later are "Player A" and "Player B" rather than package names.
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val controller = MediaController(context, MediaSession(context, pkg).sessionToken)
    shadowOf(controller).setPackageName(pkg)
    // The placeholder artist and album strings are expected back as empty strings in the track
    // map, and the 8×8 bitmap is what ends up as the cached artwork file.
    shadowOf(controller).setMetadata(MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, "Unknown Artist")
      .putString(MediaMetadata.METADATA_KEY_ALBUM, "<unknown>")
      .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000)
      .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
      .build())
    // Rate 1.5 lets the test tell the reported playback speed apart from a default of 1.
    shadowOf(controller).setPlaybackState(PlaybackState.Builder()
      .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, position, 1.5f).build())
    return controller
  }

  private fun add(controller: MediaController) {
    shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
    TestApp.idle()
  }

  @Suppress("UNCHECKED_CAST")
  private fun players(state: Map<String, Any?>) = (state["players"] as List<Map<String, Any?>>)

  @Test
  fun withoutAccessNoPlayerIsListed() {
    TestApp.start()
    val events = TestApp.listen("NinexMedia")
    add(player("com.player.a", "Player A", "Song", playing = true))
    // Activating the session while a playing controller exists still lists no players, because
    // access was never granted.
    js("NinexMedia", "setSessionActive", true)
    TestApp.idle()
    assertEquals(false, js("NinexMedia", "hasAccess"))
    assertEquals(false, events.last().second["access"])
    val state = js("NinexMedia", "getState") as Map<String, Any?>
    assertEquals(false, state["access"])
    assertTrue(players(state).isEmpty())
    js("NinexMedia", "openAccessSettings")
    // Without access, openAccessSettings is expected to start the notification listener settings
    // screen from the current activity.
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(TestApp.activity).nextStartedActivity.action)
  }

  @Test
  fun theConnectedListenerWatchesThePlayers() {
    TestApp.start()
    val events = TestApp.listen("NinexMedia")
    js("NinexMedia", "setSessionActive", true)
    TestApp.idle()
    val a = player("com.player.a", "Player A", "Paused song", playing = false)
    val b = player("com.player.b", "Player B", "Playing song", playing = true, position = 42000)
    add(a); add(b)
    // A session owned by this app's own package; the players list asserted later leaves it out.
    add(player(context.packageName, "Own", "Own session", playing = true))
    // None of the three sessions may reach an event while access is missing.
    assertTrue(events.none { players(it.second).isNotEmpty() })

    grantAccess()
    assertEquals(true, js("NinexMedia", "hasAccess"))
    // The test creates the listener service and calls onListenerConnected itself, then idles
    // before reading the latest event.
    Robolectric.buildService(MediaListenerService::class.java).create().get().onListenerConnected()
    TestApp.idle()
    var state = events.last().second
    assertEquals(true, state["access"])
    // Order follows the order the sessions were added, A then B, and the playing flag mirrors each
    // PlaybackState.
    assertEquals(listOf("Player A" to false, "Player B" to true), players(state).map { it["name"] to it["playing"] })
    // B is selected although A was added first, because B is the one playing.
    assertEquals("com.player.b", state["player"])
    @Suppress("UNCHECKED_CAST") val track = state["track"] as Map<String, Any?>
    assertEquals("Playing song", track["title"])
    assertEquals("", track["artist"])
    assertEquals("", track["album"])
    // The duration arrives as a Double, so 200000 ms compares as 200000.0.
    assertEquals(200000.0, track["durationMs"])
    val art = File((track["artworkUri"] as String).removePrefix("file://"))
    assertTrue(art.exists() && art.name.endsWith(".jpg") && art.parentFile == File(context.cacheDir, "artwork"))
    @Suppress("UNCHECKED_CAST") val playback = state["playback"] as Map<String, Any?>
    assertEquals("playing", playback["status"])
    assertEquals(42000.0, playback["positionMs"])
    assertEquals(1.5, playback["rate"])
    // updatedAt is a wall-clock timestamp, and the check allows five seconds of slack.
    assertTrue(Math.abs(playback["updatedAt"] as Double - System.currentTimeMillis()) < 5000)

    js("NinexMedia", "select", "com.player.a")
    TestApp.idle()
    state = js("NinexMedia", "getState") as Map<String, Any?>
    assertEquals("com.player.a", state["player"])
    // After select, the paused player A is current, so the status reads paused.
    assertEquals("paused", (state["playback"] as Map<*, *>)["status"])

    // Destroying A's session removes it from the list and moves the selection back to B.
    shadowOf(a).executeOnSessionDestroyed()
    TestApp.idle()
    state = events.last().second
    assertEquals(listOf("com.player.b"), players(state).map { it["package"] })
    assertEquals("com.player.b", state["player"])
  }

  @Test
  fun anInactiveSessionSendsNoFurtherEvents() {
    grantAccess()
    TestApp.start()
    val events = TestApp.listen("NinexMedia")
    js("NinexMedia", "setSessionActive", true)
    TestApp.idle()
    val a = player("com.player.a", "Player A", "Song", playing = true)
    add(a)
    assertEquals(1, players(events.last().second).size)
    js("NinexMedia", "setSessionActive", false)
    TestApp.idle()
    val count = events.size
    // After the session goes inactive, neither a state change on an existing player nor a new
    // player may add an event.
    shadowOf(a).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 0f).build())
    add(player("com.player.b", "Player B", "Song", playing = true))
    assertEquals(count, events.size)
  }

  /** The JavaScript made the session active and is gone; a player appears. */
  private fun firstPlayerWithFollow(follow: Boolean): Boolean {
    // Clears state from earlier tests so the React host starts with no context, which the
    // assertNull below relies on.
    TestApp.forgetEarlierTests()
    grantAccess()
    // commit writes synchronously, so the followPlayer setting is stored before the watcher is
    // activated.
    context.getSharedPreferences("ninex_surfaces", Context.MODE_PRIVATE).edit()
      .putString("config", """{"playback.followPlayer": $follow}""").commit()
    SessionWatcher.setSessionActive(context, true)
    TestApp.idle()
    val host = (context as ReactApplication).reactHost
    assertNull(host.currentReactContext)
    add(player("com.player.a", "Player A", "Song", playing = true))
    // A non-null context means the first player made the app's React side start.
    return host.currentReactContext != null
  }

  @Test
  fun theFirstPlayerStartsTheAppWhenFollowingThePlayer() {
    assertTrue(firstPlayerWithFollow(true))
  }

  @Test
  fun theFirstPlayerLeavesTheAppAloneWithoutFollowing() {
    assertFalse(firstPlayerWithFollow(false))
    // Even when the app is not started, the watcher stays in place.
    assertNotNull(SessionWatcher.current())
  }
}
