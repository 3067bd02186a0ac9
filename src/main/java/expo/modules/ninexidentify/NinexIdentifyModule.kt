/*
 * Exposes the microphone ring buffer and signature encoding to JavaScript as the NinexIdentify
 * Expo module. start checks permission, then creates a single MicRecorder on first use and reuses
 * it afterwards. capture turns the latest buffered window into a signature map, and
 * signatureFromPcm does the same for PCM supplied by the caller. stop and destroy release the
 * microphone, and failures reach JavaScript as CodedException codes.
 */
package expo.modules.ninexidentify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.core.content.ContextCompat
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NinexIdentifyModule : Module() {
  private var recorder: MicRecorder? = null

  /**
   * Throws ERR_NO_CONTEXT when no React context exists, so every function that reads context fails
   * with that code.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("ERR_NO_CONTEXT", "No context", null)

  override fun definition() = ModuleDefinition {
    Name("NinexIdentify")

    Function("hasMicrophonePermission") {
      return@Function ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
      ) == PackageManager.PERMISSION_GRANTED
    }

    // The microphone is only acquired here.
    AsyncFunction("start") {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
      ) throw CodedException("denied", "denied", null)
      val r = recorder ?: MicRecorder(context).also { recorder = it }
      try {
        r.start()
      } catch (e: IllegalStateException) {
        // The recorder's message, "failed" or "no-device", is used as both code and message.
        throw CodedException(e.message ?: "failed", e.message ?: "failed", e)
      } catch (e: SecurityException) {
        throw CodedException("denied", "denied", e)
      }
    }

    AsyncFunction("capture") {
      val r = recorder
      val (samples, endedAt) = r?.latest() ?: return@AsyncFunction null
      // A window shorter than one second of samples yields null instead of a signature.
      if (samples.size < ShazamSignature.SAMPLE_RATE_HZ) return@AsyncFunction null // <~1s
      signatureMap(samples, endedAt)
    }

    AsyncFunction("signatureFromPcm") { pcm: String ->
      val bytes = Base64.decode(pcm, Base64.DEFAULT)
      // Bytes are read as little-endian pairs, and an odd trailing byte is dropped; bytes 0x34,
      // 0x12 become 0x1234.
      val shorts = ShortArray(bytes.size / 2)
      for (i in shorts.indices) {
        // The low byte is masked so sign extension cannot set the high bits, while the high byte
        // keeps its sign.
        val lo = bytes[i * 2].toInt() and 0xff
        val hi = bytes[i * 2 + 1].toInt()
        shorts[i] = ((hi shl 8) or lo).toShort()
      }
      signatureMap(shorts, System.currentTimeMillis())
    }

    Function("stop") {
      recorder?.stop()
    }

    Function("isListening") {
      recorder?.isRunning() ?: false
    }

    OnDestroy {
      recorder?.stop(); recorder = null
    }
  }

  private fun signatureMap(samples: ShortArray, endedAt: Long): Map<String, Any> {
    val sig = ShazamSignature.fromSamples(samples)
    val uri = ShazamSignature.DATA_URI_PREFIX +
      Base64.encodeToString(sig.encodeToBinary(), Base64.NO_WRAP)
    // A buffer holding twice SAMPLE_RATE_HZ samples reports 2.0 seconds.
    val seconds = samples.size.toDouble() / ShazamSignature.SAMPLE_RATE_HZ
    return mapOf(
      "uri" to uri,
      "samplems" to sig.sampleMs,
      "seconds" to seconds,
      "endedAt" to endedAt.toDouble(),
    )
  }
}
