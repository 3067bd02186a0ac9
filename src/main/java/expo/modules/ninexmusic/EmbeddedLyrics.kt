/*
 * Extracts lyric text from audio tags by sniffing the first ten bytes and handing a second stream
 * to an ID3v2, FLAC or MP4 parser. Each parser reads one bounded region into memory, capped by
 * MAX_TAG, and walks it with the byte helpers at the bottom. The factory must give a fresh stream
 * positioned at byte zero on every call, because the sniffing stream is closed before parsing
 * begins. ID3 prefers SYLT, converted to LRC lines, then USLT, then TXXX. FLAC prefers
 * SYNCEDLYRICS, then LYRICS, then UNSYNCEDLYRICS. MP4 returns the text of a data atom reached
 * through the container path under moov.
 */
package expo.modules.ninexmusic

/**
 * Reads lyrics embedded in the audio file's own tags:
 *   - MP3/AAC-in-ID3v2.3/2.4: USLT (unsynced text frame) and SYLT (synced
 *     lyrics frame), with a TXXX "lyrics" frame as the ID3 fallback.
 *   - FLAC: Vorbis comments block, LYRICS / UNSYNCEDLYRICS / SYNCEDLYRICS.
 *   - M4A/MP4: moov > udta > meta > ilst > ©lyr
 *
 * [read] takes a stream factory: one stream sniffs the format, a fresh one
 * is parsed.
 */
internal object EmbeddedLyrics {

    // Upper bound on any tag, metadata scan or box read into memory.
    private const val MAX_TAG = 4 * 1024 * 1024

    /**
     * These are compared against a TXXX description after trimming and upper-casing. Only
     * txxxLyrics uses them, since the Vorbis parser matches its own keys.
     */
    private val LYRIC_KEYS = setOf(
        "LYRICS", "UNSYNCEDLYRICS", "UNSYNCED LYRICS", "USLT", "SYNCEDLYRICS")
    /**
     * These are the only box types atoms descends into; any other box, such as ©nam inside ilst,
     * is skipped whole.
     */
    private val CONTAINERS = setOf("moov", "udta", "meta", "ilst", "©lyr")

