/*
 * Turns 16 kHz mono PCM into spectral peaks and serializes them. fromSamples advances in
 * 128-sample hops. On each hop, doFft stores a windowed power spectrum in a 256-slot ring, and
 * doPeakSpreading copies it into a second ring, widened across frequency and into earlier frames.
 * From the 46th hop on, doPeakRecognition files the local maxima of the frame 46 hops back into
 * four frequency bands. encodeToBinary writes a header, the band peak lists, size words and a
 * CRC32.
 */
package expo.modules.ninexidentify

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import kotlin.math.ln
import kotlin.math.max

// Builds a Shazam audio signature from 16-bit signed PCM at 16 kHz mono.
class ShazamSignature private constructor(private val numberSamples: Int) {
    /**
     * Holds the most recent 2048 samples and starts as zeros; after each write, the index points
     * at the oldest sample.
     */
    private val ringBufferOfSamples = ShortArray(2048)
    private var ringBufferOfSamplesIndex = 0

    private val reordered = FloatArray(2048)
    private val fft = RealFft2048()
    /**
     * Ring of power spectra; the newest frame sits at index - 1.
     */
    private val fftOutputs = Array(256) { FloatArray(1025) }
    private var fftOutputsIndex = 0
    private val spreadFftOutputs = Array(256) { FloatArray(1025) }
    private var spreadFftOutputsIndex = 0
    private var numSpreadFftsDone = 0

    /**
     * Peaks arrive in frame order, and the ordering check in encodeToBinary relies on this.
     */
    val bands = Array(4) { mutableListOf<Peak>() }

    class Peak(
        val fftPassNumber: Int,
        val peakMagnitude: Int,
        val correctedPeakFrequencyBin: Int
    )

    /**
     * Needs offset + 128 <= chunk.size; the index is always a multiple of 128, so the copy never
     * wraps.
     */
    private fun doFft(chunk: ShortArray, offset: Int) {
        System.arraycopy(
            chunk,
            offset,
            ringBufferOfSamples,
            ringBufferOfSamplesIndex,
            128
        )
        ringBufferOfSamplesIndex = (ringBufferOfSamplesIndex + 128) and 2047

        val w = Hanning.WINDOW
        for (i in 0 until 2048) {
            // Reading from the oldest sample puts the 2048 values in time order, each scaled by
            // the matching Hanning.WINDOW entry.
            reordered[i] = ringBufferOfSamples[(ringBufferOfSamplesIndex + i) and 2047] * w[i]
        }

        val target = fftOutputs[fftOutputsIndex]
        fft.forward(reordered)
        for (i in 0 until 1025) {
            val r = fft.re[i]
            val ii = fft.im[i]
            // Power is divided by 131072 and floored at 1e-10 so that ln stays finite; r = 512 and
            // i = 0 give 2.
            target[i] = max((r * r + ii * ii) / (1 shl 17).toFloat(), 1e-10f)
        }
        fftOutputsIndex = (fftOutputsIndex + 1) and 255
    }

    private fun doPeakSpreading() {
        // Must run right after doFft, which has already advanced to the next slot.
        val source = fftOutputs[(fftOutputsIndex - 1) and 255]
        val window = spreadFftOutputs[spreadFftOutputsIndex]
        System.arraycopy(source, 0, window, 0, 1025)

        // Each bin up to 1022 takes the max of itself and the next two bins, read before they
        // change; bins 1023 and 1024 stay as they are.
        for (i in 0 until 1023) {
            window[i] = max(window[i], max(window[i + 1], window[i + 2]))
        }

        val spread = window.copyOf()
        // Pushes this frame's spread values into the frames 1, 3 and 6 hops earlier, so older
        // frames carry the maxima of later ones.
        for (i in 0 until 1025) {
            for (back in FORMER_FFTS) {
                val formerFft = spreadFftOutputs[(spreadFftOutputsIndex - back) and 255]
                formerFft[i] = max(formerFft[i], spread[i])
            }
        }

        spreadFftOutputsIndex = (spreadFftOutputsIndex + 1) and 255
    }

