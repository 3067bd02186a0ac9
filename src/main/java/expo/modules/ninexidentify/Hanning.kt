package expo.modules.ninexidentify

import kotlin.math.PI
import kotlin.math.cos

/** The 2048-point Hann window of the signature format: hanning(2050) without its two zero ends. */
object Hanning {
    val WINDOW = FloatArray(2048) { i -> (0.5 - 0.5 * cos(2.0 * PI * (i + 1) / 2049)).toFloat() }
}
