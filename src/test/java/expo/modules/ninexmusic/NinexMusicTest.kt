/*
 * Builds minimal audio files byte by byte and checks which embedded lyrics readEmbeddedLyrics
 * returns for each. The formats are ID3v2.3 and v2.4 tags, a FLAC stream with a Vorbis comment
 * block, and an MP4 box tree. Files are written to the activity's cache dir, or served from a
 * content URI, and the path or URI string is passed on. The helpers follow each container's
 * layout: synchsafe sizes for tag headers and v2.4 frames, plain big-endian sizes for v2.3 frames,
 * and little-endian lengths inside Vorbis comments.
 */
package expo.modules.ninexmusic

import android.net.Uri
import com.melvira.app.TestApp
import com.melvira.app.TestApp.js
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class NinexMusicTest {
  @Before fun start() { TestApp.start() }

  private fun bytes(text: String) = text.toByteArray(Charsets.ISO_8859_1)
  private fun be32(n: Int) = ByteBuffer.allocate(4).putInt(n).array()
  private fun le32(n: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()
  /**
   * Seven bits per byte with the top bit clear, as ID3 sizes require; for 200 the bytes are 0, 0,
   * 1, 72.
   */
  private fun synchsafe(n: Int) = byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte())

  /**
   * A ten-byte frame header: four-letter id, size, then two zero flag bytes.
   */
  private fun frame(major: Int, id: String, body: ByteArray) =
    bytes(id) + (if (major == 4) synchsafe(body.size) else be32(body.size)) + byteArrayOf(0, 0) + body

  private fun id3(major: Int, vararg frames: ByteArray, flags: Int = 0, ext: ByteArray = ByteArray(0)): ByteArray {
    val body = frames.fold(ext) { all, f -> all + f }
    // The third byte after "ID3" is the flags byte. The tag size counts only the extended header
    // and the frames, and the 64 trailing zero bytes follow the tag as padding.
    return bytes("ID3") + byteArrayOf(major.toByte(), 0, flags.toByte()) + synchsafe(body.size) + body + ByteArray(64)
  }

  /**
   * The body is text encoding 0, language "eng", an empty descriptor ended by a zero byte, then
   * the text.
   */
  private fun uslt(major: Int, text: String) = frame(major, "USLT", bytes("\u0000eng\u0000$text"))

  private fun read(data: ByteArray, name: String = "song.mp3"): Any? {
    val file = File(TestApp.activity.cacheDir, name).apply { writeBytes(data) }
    return js("NinexMusic", "readEmbeddedLyrics", file.absolutePath)
  }

  @Test
  fun id3v23Uslt() {
    val file = File(TestApp.activity.cacheDir, "a.mp3").apply { writeBytes(id3(3, uslt(3, "Hello\nWorld"))) }
    assertEquals("Hello\nWorld", js("NinexMusic", "readEmbeddedLyrics", "file://${file.absolutePath}"))
  }

  @Test
  fun id3v24SyltInMillisecondsWinsOverUslt() {
    // Encoding 0, language eng, timestamp format 2 (milliseconds), content type 1, and an empty
    // descriptor come first. Each entry is then zero-terminated text followed by a four-byte time.
    // 1500 ms becomes [00:01.50], and 83456 ms (83.456 s) rounds to [01:23.46].
    val sylt = bytes("\u0000eng\u0002\u0001\u0000") + bytes("Hello\u0000") + be32(1500) + bytes("World\u0000") + be32(83456)
    assertEquals("[00:01.50]Hello\n[01:23.46]World", read(id3(4, uslt(4, "plain"), frame(4, "SYLT", sylt))))
  }

  @Test
  fun txxxLyricsInAnyCase() {
    val other = frame(3, "TXXX", bytes("\u0000MOOD\u0000calm"))
    // The MOOD frame is passed over, and the LYRICS description matches whatever the letter case.
    assertEquals("Sung words", read(id3(3, other, frame(3, "TXXX", bytes("\u0000LyRiCs\u0000Sung words")))))
  }

  @Test
  fun id3v23ExtendedHeaderIsSkipped() {
    // Flag 0x40 marks an extended header; in v2.3 its size field (6) excludes itself, so 4 + 6
    // bytes must be skipped before the first frame.
    val ext = be32(6) + ByteArray(6)
    assertEquals("After the header", read(id3(3, uslt(3, "After the header"), flags = 0x40, ext = ext)))
  }

  private fun flac(vararg comments: String): ByteArray {
    val vendor = bytes("test")
    val block = comments.fold(le32(vendor.size) + vendor + le32(comments.size)) { all, c ->
      val b = c.toByteArray(); all + le32(b.size) + b
    }
    val streamInfo = byteArrayOf(0, 0, 0, 34) + ByteArray(34)
    // 0x84 sets the last-block bit and type 4, the Vorbis comment block; its 24-bit length is the
    // low three bytes of the big-endian int.
    return bytes("fLaC") + streamInfo + byteArrayOf(0x84.toByte()) + be32(block.size).copyOfRange(1, 4) + block
  }

  @Test
  fun flacPrefersSyncedThenLyricsThenUnsynced() {
    assertEquals("[00:01.00]synced", read(flac("UNSYNCEDLYRICS=u", "lyrics=plain", "SYNCEDLYRICS=[00:01.00]synced"), "a.flac"))
    // Blank values count as missing. A space-only synced value falls through to LYRICS, and in the
    // next case an empty synced value and a newline-only LYRICS fall through to UNSYNCEDLYRICS.
    assertEquals("plain", read(flac("UNSYNCEDLYRICS=u", "SYNCEDLYRICS= ", "LYRICS=plain"), "b.flac"))
    assertEquals("u", read(flac("SYNCEDLYRICS=", "LYRICS=\n", "UNSYNCEDLYRICS=u"), "c.flac"))
  }

  private fun box(type: String, vararg children: ByteArray): ByteArray {
    val body = children.fold(ByteArray(0)) { all, c -> all + c }
    return be32(8 + body.size) + bytes(type) + body
  }

  @Test
  fun m4aLyrAfterA64BitBox() {
    // The data atom's first word, 1, marks UTF-8 text, and the second is the locale, zero here.
    val data = box("data", be32(1), be32(0), "Line one\nLine two".toByteArray())
    val meta = box("meta", ByteArray(4), box("hdlr", ByteArray(20)), box("ilst", box("©nam", box("data", be32(1), be32(0), bytes("T"))), box("\u00A9lyr", data)))
    // Size 1 means a 64-bit size follows the type. Here that size is 24, covering the 16-byte
    // header and 8 payload bytes, so the reader has to use it to step over to moov.
    val large = be32(1) + bytes("mdat") + ByteArray(4) + be32(24) + ByteArray(8)
    val file = box("ftyp", bytes("M4A "), ByteArray(4)) + large + box("moov", box("mvhd", ByteArray(12)), box("udta", meta))
    val uri = Uri.parse("content://media/external/audio/1")
    shadowOf(TestApp.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(file) }
    assertEquals("Line one\nLine two", js("NinexMusic", "readEmbeddedLyrics", uri.toString()))
  }

  @Test
  fun noLyricsGivesNull() {
    // A WAV header, plain text and an ID3 tag holding only a title all give null.
    assertNull(read(bytes("RIFF") + le32(36) + bytes("WAVEfmt ") + ByteArray(40), "a.wav"))
    assertNull(read(bytes("Just some words in a text file"), "a.txt"))
    assertNull(read(id3(3, frame(3, "TIT2", bytes("\u0000Title")))))
  }

  @Test
  fun sizesThatRunPastTheDataDoNotCrash() {
    // The tag claims 5000 bytes, but the file ends two bytes into the USLT body; the result must
    // be null rather than an exception.
    val truncated = bytes("ID3") + byteArrayOf(3, 0, 0) + synchsafe(5000) + frame(3, "USLT", bytes("\u0000eng\u0000x")).copyOf(12)
    assertNull(read(truncated))
    val longFrame = bytes("USLT") + be32(100000) + byteArrayOf(0, 0) + bytes("\u0000eng\u0000text")
    // A frame claiming 100000 bytes inside a tag far smaller than that.
    assertNull(read(id3(3, longFrame)))
  }
}