    /**
     * Log scale with ln floored at 1/64, so the result is at least about 6167; a value of e gives
     * 7621.3.
     */
    private fun magnitude(value: Float): Float =
        6144f + 1477.3f * max(ln(value), 0.015625f)

    private fun doPeakRecognition() {
        // Both rings advance together, so these are the candidate frame, number numSpreadFftsDone
        // - 46, and the spread frame three hops before it.
        val fftMinus46 = fftOutputs[(fftOutputsIndex - 46) and 255]
        val fftMinus49 = spreadFftOutputs[(spreadFftOutputsIndex - 49) and 255]

        for (binPosition in 10 until 1015) {
            if (fftMinus46[binPosition] < (1f / 64f)) continue
            // The spread value at binPosition - 1 already covers bins binPosition - 1 through
            // binPosition + 1.
            if (fftMinus46[binPosition] < fftMinus49[binPosition - 1]) continue

            var maxNeighbor = 0f
            for (otherOffset in NEIGHBOR_OFFSETS) {
                maxNeighbor = max(maxNeighbor, fftMinus49[binPosition + otherOffset])
            }

            if (fftMinus46[binPosition] <= maxNeighbor) continue

            var maxTimeNeighbor = maxNeighbor
            // Offsets wrap modulo 256, so 165 to 249 reach from 91 down to 7 slots before the next
            // slot to fill.
            for (otherOffset in OTHER_OFFSETS) {
                maxTimeNeighbor = max(
                    maxTimeNeighbor,
                    spreadFftOutputs[(spreadFftOutputsIndex + otherOffset) and 255][binPosition - 1]
                )
            }

            if (fftMinus46[binPosition] <= maxTimeNeighbor) continue

            val fftNumber = numSpreadFftsDone - 46
            val peakMagnitude = magnitude(fftMinus46[binPosition])
            val peakMagnitudeBefore = magnitude(fftMinus46[binPosition - 1])
            val peakMagnitudeAfter = magnitude(fftMinus46[binPosition + 1])
            // Parabolic interpolation gives a sub-bin shift in 1/64-bin units; before 7000, peak
            // 7200 and after 7100 give 3200 / 300, which truncates to 10.
            val freqBinOffset =
                ((peakMagnitudeAfter - peakMagnitudeBefore) * 32f /
                    (2f * peakMagnitude - peakMagnitudeBefore - peakMagnitudeAfter)).toInt()
            val peakBinHighRes = 64 * binPosition + freqBinOffset
            val correctedPeakFrequencyBin = peakBinHighRes and 65535
            // Each 1/64-bin unit is 16000 / 2 / 1024 / 64, about 0.122 Hz; bin 100 with a shift of
            // 10 gives 6410 units, or 782 Hz, which falls in band 1.
            val correctedPeakFrequency =
                (correctedPeakFrequencyBin * (SAMPLE_RATE_HZ / 2f / 1024f / 64f)).toInt()

            val mappedBand = when (correctedPeakFrequency) {
                in 250 until 520 -> 0
                in 520 until 1450 -> 1
                in 1450 until 3500 -> 2
                in 3500 until 5501 -> 3
                else -> 4
            }
            if (mappedBand == 4) continue

            bands[mappedBand].add(
                Peak(
                    fftNumber,
                    peakMagnitude.toInt().coerceIn(0, 65535),
                    correctedPeakFrequencyBin
                )
            )
        }
    }

