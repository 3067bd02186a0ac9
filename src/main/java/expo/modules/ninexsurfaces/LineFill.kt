package expo.modules.ninexsurfaces

import android.icu.text.BreakIterator
import kotlin.math.floor

/** How much of a line is sung, counted in units (glyphs, i.e. grapheme clusters). */
object LineFill {
    /** The unit boundaries of [text]: 0, each grapheme boundary, then text.length. */
    fun units(text: String): IntArray {
        val out = mutableListOf(0)
        val it = BreakIterator.getCharacterInstance().apply { setText(text) }
        var at = it.next()
        while (at != BreakIterator.DONE) {
            if (at > out.last()) out.add(at)
            at = it.next()
        }
        if (out.last() != text.length) out.add(text.length)
        return out.toIntArray()
    }

    /**
     * How many of [units] are sung at [positionMs], from 0 to units.size - 1: the whole line without
     * [wordByWord]; otherwise each word lights its units across its span, or, without word timings,
     * the line across its own. [partial] keeps the fraction of the unit being sung.
     */
    fun lit(
        line: SurfaceState.Line,
        endMs: Long?,
        positionMs: Long,
        wordByWord: Boolean,
        partial: Boolean,
        units: IntArray,
    ): Double {
        val last = units.size - 1
        if (!wordByWord) return last.toDouble()
        var count = 0.0
        if (line.words.isEmpty()) {
            count = if (endMs == null) last.toDouble() else last * progress(line.timeMs, endMs, positionMs)
        } else {
            var from = 0
            line.words.forEachIndexed { i, word ->
                val at = if (word.text.isEmpty()) -1 else line.text.indexOf(word.text, from)
                if (at < 0) return@forEachIndexed
                from = at + word.text.length
                val start = units.indexOfLast { it <= at }
                // The last word also lights what follows it, such as closing punctuation.
                val stop = if (i == line.words.lastIndex) last else units.indexOfFirst { it >= from }
                val end = word.endMs ?: line.words.getOrNull(i + 1)?.timeMs ?: endMs
                val done = if (end == null) (if (positionMs >= word.timeMs) 1.0 else 0.0)
                    else progress(word.timeMs, end, positionMs)
                if (done > 0.0) count = start + done * (stop - start)
            }
        }
        count = count.coerceIn(0.0, last.toDouble())
        return if (partial) count else floor(count)
    }

    /** How far [position] is through start..end, from 0 to 1. */
    private fun progress(start: Long, end: Long, position: Long): Double =
        if (end <= start) (if (position >= start) 1.0 else 0.0)
        else ((position - start).toDouble() / (end - start)).coerceIn(0.0, 1.0)
}
