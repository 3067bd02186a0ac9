package expo.modules.ninexidentify

import android.Manifest
import android.util.Base64
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import expo.modules.kotlin.exception.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class NinexIdentifyTest {
  /** A 1 kHz tone that swells and fades every 0.4 s, so its peaks stand out in time. */
  private fun tone(i: Long): Short =
    (12000 * (0.5 - 0.5 * cos(2 * PI * i / 6400)) * sin(2 * PI * 1000 * i / 16000)).toInt().toShort()

  /** Feeds the microphone with [total] samples of the tone, then silence that never comes. */
  private fun feed(total: Long) {
    var at = 0L
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
          Thread.sleep(1)
          val n = minOf(size.toLong(), total - at).toInt()
          for (k in 0 until n) buffer[offset + k] = tone(at + k)
          at += n
          return n
        }
      }
    }
  }

  private fun grant() = shadowOf(TestApp.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

  @Before fun start() { TestApp.start() }

  @After fun stop() { js("NinexIdentify", "stop") }

  /** Checks the header and CRC, and gives the frequencies (Hz) of the peaks in [band]. */
  private fun peaks(result: Any?, band: Int): List<Int> {
    val map = result as Map<*, *>
    val uri = map["uri"] as String
    assertTrue(uri.startsWith("data:audio/vnd.shazam.sig;base64,"))
    val bytes = Base64.decode(uri.substringAfter(","), Base64.DEFAULT)
    val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(0xCAFE2580.toInt(), data.getInt(0))
    assertEquals(CRC32().apply { update(bytes, 8, bytes.size - 8) }.value.toInt(), data.getInt(4))
    assertEquals(bytes.size - 48, data.getInt(8))
    var at = 56
    while (at < bytes.size) {
      val size = data.getInt(at + 4)
      if (data.getInt(at) == 0x60030040 + band) {
        return (0 until size / 5).map { (data.getShort(at + 8 + it * 5 + 3).toInt() and 0xFFFF) * 16000 / 2 / 1024 / 64 }
      }
      at += 8 + (size + 3) / 4 * 4
    }
    return emptyList()
  }

  @Test
  fun microphonePermissionIsReported() {
    assertEquals(false, js("NinexIdentify", "hasMicrophonePermission"))
    grant()
    assertEquals(true, js("NinexIdentify", "hasMicrophonePermission"))
  }

  @Test
  fun startWithoutPermissionIsDenied() {
    try {
      js("NinexIdentify", "start")
      fail()
    } catch (e: CodedException) {
      assertEquals("denied", e.code)
    }
    assertEquals(false, js("NinexIdentify", "isListening"))
  }

  @Test
  fun listeningCapturesTheSignatureOfTheNewestAudio() {
    grant()
    feed(40000)
    js("NinexIdentify", "start")
    assertEquals(true, js("NinexIdentify", "isListening"))
    var result: Any? = null
    for (i in 0 until 200) {
      result = js("NinexIdentify", "capture")
      if ((result as Map<*, *>?)?.get("samplems") == 2500) break
      Thread.sleep(20)
    }
    val peaks = peaks(result, band = 1)
    assertTrue(peaks.isNotEmpty() && peaks.all { it in 990..1010 })
    assertEquals(2.5, (result as Map<*, *>)["seconds"])
    js("NinexIdentify", "stop")
    assertEquals(false, js("NinexIdentify", "isListening"))
    assertNull(js("NinexIdentify", "capture"))
  }

  @Test
  fun captureIsNullUnderOneSecond() {
    grant()
    feed(8000)
    js("NinexIdentify", "start")
    Thread.sleep(300)
    assertNull(js("NinexIdentify", "capture"))
  }

  @Test
  fun signatureFromPcmReadsLittleEndianSamples() {
    val pcm = ByteBuffer.allocate(64001).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until 32000L) pcm.putShort(tone(i))
    val result = js("NinexIdentify", "signatureFromPcm", Base64.encodeToString(pcm.array(), Base64.NO_WRAP))
    assertTrue(peaks(result, band = 1).all { it in 990..1010 } && peaks(result, band = 1).isNotEmpty())
    assertEquals(2000, (result as Map<*, *>)["samplems"])
    assertFalse(js("NinexIdentify", "isListening") as Boolean)
  }
}
