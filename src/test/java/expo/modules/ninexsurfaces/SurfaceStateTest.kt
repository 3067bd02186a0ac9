/*
 * Checks the state the module keeps from JavaScript reports: which lyric line is on display at the
 * playback clock, that reports for a track no longer current are ignored, and that a left track's
 * artwork is not kept. It also checks how the rate moves the position and what getState and
 * openOverlaySettings do. Each test calls module functions through js, then reads SurfaceState
 * directly, moving the clock with the main looper.
 */
package expo.modules.ninexsurfaces

import android.graphics.Bitmap
import android.os.Looper
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["expo.modules.ninexsurfaces"])
class SurfaceStateTest {
  @Before fun start() { TestApp.start() }

  /**
   * Builds one lyric line as JavaScript sends it; the translation key is always present and is
   * null when not given.
   */
  private fun line(timeMs: Double, text: String, translation: String? = null) =
    mapOf("timeMs" to timeMs, "text" to text, "translation" to translation)

  /**
   * Advances the main looper's clock, which the position follows; no real time passes.
   */
  private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun theLineOnDisplayFollowsTheClock() {
    js("NinexSurfaces", "setTrack", mapOf("key" to "k1", "title" to "Song", "artist" to "Band"))
    js("NinexSurfaces", "setLyrics", "k1", listOf(
      line(0.0, "One"), line(1000.0, "Two"), line(1000.0, "Two again", "Deux"), line(3000.0, "Three"),
    ), false)
    // Playing from 500 ms at rate 1.0, so "One" (at 0 ms) is on display.
    js("NinexSurfaces", "setPlayback", "k1", 500.0, 0.0, 1.0)
    assertEquals("One" to null, SurfaceState.display())
    // 600 ms later the clock reads 1100 ms, past both lines stamped 1000 ms.
    later(600)
    // Equal timestamps resolve to the later of the two.
    assertEquals("Two again" to "Deux", SurfaceState.display())
    // The offset is added to the clock: 1100 + 2000 = 3100 ms reaches "Three" at 3000 ms.
    js("NinexSurfaces", "setOffset", 2000.0)
    assertEquals("Three" to null, SurfaceState.display())
  }

  @Test
  fun reportsForAnotherTrackAreDropped() {
    js("NinexSurfaces", "setTrack", mapOf("key" to "old", "title" to "Old"))
    js("NinexSurfaces", "setTrack", mapOf("key" to "new", "title" to "New", "artist" to "Band", "durationMs" to 1000.0))
    // Lyrics and playback keyed "old" arrive after the track became "new", so both are ignored.
    js("NinexSurfaces", "setLyrics", "old", listOf(line(0.0, "Old line")), false)
    js("NinexSurfaces", "setPlayback", "old", 9000.0, 5000.0, 1.0)
    // With no lyrics, display falls back to title and artist, and status stays "none" without a
    // playback report for the current key.
    assertEquals("New" to "Band", SurfaceState.display())
    assertEquals("none", SurfaceState.status)
    js("NinexSurfaces", "setPlayback", "new", 2000.0, 240000.0, 0.0)
    assertEquals("paused", SurfaceState.status)
    // The playback report's duration, 240000, replaces the 1000 given with the track.
    assertEquals(240000L, SurfaceState.track?.durationMs)
    later(5000)
    // At rate 0.0, five seconds leave the position at 2000.
    assertEquals(2000L, SurfaceState.position())
  }

  @Test
  fun artworkStillLoadingForALeftTrackIsNotShown() {
    val cover = File(TestApp.activity.cacheDir, "cover.png")
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover.outputStream())
    js("NinexSurfaces", "setTrack", mapOf("key" to "k1", "title" to "Song", "artworkUrl" to "file://$cover"))
    js("NinexSurfaces", "setTrack", mapOf("key" to "k2", "title" to "Other"))
    // Sleeping passes wall-clock time, about 500 ms over 25 rounds, which later does not. This
    // gives work outside the main looper time to finish, yet k1's artwork must not show once k2 is
    // current.
    for (i in 0 until 25) { Thread.sleep(20); TestApp.idle() }
    assertEquals(null, SurfaceState.art)
  }

  @Test
  fun aPlayingRateAdvancesThePosition() {
    js("NinexSurfaces", "setTrack", mapOf("key" to "k1", "title" to "Song"))
    js("NinexSurfaces", "setPlayback", "k1", 1000.0, 0.0, 2.0)
    assertEquals("playing", SurfaceState.status)
    later(500)
    // At rate 2.0, the clock's 500 ms count twice: 1000 + 500 × 2 = 2000 ms.
    assertEquals(2000L, SurfaceState.position())
  }

  @Test
  fun getStateReportsTheSurfaces() {
    js("NinexSurfaces", "setOverlaysHidden", true)
    val state = js("NinexSurfaces", "getState") as Map<*, *>
    assertEquals(
      mapOf("overlaysHidden" to true, "running" to false, "canDrawOverlays" to false, "canNotify" to false,
        "widgets" to false, "artTint" to null),
      state,
    )
    js("NinexSurfaces", "openOverlaySettings")
    val settings = shadowOf(TestApp.activity).nextStartedActivity
    // openOverlaySettings opens the system overlay-permission screen for this app's package.
    assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    assertEquals("package:com.melvira.app", settings.dataString)
  }
}