    /** Returns raw lyric text in its embedded form (plain text or LRC
     *  times), or null if the file doesn't carry any. */
    fun read(open: () -> java.io.InputStream?): String? {
        // A null stream or an empty file gives null; use closes this stream before the next open.
        val head = open()?.use { it.readUpTo(10) } ?: return null
        return when {
            head.size >= 3 &&
                head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() &&
                head[2] == '3'.code.toByte() -> open()?.use { id3(it) }
            // ISO_8859_1 maps each byte to one char, so this comparison is byte-exact.
            head.size >= 4 && String(head, 0, 4, Charsets.ISO_8859_1) == "fLaC" ->
                open()?.use { flac(it) }
            // An MP4 file starts with a box whose type field at offset 4 reads ftyp.
            head.size >= 8 &&
                String(head, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> open()?.use { mp4(it) }
            else -> null
        }
    }

    // ----- ID3v2 --------------------------------------------------------

    private fun id3(input: java.io.InputStream): String? {
        val head = input.readUpTo(10)
        if (head.size < 10) return null
        // Only majors 3 and 4 pass, so an ID3v2.2 tag returns null.
        val major = head[3].toInt()
        if (major != 3 && major != 4) return null
        // Bit 0x40 of the flags byte marks an extended header.
        val ext = (head[5].toInt() and 0x40) != 0
        // A synchsafe int uses 7 bits per byte, so bytes 00 00 02 01 give 2*128+1 = 257.
        val tagSize = synchsafe(head, 6)
        if (tagSize <= 0 || tagSize > MAX_TAG) return null

        // A truncated file yields fewer bytes; the frame loop bounds itself by data.size, not
        // tagSize.
        val data = input.readUpTo(tagSize)
        var uslt: String? = null
        var sylt: String? = null
        var txxx: String? = null

        var i = 0
        if (ext && data.size >= 4) {
            // v2.4's extended header size is synchsafe and includes its own
            // 4-byte length field. v2.3's is a plain int that excludes it,
            // so add those 4 bytes there to skip the whole header.
            val extSize = if (major == 4) synchsafe(data, 0) else readBe32(data, 0) + 4
            // A high-bit v2.3 size reads as negative here; one past the data simply ends the loop
            // below.
            if (extSize < 0) return null
            i += extSize
        }

        // Each frame header is 10 bytes: a 4-byte ID, a 4-byte size and 2 flag bytes.
        while (i + 10 <= data.size) {
            val id = String(data, i, 4, Charsets.ISO_8859_1)
            if (id[0] == '\u0000') break  // padding — no more frames
            i += 4
            val size = if (major == 4) synchsafe(data, i) else readBe32(data, i)
            i += 4
            i += 2  // flags
            // A zero or overlong size ends the scan, so frames after it are never reached.
            if (size <= 0 || size > data.size - i) break
            when (id) {
                "USLT" -> if (uslt == null) uslt = uslt(data, i, i + size)
                "SYLT" -> if (sylt == null) sylt = sylt(data, i, i + size)
                "TXXX" -> if (txxx == null) txxx = txxxLyrics(data, i, i + size)
            }
            i += size
        }
        // Only the first frame of each kind is kept, and synced text wins.
        return sylt ?: uslt ?: txxx
    }

    /** A TXXX frame is a user-defined text tag: [encoding][desc][text].
     *  Its text counts as lyrics when the description is one of LYRIC_KEYS. */
    private fun txxxLyrics(d: ByteArray, start: Int, end: Int): String? {
        if (end - start < 2) return null
        val enc = d[start].toInt()
        // An unterminated description gives textStart == end, so the text is empty and the result
        // is null.
        val (descEnd, textStart) = terminated(d, start + 1, end, enc)
        val desc = String(d, start + 1, descEnd - (start + 1), charset(enc))
            .trim().uppercase()
        if (desc !in LYRIC_KEYS) return null
        val text = String(d, textStart, end - textStart, charset(enc))
            .trim('\u0000').trim()
        return text.ifEmpty { null }
    }

    /**
     * The ID3 encoding byte: 1 is UTF-16 with a BOM, 2 is UTF-16BE, 3 is UTF-8, and 0 or anything
     * else is read as Latin-1.
     */
    private fun charset(encoding: Int): java.nio.charset.Charset = when (encoding) {
        1 -> Charsets.UTF_16
        2 -> Charsets.UTF_16BE
        3 -> Charsets.UTF_8
        else -> Charsets.ISO_8859_1
    }

    /** Returns (index of the string's terminator, index just after it). */
    private fun terminated(d: ByteArray, start: Int, end: Int, encoding: Int): Pair<Int, Int> {
        var i = start
        // A UTF-16 terminator is two zero bytes at an even offset from start, so a zero high byte
        // inside a character is not mistaken for it.
        if (encoding == 1 || encoding == 2) {
            while (i + 1 < end) {
                if (d[i] == 0.toByte() && d[i + 1] == 0.toByte()) return Pair(i, i + 2)
                i += 2
            }
        } else {
            while (i < end) {
                if (d[i] == 0.toByte()) return Pair(i, i + 1)
                i++
            }
        }
        // No terminator: both indices sit at end, leaving an empty remainder.
        return Pair(end, end)
    }

    /** USLT: [encoding][lang 3][descriptor]\0[lyrics] */
    private fun uslt(d: ByteArray, start: Int, end: Int): String? {
        if (end - start < 5) return null
        val enc = d[start].toInt()
        // start + 4 skips the encoding byte and the 3-byte language.
        val (_, textStart) = terminated(d, start + 4, end, enc)
        val text = String(d, textStart, end - textStart, charset(enc)).trim('\u0000').trim()
        return text.ifEmpty { null }
    }

    /** SYLT: [encoding][lang 3][timestamp fmt 1][type 1][descriptor]\0
     *  then [syllable]\0[timestamp(4)] pairs. Only time format 2
     *  (milliseconds) is accepted. */
    private fun sylt(d: ByteArray, start: Int, end: Int): String? {
        if (end - start < 7) return null
        val enc = d[start].toInt()
        // The byte at start + 4 is the timestamp format; start + 5, the content type, is skipped.
        if (d[start + 4].toInt() != 2) return null
        val (_, contentStart) = terminated(d, start + 6, end, enc)
        val sb = StringBuilder()
        var i = contentStart
        while (i < end) {
            val (syllEnd, timeStart) = terminated(d, i, end, enc)
            // At least 4 bytes must follow the syllable's terminator to hold its timestamp.
            if (timeStart + 4 > end) break
            val syllable = String(d, i, syllEnd - i, charset(enc)).trim()
            // A timestamp with its high bit set reads negative; lrcTime clamps it to zero.
            val ms = readBe32(d, timeStart).toLong()
            if (syllable.isNotEmpty()) {
                sb.append(lrcTime(ms)).append(syllable).append('\n')
            }
            i = timeStart + 4
        }
        // trim drops the trailing newline after the last line.
        val body = sb.toString().trim()
        return body.ifEmpty { null }
    }

    // ----- FLAC ----------------------------------------------------------

    private fun flac(input: java.io.InputStream): String? {
        // The fLaC marker was already checked in read; this only consumes it.
        val magic = input.readUpTo(4)
        if (magic.size < 4) return null
        var consumed = 0
        // consumed counts header and block bytes, so scanning stops after MAX_TAG bytes of
        // metadata.
        while (consumed < MAX_TAG) {
            val header = input.readUpTo(4)
            if (header.size < 4) return null
            consumed += 4

            // Block header: bit 7 is the last-block flag, the low 7 bits are the type, then a
            // 24-bit big-endian length.
            val isLast = (header[0].toInt() and 0x80) != 0
            val type = header[0].toInt() and 0x7F
            val length = ((header[1].toInt() and 0xFF) shl 16) or
                ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)

            // Type 4 is the Vorbis comment block; the first one found is returned, even when it
            // holds no lyrics.
            if (type == 4) return vorbisComments(input.readUpTo(length))

            skipFully(input, length.toLong())
            consumed += length
            if (isLast) break
        }
        return null
    }

