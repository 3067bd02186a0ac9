/*
 * Captures 16-bit mono microphone audio on a background thread into a fixed-size ring buffer that
 * keeps the last MAX_SECONDS of samples, and hands out ordered copies on request. start opens an
 * AudioRecord and starts the reader thread, latest copies the buffered window, and stop ends the
 * loop, releases the device and clears the counters. The reader thread and callers share written
 * and lastAt, which are read and changed while holding the lock on ring.
 */
package expo.modules.ninexidentify

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Holds a rolling window of the most recent microphone audio in memory.
 */
class MicRecorder(private val context: Context) {
    private val sampleRate = ShazamSignature.SAMPLE_RATE_HZ
    /**
     * Capacity in samples: MAX_SECONDS multiplied by SAMPLE_RATE_HZ.
     */
    private val capacity = MAX_SECONDS * sampleRate
    private val ring = ShortArray(capacity)
    /**
     * Total samples ever stored, never wrapped, so written % capacity is the next write slot and
     * min(written, capacity) is how many slots hold valid data.
     */
    private var written = 0L
    /**
     * Wall-clock milliseconds of the newest write; stays 0 until the first read delivers samples.
     */
    @Volatile private var lastAt = 0L

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var running = false

    /** Prefers the unprocessed mic source when the device supports it. */
    private fun source(): Int {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Only the exact string "true" selects the unprocessed source; a missing AudioManager or
        // property falls back to voice recognition.
        val unprocessed = am?.getProperty("android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED") == "true"
        return if (unprocessed) MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.VOICE_RECOGNITION
    }

    fun isRunning(): Boolean = running

    fun start() {
        // A repeated call while recording does nothing, so there is at most one reader thread.
        if (running) return
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) throw IllegalStateException("failed")
        val rec = AudioRecord(
            source(), sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, sampleRate) // ~500ms buffer
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw IllegalStateException("no-device")
        }
        // Counters are cleared before recording starts, so latest never returns samples from an
        // earlier session.
        synchronized(ring) { written = 0; lastAt = 0 }
        rec.startRecording()
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            rec.release()
            throw IllegalStateException("failed")
        }
        record = rec
        running = true
        thread = Thread({
            val buf = ShortArray(sampleRate / 10) // ~100ms per read
            while (running) {
                val n = rec.read(buf, 0, buf.size)
                // Zero means no data yet, so the loop retries; a negative value is an error code
                // and ends the loop, leaving the recorder stopped and the microphone released.
                if (n <= 0) { if (n < 0) { running = false; rec.release(); break }; continue }
                synchronized(ring) {
                    // With capacity 10, written 8 and n 4, samples land at indices 8, 9, 0 and 1,
                    // overwriting the oldest.
                    for (i in 0 until n) ring[((written + i) % capacity).toInt()] = buf[i]
                    written += n
                    lastAt = System.currentTimeMillis()
                }
            }
        }, "9xLyrics-identify").apply { start() }
    }

    /** Snapshot of the most recent window, oldest->newest. */
    fun latest(): Pair<ShortArray, Long>? {
        // Returns null once stopped, even if samples remain in the ring.
        if (!running) return null
        synchronized(ring) {
            // With capacity 10 and written 13, len is 10 and start is 3, so indices 3 through 9
            // and then 0 through 2 are copied, oldest first.
            val len = minOf(written, capacity.toLong()).toInt()
            if (len == 0) return null
            val out = ShortArray(len)
            val start = written - len
            for (i in 0 until len) out[i] = ring[((start + i) % capacity).toInt()]
            return out to lastAt
        }
    }

    fun stop() {
        running = false
        // Waits at most 500 ms for the loop to see running as false before the device is released.
        thread?.join(500)
        thread = null
        record?.run {
            /**
             * stop can throw IllegalStateException; it is swallowed so release still runs.
             */
            try { stop() } catch (_: IllegalStateException) {}
            release()
        }
        record = null
        synchronized(ring) { written = 0; lastAt = 0 }
    }

    companion object { const val MAX_SECONDS = 12 }
}