    /**
     * Writes fourteen little-endian header words, then, for each non-empty band, a tag word, a
     * byte length and 5-byte peak records padded to a multiple of four.
     */
    fun encodeToBinary(): ByteArray {
        val stream = ByteArrayOutputStream()
        stream.writeU32(0xCAFE2580L)
        stream.writeU32(0)
        stream.writeU32(0)
        stream.writeU32(0x94119C00L)
        stream.writeU32(0)
        stream.writeU32(0)
        stream.writeU32(0)
        stream.writeU32(0x18000000L)
        stream.writeU32(0)
        stream.writeU32(0)
        stream.writeU32((numberSamples + 3840).toLong())
        stream.writeU32((31 shl 18).toLong())
        stream.writeU32((1 shl 30).toLong())
        stream.writeU32(0)

        for (bandIndex in bands.indices) {
            val peaks = bands[bandIndex]
            if (peaks.isEmpty()) continue

            val peakStream = ByteArrayOutputStream()

            var lastFftNumber = 0
            for (peak in peaks) {
                check(peak.fftPassNumber >= lastFftNumber)

                // Large gaps are written as an escape byte followed by the absolute pass number.
                if (peak.fftPassNumber - lastFftNumber >= 255) {
                    // Plain deltas stay below 255, so a delta byte never equals 0xFF; going from
                    // 10 to 300 writes FF 2C 01 00 00 followed by a delta of 0.
                    peakStream.write(0xFF)
                    peakStream.write(peak.fftPassNumber and 0xFF)
                    peakStream.write((peak.fftPassNumber shr 8) and 0xFF)
                    peakStream.write((peak.fftPassNumber shr 16) and 0xFF)
                    peakStream.write((peak.fftPassNumber shr 24) and 0xFF)
                    lastFftNumber = peak.fftPassNumber
                }

                peakStream.write(peak.fftPassNumber - lastFftNumber)
                peakStream.write(peak.peakMagnitude and 0xFF)
                peakStream.write((peak.peakMagnitude shr 8) and 0xFF)
                peakStream.write(peak.correctedPeakFrequencyBin and 0xFF)
                peakStream.write((peak.correctedPeakFrequencyBin shr 8) and 0xFF)

                lastFftNumber = peak.fftPassNumber
            }

            val peakBytes = peakStream.toByteArray()
            stream.writeU32((0x60030040 + bandIndex).toLong())
            stream.writeU32(peakBytes.size.toLong())

            stream.write(peakBytes)
            repeat((4 - peakBytes.size % 4) % 4) { stream.write(0) }
        }

        val contents = stream.toByteArray()
        val buffer = ByteBuffer.wrap(contents).order(ByteOrder.LITTLE_ENDIAN)
        // Fills the two size words that were written as 0 with the total length minus 48; a result
        // with only the header gives 8.
        buffer.putInt(8, contents.size - 48)
        buffer.putInt(52, contents.size - 48)

        val crc = CRC32()
        // Covers everything from byte 8 onward, so it must follow the size patches; the result
        // goes into the second word.
        crc.update(contents, 8, contents.size - 8)
        buffer.putInt(4, crc.value.toInt())

        return contents
    }

    private fun ByteArrayOutputStream.writeU32(value: Long) {
        write((value and 0xFF).toInt())
        write(((value shr 8) and 0xFF).toInt())
        write(((value shr 16) and 0xFF).toInt())
        write(((value shr 24) and 0xFF).toInt())
    }

    val sampleMs: Int get() = (numberSamples.toLong() * 1000 / SAMPLE_RATE_HZ).toInt()

    companion object {
        const val DATA_URI_PREFIX = "data:audio/vnd.shazam.sig;base64,"
        const val SAMPLE_RATE_HZ = 16000

        @JvmStatic
        fun fromSamples(samples: ShortArray, length: Int = samples.size): ShazamSignature {
            val signature = ShazamSignature(length)
            var chunk = 0
            // Samples past the last full hop are skipped but still counted in numberSamples.
            while (chunk + 128 <= length) {
                signature.doFft(samples, chunk)
                signature.doPeakSpreading()
                signature.numSpreadFftsDone++

                if (signature.numSpreadFftsDone >= 46) {
                    signature.doPeakRecognition()
                }
                chunk += 128
            }
            return signature
        }

        private val FORMER_FFTS = intArrayOf(1, 3, 6)
        private val NEIGHBOR_OFFSETS = intArrayOf(-10, -7, -4, -3, 1, 2, 5, 8)
        private val OTHER_OFFSETS = intArrayOf(
            -53, -45,
            165, 172, 179, 186, 193, 200, 214,
            221, 228, 235, 242, 249
        )
    }
}
