/*
 * Shows the floating lyric card from a started SurfaceService with overlay permission granted. The
 * tests find the card and its control bar among the window manager's views and drive them with
 * synthetic touches. The base config keeps the card showing while the song sits at rate 0, so
 * gestures can be tried on it. Tests check the lit line's spans, the control chips, saved drag
 * positions, the drop bin and double-tap hiding, reading results from SurfaceState, the stored
 * prefs and events.
 */
package expo.modules.ninexsurfaces

import android.media.AudioManager
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import expo.modules.ninexsurfaces.Surfaces.PRO
import expo.modules.ninexsurfaces.Surfaces.later
import expo.modules.ninexsurfaces.Surfaces.session
import expo.modules.ninexsurfaces.Surfaces.song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(instrumentedPackages = ["expo.modules.ninexsurfaces"])
class OverlaysTest {
  /**
   * hideWhenPaused false keeps the card up for the rate-0 song, and clickThrough false is the
   * setting under which the gestures are tested.
   */
  private val floating = """$PRO, "floating.enabled": true, "floating.clickThrough": false, "floating.hideWhenPaused": false"""
  private lateinit var service: SurfaceService
  private val prefs get() = Config.prefs(TestApp.activity)

  @Before
  fun show() {
    TestApp.start()
    ShadowSettings.setCanDrawOverlays(true)
    session(floating)
    service = Surfaces.startedService()!!
    song(rate = 0.0)
  }

  /**
   * Every view currently added through the service's window manager, as the shadow records them.
   */
  private fun windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

  /** The floating card: the window whose lines are HugText views. */
  private fun card(): LinearLayout? = windows().filterIsInstance<LinearLayout>().firstOrNull { it.getChildAt(0) is HugText }

  /**
   * Searches the direct children of every LinearLayout window and requires exactly one TextView
   * with that label.
   */
  private fun chip(label: String) = windows().filterIsInstance<LinearLayout>()
    .flatMap { bar -> (0 until bar.childCount).map { bar.getChildAt(it) } }
    .single { (it as? TextView)?.text == label }

  private fun touch(view: View, vararg steps: Triple<Int, Float, Float>) {
    val start = SystemClock.uptimeMillis()
    // All events share the first event's down time and come 60 ms apart, so a tap lasts 60 ms and
    // a four-step gesture 180 ms.
    steps.forEachIndexed { i, (action, x, y) ->
      view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 60L, action, x, y, 0))
    }
  }

  private fun tap(view: View, x: Float = 10f, y: Float = 10f) =
    touch(view, Triple(MotionEvent.ACTION_DOWN, x, y), Triple(MotionEvent.ACTION_UP, x, y))

  @Test
  fun theCardShowsTheLineAndHidesWhenPaused() {
    val card = card()!!
    assertEquals("Hello world", (card.getChildAt(0) as TextView).text.toString())
    assertEquals("Bonjour", (card.getChildAt(1) as TextView).text.toString())
    Surfaces.config("""$PRO, "floating.enabled": true""")
    // Without hideWhenPaused false, the rate-0 song removes the card; playback at rate 1.0 brings
    // it back.
    assertNull(card())
    js("NinexSurfaces", "setPlayback", "k1", 1000.0, 200000.0, 1.0)
    assertTrue(card() != null)
  }

  @Test
  fun wordFillColoursTheSungUnits() {
    val line = (card()!!.getChildAt(0) as TextView).text as Spanned
    val spans = line.getSpans(0, line.length, ForegroundColorSpan::class.java)
    val rest = spans.single { line.getSpanStart(it) == 5 }
    // The unlit rest from offset 5 is white at 0x7F alpha.
    assertEquals(0x7FFFFFFF, rest.foregroundColor)
    assertEquals(listOf(0, 1, 2, 3, 4), spans.filter { it != rest }.map { line.getSpanStart(it) }.sorted())
    // The first unit takes the first colour of the ocean gradient.
    assertEquals(GRADIENTS["ocean"]!![0], spans.single { line.getSpanStart(it) == 0 }.foregroundColor)
  }

  @Test
  fun aTapOpensTheControls() {
    val events = TestApp.listen("NinexSurfaces")
    // The control chips are looked up only after later(400).
    tap(card()!!)
    later(400)
    chip("A+").performClick()
    // A+ raises the font size to 24 and reports it as a setting event.
    assertEquals(24, SurfaceState.config.int("floating.fontSize", 0))
    assertEquals("setting" to mapOf("key" to "floating.fontSize", "value" to 24), events.last())
    chip("Play").performClick()
    val keys = shadowOf(service.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
    assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.first().keyCode)
    tap(card()!!)
    later(400)
    // Hide turns floating off and removes the card.
    chip("Hide").performClick()
    assertFalse(SurfaceState.config.floating)
    assertNull(card())
  }

  @Test
  fun aDragSavesTheCardsPlace() {
    // A 100 px downward drag; on release, floating.cx and floating.y are saved, and the saved y
    // must match the window's y.
    touch(card()!!, Triple(MotionEvent.ACTION_DOWN, 100f, 100f), Triple(MotionEvent.ACTION_MOVE, 100f, 150f),
      Triple(MotionEvent.ACTION_MOVE, 100f, 200f), Triple(MotionEvent.ACTION_UP, 100f, 200f))
    assertTrue(prefs.contains("floating.cx"))
    val y = prefs.getInt("floating.y", -1)
    assertEquals(y, (card()!!.layoutParams as WindowManager.LayoutParams).y)
    // resetPositions removes both saved keys.
    js("NinexSurfaces", "resetPositions")
    assertFalse(prefs.contains("floating.cx") || prefs.contains("floating.y"))
  }

  @Test
  fun aReleaseOverTheBinTurnsFloatingOff() {
    val card = card()!!
    val start = (card.layoutParams as WindowManager.LayoutParams).y
    val metrics = service.resources.displayMetrics
    val binX = metrics.widthPixels / 2f
    // The drop point is centred horizontally and sits 84/2 + 46 dp above the bottom; at density 2
    // on a 1920 px tall display that is 1920 − 176 = 1744.
    val binY = metrics.heightPixels - (84 / 2f + 46) * metrics.density
    touch(card, Triple(MotionEvent.ACTION_DOWN, 100f, 100f), Triple(MotionEvent.ACTION_MOVE, 100f, 160f),
      Triple(MotionEvent.ACTION_MOVE, binX, binY), Triple(MotionEvent.ACTION_UP, binX, binY))
    assertFalse(SurfaceState.config.floating)
    assertNull(card())
    assertFalse(prefs.contains("floating.y"))
    // Dropping on the bin saves no position and puts the card's y back where the drag started.
    assertEquals(start, (card.layoutParams as WindowManager.LayoutParams).y)
  }

  @Test
  fun aDoubleTapHidesTheOverlaysAndSetOverlaysHiddenShowsThem() {
    val card = card()!!
    // Two taps with 60 ms between the first up and the second down count as a double tap.
    touch(card, Triple(MotionEvent.ACTION_DOWN, 10f, 10f), Triple(MotionEvent.ACTION_UP, 10f, 10f),
      Triple(MotionEvent.ACTION_DOWN, 10f, 10f), Triple(MotionEvent.ACTION_UP, 10f, 10f))
    TestApp.idle()
    assertTrue(SurfaceState.overlaysHidden)
    assertNull(card())
    // setOverlaysHidden false brings the card back, and true removes it again.
    js("NinexSurfaces", "setOverlaysHidden", false)
    assertTrue(card() != null)
    js("NinexSurfaces", "setOverlaysHidden", true)
    assertNull(card())
  }
}
