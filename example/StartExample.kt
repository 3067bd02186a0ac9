// The start: Robolectric runs MainApplication and MainActivity, the React host creates the
// modules, and this example then plays the JavaScript's part, calling a few module functions by
// name and printing what comes back.
import android.os.Looper
import android.util.Base64
import com.facebook.react.ReactApplication
import com.melvira.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactHost
    fun js(module: String, function: String, vararg args: Any?): Any? {
      val result = host.call(module, function, *args)
      shadowOf(Looper.getMainLooper()).idle()
      println("$module.$function(${args.joinToString { it.toString().take(60) }}) -> $result")
      return result
    }
    println("Modules: ${host.moduleNames}")

    js("NinexIdentify", "hasMicrophonePermission")
    // Two seconds of a 1 kHz tone that swells and fades every 0.4 s, as 16-bit little-endian PCM.
    val pcm = ByteArray(64000)
    for (i in 0 until 32000) {
      val swell = 0.5 - 0.5 * kotlin.math.cos(2 * PI * i / 6400)
      val s = (12000 * swell * sin(2 * PI * 1000 * i / 16000)).toInt()
      pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
    }
    val signature = js("NinexIdentify", "signatureFromPcm", Base64.encodeToString(pcm, Base64.NO_WRAP)) as Map<*, *>
    println("  signature bytes: ${Base64.decode((signature["uri"] as String).substringAfter(","), 0).size}")

    js("NinexMedia", "hasAccess")
    js("NinexMedia", "getState")

    // An MP3 whose ID3v2.3 tag holds unsynced lyrics.
    val text = "eng\u0000First line\nSecond line".toByteArray(Charsets.ISO_8859_1)
    val frame = "USLT".toByteArray() + byteArrayOf(0, 0, 0, (text.size + 1).toByte(), 0, 0, 0) + text
    val tag = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, frame.size.toByte()) + frame
    val song = File(activity.cacheDir, "song.mp3").apply { writeBytes(tag + ByteArray(32)) }
    js("NinexMusic", "readEmbeddedLyrics", song.absolutePath)

    js("NinexSurfaces", "setTrack", mapOf("key" to "k1", "title" to "Song", "artist" to "Band", "durationMs" to 180000.0))
    js("NinexSurfaces", "setLyrics", "k1", listOf(
      mapOf("timeMs" to 0.0, "text" to "First line"), mapOf("timeMs" to 60000.0, "text" to "Second line"),
    ), false)
    js("NinexSurfaces", "setPlayback", "k1", 1000.0, 180000.0, 1.0)
    js("NinexSurfaces", "getState")
    println("  line on display: ${expo.modules.ninexsurfaces.SurfaceState.display()}")
  }
}
