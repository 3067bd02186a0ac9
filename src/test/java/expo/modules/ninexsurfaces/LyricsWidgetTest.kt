/*
 * Places one home-screen widget through the shadow AppWidgetManager, then drives the surfaces
 * module and reads back the widget's views, text spans and bitmap pixels. Each config call
 * switches style or background, and the widget is checked after it changes. Native graphics mode
 * gives the drawn bitmaps real pixel values, which the background and vinyl checks depend on.
 */
package expo.modules.ninexsurfaces

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import expo.modules.ninexsurfaces.Surfaces.PRO
import expo.modules.ninexsurfaces.Surfaces.config
import expo.modules.ninexsurfaces.Surfaces.session
import expo.modules.ninexsurfaces.Surfaces.song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["expo.modules.ninexsurfaces"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LyricsWidgetTest {
  /**
   * Id of the widget created in place, used by every lookup below.
   */
  private var id = 0
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(TestApp.activity))
  private fun view(): View = widgets.getViewFor(id)
  private fun text(viewId: Int) = view().findViewById<TextView>(viewId)
  /**
   * Reads one pixel of an ImageView's bitmap; any drawable other than a BitmapDrawable fails the
   * cast.
   */
  private fun pixel(viewId: Int, x: Int = 0, y: Int = 0): Int =
    (view().findViewById<ImageView>(viewId).drawable as BitmapDrawable).bitmap.getPixel(x, y)

  @Before
  fun place() {
    TestApp.start()
    id = widgets.createWidget(LyricsWidget::class.java, R.layout.ninex_widget_card)
    session()
    Surfaces.startedService()
    song(rate = 0.0)
  }

  @Test
  fun eachStyleShowsTitleLineAndArtist() {
    assertEquals("Song", text(R.id.ninex_widget_title).text.toString())
    assertEquals("Hello world", text(R.id.ninex_widget_line).text.toString())
    // The default style shows title, line and translation in separate views.
    assertEquals("Bonjour", text(R.id.ninex_widget_translation).text.toString())
    config("""$PRO, "widget.style": "compact"""")
    // The compact style puts the translation in the line view.
    assertEquals("Bonjour", text(R.id.ninex_widget_line).text.toString())
    config("""$PRO, "widget.style": "vinyl"""")
    assertEquals("Band", text(R.id.ninex_widget_artist).text.toString())
    assertEquals("Hello world", text(R.id.ninex_widget_line).text.toString())
    assertEquals(View.VISIBLE, view().findViewById<View>(R.id.ninex_widget_record_box).visibility)
    // No cover: the record's label is plain.
    assertEquals(0xFFB7B0FF.toInt(), pixel(R.id.ninex_widget_vinyl, 66, 56))
    config("""$PRO, "widget.style": "picture"""")
    assertEquals(View.GONE, view().findViewById<View>(R.id.ninex_widget_record_box).visibility)
    // The picture style hides the record, and the picture stays hidden while there is no cover.
    assertEquals(View.GONE, view().findViewById<View>(R.id.ninex_widget_picture).visibility)
    // getState's widgets entry is true once a widget is placed.
    assertEquals(true, js("NinexSurfaces", "getState").let { (it as Map<*, *>)["widgets"] })
  }

  @Test
  fun theLitLineIsColouredUpToTheSungUnit() {
    val line = text(R.id.ninex_widget_line).text as Spanned
    val spans = line.getSpans(0, line.length, ForegroundColorSpan::class.java)
    // The first five units of "Hello world" each get their own colour span, and a sixth span from
    // offset 5 covers the rest.
    assertEquals(listOf(0, 1, 2, 3, 4, 5), spans.map { line.getSpanStart(it) }.sorted())
    assertEquals(0x66FFFFFF, spans.single { line.getSpanStart(it) == 5 }.foregroundColor)
    // The unlit rest, offsets 5 to 11, is white at 0x66 alpha.
    assertEquals(11, line.getSpanEnd(spans.single { line.getSpanStart(it) == 5 }))
  }

  @Test
  fun theGroundFollowsItsSettings() {
    // The default ground colour, read from the top-left pixel.
    assertEquals(Color.parseColor("#17213D"), pixel(R.id.ninex_widget_bg))
    config("""$PRO, "widget.ground": "colour", "widget.groundColour": "#FF0000"""")
    assertEquals(Color.RED, pixel(R.id.ninex_widget_bg))
    config("""$PRO, "widget.ground": "gradient", "widget.groundStops": "#00FF00,#0000FF"""")
    // The top-left pixel takes the gradient's first stop, green.
    assertEquals(Color.GREEN, pixel(R.id.ninex_widget_bg))
    // The cover, darkened, once it has loaded; the gradient before that.
    val cover = File(TestApp.activity.cacheDir, "cover.png")
    Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
      .compress(Bitmap.CompressFormat.PNG, 100, cover.outputStream())
    config("""$PRO, "widget.ground": "art", "widget.groundDim": 50, "widget.style": "picture"""")
    js("NinexSurfaces", "setTrack", mapOf("key" to "k1", "title" to "Song", "artist" to "Band", "artworkUrl" to "file://$cover"))
    // Polls up to 100 times, 20 ms apart and idling between, until SurfaceState.art is set, so the
    // wait is at most about two seconds.
    for (i in 0 until 100) { if (SurfaceState.art != null) break; Thread.sleep(20); TestApp.idle() }
    // White at 255 dimmed by 50 gives about 128 in the red channel, allowing 2 either way.
    assertEquals(128f, Color.valueOf(pixel(R.id.ninex_widget_bg)).red() * 255, 2f)
    assertEquals(View.VISIBLE, view().findViewById<View>(R.id.ninex_widget_picture).visibility)
    // The cover's tint keeps white text readable.
    val tint = Color.parseColor((js("NinexSurfaces", "getState") as Map<*, *>)["artTint"] as String)
    // The alpha is forced to opaque because calculateContrast rejects a translucent background;
    // 4.5 is the WCAG AA ratio for normal text.
    assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(Color.WHITE, tint or 0xFF000000.toInt()) >= 4.5)
  }

  @Test
  fun theTransportButtonsCarryTheirActions() {
    config("""$PRO, "widget.style": "compact"""")
    for (button in listOf(R.id.ninex_widget_prev, R.id.ninex_widget_play, R.id.ninex_widget_next_button)) {
      view().findViewById<View>(button).performClick()
      TestApp.idle()
    }
    val keys = shadowOf(TestApp.activity.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents
    // Only key downs are compared, one per button click, in the order previous, play-pause, next.
    assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT),
      keys.filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode })
  }

  @Test
  fun pinWidgetAnswersAsTheLauncherDoes() {
    assertEquals(false, js("NinexSurfaces", "pinWidget"))
    widgets.setRequestPinAppWidgetSupported(true)
    // pinWidget answers false until the shadow reports that the launcher supports pinning.
    assertTrue(js("NinexSurfaces", "pinWidget") as Boolean)
  }
}