    /**
     * Vorbis comment lengths are little-endian, so 05 00 00 00 reads as 5.
     */
    private fun readLe32(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or
            ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or
            ((b[i + 3].toInt() and 0xFF) shl 24)

    private fun vorbisComments(block: ByteArray): String? {
        // 8 bytes hold the vendor length and the comment count.
        if (block.size < 8) return null
        var p = 0
        val vendorLen = readLe32(block, p); p += 4
        // The bound leaves room for the 4-byte count that follows the vendor string.
        if (vendorLen < 0 || vendorLen > block.size - p - 4) return null
        p += vendorLen
        val count = readLe32(block, p); p += 4

        var synced: String? = null
        var unsynced: String? = null
        var lyrics: String? = null

        // count comes from the file; a negative value gives an empty range, and the loop also
        // stops when bytes run out.
        for (i in 0 until count) {
            if (p + 4 > block.size) break
            val len = readLe32(block, p); p += 4
            // A bad length skips only the length field itself.
            if (len < 0 || len > block.size - p) continue
            val comment = String(block, p, len, Charsets.UTF_8)
            p += len

            val eq = comment.indexOf('=')
            if (eq <= 0) continue
            // Upper-casing the key makes matching case-insensitive; the value is trimmed only at
            // the end.
            val key = comment.substring(0, eq).uppercase()
            val value = comment.substring(eq + 1)

            when (key) {
                "SYNCEDLYRICS" -> synced = synced ?: value
                "UNSYNCEDLYRICS" -> unsynced = unsynced ?: value
                "LYRICS" -> lyrics = lyrics ?: value
            }
        }
        // Blank values are skipped, so an empty SYNCEDLYRICS falls through to LYRICS.
        return listOf(synced, lyrics, unsynced)
            .map { it?.trim() }
            .firstOrNull { !it.isNullOrEmpty() }
    }

    // ----- MP4 ----------------------------------------------------------

    private fun mp4(input: java.io.InputStream): String? {
        while (true) {
            val box = input.readUpTo(8)
            if (box.size < 8) return null
            // The 32-bit box size is read as unsigned, so sizes up to 4 GiB stay positive.
            var size = readBe32(box, 0).toLong() and 0xFFFFFFFFL
            val type = String(box, 4, 4, Charsets.ISO_8859_1)
            var headerLen = 8
            // A size of 1 means a 64-bit size follows the type, making the header 16 bytes.
            if (size == 1L) {
                val ext = input.readUpTo(8)
                if (ext.size < 8) return null
                size = (readBe32(ext, 0).toLong() shl 32) or
                    (readBe32(ext, 4).toLong() and 0xFFFFFFFFL)
                headerLen = 16
            }
            // Size 0, meaning the box runs to end of file, and any size below the header end the
            // scan with null.
            if (size < headerLen.toLong()) return null

            if (type == "moov") {
                val payloadLength = size - headerLen
                // A moov payload above MAX_TAG gives null rather than being read.
                if (payloadLength > MAX_TAG) return null
                val body = input.readUpTo(payloadLength.toInt())
                return atoms(body, 0, body.size)
            }

            // Top-level boxes other than moov are skipped by their declared size.
            skipFully(input, size - headerLen)
        }
    }

    private fun atoms(d: ByteArray, start: Int, end: Int): String? {
        var i = start
        while (i + 8 <= end) {
            val size = readBe32(d, i)
            // A size below 8 or past the parent's end stops scanning at this level.
            if (size < 8 || size > end - i) break
            val type = String(d, i + 4, 4, Charsets.ISO_8859_1)

            // meta is a full box with 4 version and flag bytes before its children.
            val contentStart = if (type == "meta") i + 12 else i + 8
            val contentEnd = i + size

            // A data atom has an 8-byte header, then 4 type-indicator bytes and 4 locale bytes, so
            // text starts at i + 16; it is always decoded as UTF-8.
            if (type == "data" && size > 16) {
                val text = String(d, i + 16, size - 16, Charsets.UTF_8).trim()
                return text.ifEmpty { null }
            }
            if (type in CONTAINERS || type == "data") {
                // When a child yields nothing, scanning resumes at this box's siblings.
                return atoms(d, contentStart, contentEnd) ?: run {
                    i = contentEnd
                    continue
                }
            }
            i += size
        }
        return null
    }

    // ----- Small byte helpers ------------------------------------------

    private fun synchsafe(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0x7F) shl 21) or
        ((b[at + 1].toInt() and 0x7F) shl 14) or
        ((b[at + 2].toInt() and 0x7F) shl 7) or
        (b[at + 3].toInt() and 0x7F)

