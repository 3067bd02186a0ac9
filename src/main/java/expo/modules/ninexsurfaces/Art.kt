package expo.modules.ninexsurfaces

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.util.Log
import androidx.core.graphics.ColorUtils
import java.io.InputStream
import java.net.URL

/** The artwork images: the decoded cover, its tint, the widget's ground, and the vinyl record. */
object Art {
    private const val MAX_SIZE = 512
    private const val GROUND_WIDTH = 600
    private const val GROUND_HEIGHT = 300

    /** Decodes the artwork at [url] (file://, content:// or http(s)), scaled down; null on failure. */
    fun load(context: Context?, url: String): Bitmap? = try {
        val open: () -> InputStream? =
            if (url.startsWith("http://") || url.startsWith("https://")) { { URL(url).openStream() } }
            else { { context?.contentResolver?.openInputStream(Uri.parse(url)) } }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIZE) sample *= 2
        open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (e: Exception) {
        Log.w("NinexSurfaces", "Artwork not loaded", e)
        null
    }

    /** The art's average colour, darkened until white text on it stays readable. */
    fun tint(bitmap: Bitmap): Int {
        val small = Bitmap.createScaledBitmap(bitmap, 8, 8, true)
        val pixels = IntArray(64)
        small.getPixels(pixels, 0, 8, 0, 0, 8, 8)
        var colour = Color.rgb(
            pixels.sumOf { Color.red(it) } / 64, pixels.sumOf { Color.green(it) } / 64,
            pixels.sumOf { Color.blue(it) } / 64,
        )
        while (ColorUtils.calculateContrast(Color.WHITE, colour) < 4.5) {
            colour = ColorUtils.blendARGB(colour, Color.BLACK, 0.1f)
        }
        return colour
    }

    /**
     * The widget's background: "colour" is [base]; "art" is the cover darkened by [dim] %; anything
     * else, and "art" without a cover, is the gradient of [stops].
     */
    fun ground(kind: String, art: Bitmap?, stops: IntArray, base: Int, dim: Int): Bitmap {
        val out = Bitmap.createBitmap(GROUND_WIDTH, GROUND_HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        when {
            kind == "colour" -> canvas.drawColor(base)
            kind == "art" && art != null -> {
                val side = minOf(art.width, art.height * GROUND_WIDTH / GROUND_HEIGHT)
                val height = side * GROUND_HEIGHT / GROUND_WIDTH
                val left = (art.width - side) / 2
                val top = (art.height - height) / 2
                canvas.drawBitmap(art, Rect(left, top, left + side, top + height),
                    Rect(0, 0, GROUND_WIDTH, GROUND_HEIGHT), Paint(Paint.FILTER_BITMAP_FLAG))
                canvas.drawColor(Color.argb(255 * dim.coerceIn(0, 100) / 100, 0, 0, 0))
            }
            stops.size >= 2 -> canvas.drawRect(0f, 0f, GROUND_WIDTH.toFloat(), GROUND_HEIGHT.toFloat(),
                Paint().apply {
                    shader = LinearGradient(0f, 0f, GROUND_WIDTH.toFloat(), GROUND_HEIGHT.toFloat(),
                        stops, null, Shader.TileMode.CLAMP)
                })
            else -> canvas.drawColor(stops.firstOrNull() ?: base)
        }
        return out
    }

    /** The centre square of [bitmap], scaled to [size], with corners of [radius]. */
    fun rounded(bitmap: Bitmap, size: Int, radius: Float): Bitmap {
        val side = minOf(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        val scaled = Bitmap.createScaledBitmap(square, size, size, true)
        if (radius <= 0f) return scaled
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(out).drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), radius, radius, paint)
        return out
    }

    /** A record of [size] px with the cover as its centre label, or a plain label without one. */
    fun vinyl(art: Bitmap?, size: Int): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val r = size / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF141414.toInt() }
        canvas.drawCircle(r, r, r, paint)
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF2B2B2B.toInt()
        for (groove in 1..4) canvas.drawCircle(r, r, r * (0.5f + groove * 0.1f), paint)
        paint.style = Paint.Style.FILL
        val label = (size * 0.38f).toInt()
        if (art != null) {
            canvas.drawBitmap(rounded(art, label, label / 2f), r - label / 2f, r - label / 2f, null)
        } else {
            paint.color = 0xFFB7B0FF.toInt()
            canvas.drawCircle(r, r, label / 2f, paint)
        }
        paint.color = 0xFF141414.toInt()
        canvas.drawCircle(r, r, size * 0.03f, paint)
        return out
    }
}
