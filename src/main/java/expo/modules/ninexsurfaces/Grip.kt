package expo.modules.ninexsurfaces

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** The drag handle beside a click-through card: two columns of three dots of radius [dot] px. */
@SuppressLint("ViewConstructor")
class Grip(context: Context, private val dot: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB3FFFFFF.toInt() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = dot * 3f
        val cx = width / 2f
        val cy = height / 2f
        for (col in listOf(-0.5f, 0.5f)) for (row in -1..1) {
            canvas.drawCircle(cx + col * step, cy + row * step, dot.toFloat(), paint)
        }
    }
}