    private fun readBe32(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 24) or
        ((b[at + 1].toInt() and 0xFF) shl 16) or
        ((b[at + 2].toInt() and 0xFF) shl 8) or
        (b[at + 3].toInt() and 0xFF)

    private fun lrcTime(ms: Long): String {
        // Milliseconds are rounded to centiseconds: 83456 ms gives 8346 cs, so m=1, s=23, c=46,
        // printed as [01:23.46].
        val cs = Math.max(0L, Math.round(ms / 10.0))
        val m = cs / 6000
        val s = (cs / 100) % 60
        val c = cs % 100
        return "[%02d:%02d.%02d]".format(m, s, c)
    }

    /** Reads up to [n] bytes, looping over short reads. */
    private fun java.io.InputStream.readUpTo(n: Int): ByteArray {
        val buf = ByteArray(n)
        var read = 0
        while (read < n) {
            val r = read(buf, read, n - read)
            if (r < 0) break
            read += r
        }
        // A short read returns a trimmed copy, which callers detect by size.
        return if (read == n) buf else buf.copyOf(read)
    }

    /**
     * Reaching end of stream stops the skip quietly, leaving the caller's next read short.
     */
    private fun skipFully(input: java.io.InputStream, n: Long) {
        var remaining = n
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped <= 0) {
                // skip() can legitimately return 0 — fall back to reading.
                if (input.read() < 0) break
                remaining -= 1
            } else {
                remaining -= skipped
            }
        }
    }
}
