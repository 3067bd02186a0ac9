/*
 * Checks how LineFill splits text into units and how many units of a line count as lit at a given
 * position, for lines with and without word timings.
 */
package expo.modules.ninexsurfaces

import expo.modules.ninexsurfaces.SurfaceState.Line
import expo.modules.ninexsurfaces.SurfaceState.Word
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LineFillTest {
  @Test
  fun unitsAreGlyphs() {
    // A surrogate pair is one unit, so "a", the note and "b" start at 0, 1 and 3, with the text
    // end 4 appended; empty text gives only the end.
    assertArrayEquals(intArrayOf(0, 1, 3, 4), LineFill.units("a\uD83C\uDFB5b"))
    assertArrayEquals(intArrayOf(0), LineFill.units(""))
  }

  @Test
  fun aLineWithoutWordsLightsAcrossItsSpan() {
    val line = Line(1000, "abcd", null)
    val units = LineFill.units(line.text)
    // The line runs from 1000 to 3000 ms over 4 units, so at 2000 ms half is lit, 2.0. At 1600 ms,
    // 0.3 × 4 = 1.2, which is kept only when the fifth argument is true and otherwise drops to
    // 1.0.
    assertEquals(2.0, LineFill.lit(line, 3000, 2000, true, false, units), 0.0)
    assertEquals(1.0, LineFill.lit(line, 3000, 1600, true, false, units), 0.0)
    assertEquals(1.2, LineFill.lit(line, 3000, 1600, true, true, units), 1e-9)
    // A null end, or false as the fourth argument, lights the whole line.
    assertEquals(4.0, LineFill.lit(line, null, 0, true, false, units), 0.0)
    assertEquals(4.0, LineFill.lit(line, 3000, 0, false, false, units), 0.0)
  }

  @Test
  fun eachWordEndsAtItsEndOrTheNextStartOrTheLineEnd() {
    val line = Line(0, "ab cd!", null, listOf(Word(0, "ab", null), Word(1000, "cd", null)))
    val units = LineFill.units(line.text)
    // "ab" runs until "cd" starts at 1000, and "cd" runs until the line end at 2000. At 1500 ms,
    // cd is half lit, 3 + 1 = 4, and at 2000 ms the trailing "!" is lit too.
    assertEquals(1.0, LineFill.lit(line, 2000, 500, true, false, units), 0.0)
    assertEquals(2.0, LineFill.lit(line, 2000, 1000, true, false, units), 0.0)
    assertEquals(4.0, LineFill.lit(line, 2000, 1500, true, false, units), 0.0)
    assertEquals(6.0, LineFill.lit(line, 2000, 2000, true, false, units), 0.0)
  }
}
