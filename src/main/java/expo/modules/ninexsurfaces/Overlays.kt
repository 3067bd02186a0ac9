package expo.modules.ninexsurfaces

private const val BIN_MARGIN = 56
private const val BIN_REACH = 72
private const val BIN_ROOM = 10
private const val BIN_SIZE = 64
/**
 * 5000 ms, i.e. five seconds, held as a Long for millisecond timing calls.
 */
private const val CONTROLS_MS = 5000L
private const val GRIP_HEIGHT = 52
private const val GRIP_WIDTH = 36
private const val KEYBOARD_GAP = 12

/** Highlight gradients by name, as colour stops. */
val GRADIENTS = mapOf(
  "sunset" to intArrayOf(0xFFFFD76A.toInt(), 0xFFFF9DC4.toInt()),
  "aurora" to intArrayOf(0xFF88EFC0.toInt(), 0xFF9AD7FF.toInt(), 0xFFD5B0FF.toInt()),
  "ocean" to intArrayOf(0xFF9AD7FF.toInt(), 0xFFB7B0FF.toInt()),
  "fire" to intArrayOf(0xFFFFE29A.toInt(), 0xFFFFA36C.toInt(), 0xFFFF7A8A.toInt()),
  "candy" to intArrayOf(0xFFFF9DE2.toInt(), 0xFFC7A6FF.toInt(), 0xFF8FD3FF.toInt()),
  "lime" to intArrayOf(0xFFE4FC79.toInt(), 0xFF96E6A1.toInt()),
  "rainbow" to intArrayOf(
    0xFFFF9AA2.toInt(), 0xFFFFD97A.toInt(), 0xFFA6F0A6.toInt(),
    0xFF8FD3FF.toInt(), 0xFFC9A6FF.toInt(),
  ),
)

/** Solid highlight colours by name. */
val COLOURS = mapOf(
  "white" to 0xFFFFFFFF.toInt(),
  "gold" to 0xFFFACC15.toInt(),
  "rose" to 0xFFF0679A.toInt(),
  "blue" to 0xFF60A5FA.toInt(),
  "mint" to 0xFF34D399.toInt(),
)
