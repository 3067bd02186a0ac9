/*
 * Computes a 2048-point forward FFT of real samples using an in-place radix-2 decimation-in-time
 * pass. The tables are built once in init. forward puts the input into bit-reversed order with
 * zero imaginary parts, runs butterfly stages of doubling length, and then copies bins 0 to 1024
 * into re and im, which each call overwrites.
 */
package expo.modules.ninexidentify

import kotlin.math.cos
import kotlin.math.sin

class RealFft2048 {
    private val n = 2048
    private val bits = 11
    private val cosTable = DoubleArray(n / 2)
    private val sinTable = DoubleArray(n / 2)
    private val reverse = IntArray(n)
    private val workRe = DoubleArray(n)
    private val workIm = DoubleArray(n)

    val re = FloatArray(1025)
    val im = FloatArray(1025)

    init {
        // Twiddle factors for the forward FFT, e^{-2*pi*i*k/n}.
        for (i in 0 until n / 2) {
            cosTable[i] = cos(2.0 * Math.PI * i / n)
            sinTable[i] = -sin(2.0 * Math.PI * i / n)
        }

        // Bit reversal indices.
        for (i in 0 until n) {
            // Integer.reverse flips all 32 bits, so shifting right by 21 keeps an 11-bit reversal;
            // for example, 1 becomes 1024.
            reverse[i] = Integer.reverse(i) ushr (32 - bits)
        }
    }

    /**
     * Reads the first 2048 values of input.
     */
    fun forward(input: FloatArray) {
        for (i in 0 until n) {
            val rev = reverse[i]
            workRe[rev] = input[i].toDouble()
            workIm[rev] = 0.0
        }

        var length = 2
        while (length <= n) {
            val half = length / 2
            // This is the twiddle stride: tableIndex reaches at most (half - 1) * step, which
            // stays below 1024, and length 2048 uses every entry.
            val step = n / length
            for (start in 0 until n step length) {
                var tableIndex = 0
                for (offset in start until start + half) {
                    val wr = cosTable[tableIndex]
                    val wi = sinTable[tableIndex]
                    val cr = workRe[offset + half]
                    val ci = workIm[offset + half]

                    val tr = cr * wr - ci * wi
                    val ti = cr * wi + ci * wr

                    workRe[offset + half] = workRe[offset] - tr
                    workIm[offset + half] = workIm[offset] - ti
                    workRe[offset] += tr
                    workIm[offset] += ti

                    tableIndex += step
                }
            }
            length *= 2
        }

        for (i in 0 until 1025) {
            re[i] = workRe[i].toFloat()
            im[i] = workIm[i].toFloat()
        }
    }
}
