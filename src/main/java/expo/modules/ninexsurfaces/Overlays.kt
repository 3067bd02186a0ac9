package expo.modules.ninexsurfaces

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils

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

// The floating overlay windows: card, handle, grip, bin and probe.

class Overlays(private val context: Context) {
  private val wm = context.getSystemService(WindowManager::class.java)!!
  private val density = context.resources.displayMetrics.density
  private val prefs = Config.prefs(context)
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private val main = Handler(Looper.getMainLooper())

  private class Win(val view: View, val params: WindowManager.LayoutParams) {
    var added = false
  }

  // A private span type lets the fill tell its own painting from any span the
  // page itself put on the text.
  private class FillSpan(colour: Int) : ForegroundColorSpan(colour)

  // Stops of the active gradient highlight, or null for a solid colour.
  private var highlightStops: IntArray? = null

  // Views are only touched on the main thread, so plain fields.
  private var cardWidth = 0
  private var dragging = false
  // Whether the grip sits left of the card for the current gesture; null otherwise.
  private var dragGripLeft: Boolean? = null
  private var controlsOpen = false
  private var fullScreen = false
  private var imeShown = false
  private var imeInset = 0
  // Whether the dragged card is over the bin.
  private var overBin = false
  // Top of the keyboard in probe coordinates while it's up, and the probe's
  // height and top on screen.
  private var keyboardTop: Int? = null
  private var areaHeight = 0
  private var areaTop = 0

  private val cardLine = text()
  // Second line of a bilingual card, muted and smaller.
  private val cardTranslation = text()
  private val cardBody = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    addView(cardLine)
    addView(cardTranslation)
  }
  private val card = Win(cardBody, params(touchable = true))

  private val handleBar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
  private val handle = Win(handleBar, params(touchable = true))

  private val gripView = Grip(context, dp(2.5f)).apply {
    background = InsetDrawable(
      GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(0x8C000000.toInt()); setStroke(dp(1), 0x1CFFFFFF) }, dp(4),
    )
  }
  private val grip = Win(gripView, params(touchable = true).apply { width = dp(GRIP_WIDTH); height = dp(GRIP_HEIGHT) })

  private val binCircle = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xB3000000.toInt()); setStroke(dp(1), 0x33FFFFFF) }
  private val binView = ImageView(context).apply {
    setImageResource(R.drawable.ninex_trash)
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    val pad = dp(BIN_ROOM) + dp(BIN_SIZE) * 3 / 10
    setPadding(pad, pad, pad, pad)
    background = InsetDrawable(binCircle, dp(BIN_ROOM))
  }
  /**
   * Not touchable, so it never takes the drag away from the card.
   */
  private val bin = Win(binView, params(touchable = false).apply { width = dp(84); height = dp(84) })

  // Invisible full-height strip that reports the usable area and the keyboard inset.
  private val probe = Win(
    View(context),
    params(touchable = false).apply {
      // FLAG_ALT_FOCUSABLE_IM inverts FLAG_NOT_FOCUSABLE's input-method behaviour, so the probe is
      // laid out against the keyboard and receives its insets. ADJUST_NOTHING keeps its height
      // full, so the keyboard top can be derived as height minus inset.
      flags = flags or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
      softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
      width = 1; height = WindowManager.LayoutParams.MATCH_PARENT; alpha = 0f
    },
  )

  init {
    buildHandle()
    attachGestures()
    probe.view.setOnApplyWindowInsetsListener { v, insets ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Hidden status bars are taken as full screen. Before API 30 this listener does nothing,
        // so fullScreen and imeShown stay false.
        val hidden = !insets.isVisible(WindowInsets.Type.statusBars())
        imeInset = if (insets.isVisible(WindowInsets.Type.ime()).also { imeShown = it }) {
          insets.getInsets(WindowInsets.Type.ime()).bottom
        } else 0
        if (hidden != fullScreen) { fullScreen = hidden; update() }
        probeChanged(v)
      }
      insets
    }
    probe.view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> probeChanged(v) }
    // Re-centre after the card sizes itself; the handle and grip follow it.
    cardBody.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> recentre(); placeHandle(); placeGrip() }
    // The gradient is sized to the line, which only exists once laid out.
    cardLine.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> (v as TextView).let { applyGradient(it); it.invalidate() } }
  }

  private fun dp(v: Int) = (v * density).toInt()
  private fun dp(v: Float) = (v * density).toInt()

  // Ignores passes before the probe has a height; the area height is only
  // taken while the keyboard is down.
  private fun probeChanged(v: View) {
    // Layout passes before the probe has a height carry nothing to measure.
    if (v.height <= 0) return
    val reported = areaHeight
    val top = areaTop
    // The area height is sampled only with the keyboard down, so anchoring and the bin use the
    // full usable height.
    if (!imeShown) areaHeight = v.height
    val l = IntArray(2)
    v.getLocationOnScreen(l)
    areaTop = l[1]
    // Keyboard top in probe coordinates, for example a height of 2200 with a keyboard inset of 900
    // gives 1300. It is null while the keyboard is down.
    val onTop = if (imeShown) v.height - imeInset else null
    // Only a real change triggers update(). update() shows the probe again, which re-lays it out
    // and calls back here, so an unconditional call would loop.
    if (onTop != keyboardTop || areaHeight != reported || areaTop != top) {
      keyboardTop = onTop
      update()
    }
  }

  /** Reconcile what's on screen with current state. Idempotent. */
  fun update() {
    val c = SurfaceState.config
    // Without the overlay permission nothing can be shown.
    val allowed = Settings.canDrawOverlays(context)
    val show = allowed && !SurfaceState.overlaysHidden && SurfaceState.track != null &&
      SurfaceState.status != "none" &&
      c.floating && (!c.bool("floating.hideWhenPaused", true) || SurfaceState.playing) &&
      (!c.bool("floating.hideFullScreen", true) || !fullScreen)
    val (line, translation) = SurfaceState.display()
    if (show) {
      styleCard(c, line, translation)
      show(card)
      // The grip is the only way to drag a click-through card, and a locked card needs none.
      if (clickThrough(c) && !c.bool("floating.lockPosition", false)) { show(grip); placeGrip() } else hide(grip)
      // A click-through card can't be tapped, so without the grip there is nothing left to close
      // the controls.
      if (clickThrough(c) && !grip.added) setControls(false)
      if (controlsOpen) { show(handle); placeHandle() } else hide(handle)
    } else {
      stopFill()
      hide(handle); hide(grip); hide(card)
      setControls(false)
    }
    // The probe keeps measuring while floating is on, even when the card is hidden.
    if (allowed && c.floating) show(probe) else hide(probe)
  }

  fun destroy() {
    main.removeCallbacks(closeControls)
    stopFill()
    for (w in listOf(handle, grip, bin, card, probe)) hide(w)
  }

  private fun show(w: Win) {
    try {
      // addView the first time, updateViewLayout after that. A failed add leaves added false, so
      // the next update() tries addView again.
      if (!w.added) { wm.addView(w.view, w.params); w.added = true }
      else wm.updateViewLayout(w.view, w.params)
    } catch (e: Exception) { Log.w("NinexSurfaces", "Overlay not shown", e); w.added = false }
  }

  private fun hide(w: Win) {
    if (!w.added) return
    // added is cleared even if removal throws, so a later show() re-adds the view.
    try { wm.removeView(w.view) } catch (_: Exception) {}
    w.added = false
  }

  /**
   * TOP|START gravity makes x and y plain offsets from the top-left. TYPE_PHONE is the pre-API-26
   * overlay type.
   */
  private fun params(touchable: Boolean) = WindowManager.LayoutParams(
    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
    (if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) or
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
    PixelFormat.TRANSLUCENT,
  ).also { it.gravity = Gravity.TOP or Gravity.START }

  private fun text() = HugText(context).apply {
    setTextColor(0xFFFFFFFF.toInt())
    includeFontPadding = false
    setShadowLayer(dp(3).toFloat(), 0f, dp(1).toFloat(), 0x73000000)
  }

  private fun glass(radius: Float, tint: Boolean, blur: Boolean, base: Int = 0xFF000000.toInt(), cover: Int? = null) =
    GradientDrawable().apply {
      cornerRadius = radius
      val tintColor = if (tint) SurfaceState.artTint else null
      // cover sets the alpha when given; otherwise blur picks it.
      setColor(ColorUtils.setAlphaComponent(tintColor ?: base, cover ?: if (blur) 160 else 117))
      setStroke(dp(1), 0x1CFFFFFF)
    }

  private fun typeface(weight: String): Typeface {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Weights 400, 500 and 700. Before API 28 only regular and bold exist, so medium renders
      // bold.
      return Typeface.create(Typeface.SANS_SERIF, when (weight) { "regular" -> 400; "medium" -> 500; else -> 700 }, false)
    }
    return if (weight == "regular") Typeface.SANS_SERIF else Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
  }

  private fun lineStyle(tv: TextView, single: Boolean, scroll: Boolean, maxLines: Int) {
    if (single) {
      tv.isSingleLine = true
      tv.ellipsize = if (scroll) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
      // -1 repeats the marquee forever. The view must be selected for the marquee to run.
      tv.marqueeRepeatLimit = -1
      tv.isSelected = scroll
    } else {
      tv.isSingleLine = false
      tv.maxLines = maxLines
      tv.ellipsize = TextUtils.TruncateAt.END
    }
  }

  // Skip redundant writes so the text only re-lays out when the line changes.
  private fun setText(tv: TextView, value: String?, spannable: Boolean = false) {
    // A null or blank value hides the view instead of showing an empty line.
    if (value.isNullOrBlank()) { tv.visibility = View.GONE; return }
    tv.visibility = View.VISIBLE
    // toString() drops spans, so a line already carrying fill spans compares equal and keeps them
    // instead of being reset.
    if (tv.text.toString() != value) {
      tv.setText(value, if (spannable) TextView.BufferType.SPANNABLE else TextView.BufferType.NORMAL)
    }
  }

  private fun screen() = context.resources.displayMetrics

  /** Width and height for anchoring. */
  private fun area() =
    screen().widthPixels to if (areaHeight > 0) areaHeight else screen().heightPixels

  /** Styles, sizes and places the card. */
  private fun styleCard(c: Config, line: String, translation: String?) {
    val size = c.int("floating.fontSize", 22).toFloat()
    val alignment = when (c.string("floating.alignment", "center")) {
      "left" -> Gravity.START
      "right" -> Gravity.END
      else -> Gravity.CENTER_HORIZONTAL
    }
    val single = c.bool("floating.singleLine", false)
    val scroll = c.bool("floating.scrollLongLines", true)

    cardLine.textSize = size
    cardLine.typeface = typeface(c.string("floating.fontWeight", "bold"))
    cardLine.gravity = alignment
    lineStyle(cardLine, single, scroll, maxLines = 3)
    setText(cardLine, line, spannable = true) // Spannable so the fill can repaint

    // The unlit part of a filled line shows at half the lyrics colour's alpha.
    val lyrics = colour(c.string("floating.color.lyrics", "#ffffff"), 0xFFFFFFFF.toInt())
    // A half-alpha unlit colour: opaque white becomes alpha 127. When no fill runs, the static
    // highlight applies instead.
    if (!startFill(c, line, ColorUtils.setAlphaComponent(lyrics, Color.alpha(lyrics) / 2))) {
      highlight(cardLine, c.string("highlight.style", "gradient:ocean"))
    }
    val shadow = colour(c.string("floating.color.shadow", "#3a3a3a"), 0xFF3A3A3A.toInt())
    // Three quarters of the shadow's alpha, for example 255 becomes 191.
    val shadowColour = ColorUtils.setAlphaComponent(shadow, Color.alpha(shadow) * 3 / 4)
    cardLine.setShadowLayer(dp(3).toFloat(), 0f, dp(1).toFloat(), shadowColour)
    cardTranslation.setShadowLayer(dp(3).toFloat(), 0f, dp(1).toFloat(), shadowColour)

    // For example, 22sp gives a translation line of about 13.6sp.
    cardTranslation.textSize = size * 0.62f
    cardTranslation.setTextColor(
      ColorUtils.setAlphaComponent(colour(c.string("floating.color.lyrics", "#ffffff"), 0xFFFFFFFF.toInt()), 208),
    )
    cardTranslation.gravity = alignment
    lineStyle(cardTranslation, single = true, scroll = false, maxLines = 1)
    setText(cardTranslation, if (c.bool("floating.translation", true)) translation else null)

    val opacity = c.int("floating.opacity", 70).coerceIn(30, 100)
    // Maps 30–100% onto alpha 96–255.
    cardBody.background = glass(
      dp(20).toFloat(), c.bool("floating.tint", false), c.bool("floating.blur", true),
      colour(c.string("floating.color.backdrop", "#000000"), 0xFF000000.toInt()),
      96 + (opacity - 30) * 159 / 70,
    )
    cardBody.setPadding(dp(18), dp(12), dp(18), dp(12))

    // For example, a 1080 px screen at 90% gives 972, unless 720dp is smaller.
    val maxWidth = minOf(screen().widthPixels * c.int("floating.maxWidth", 90) / 100, dp(720))
    val textWidth = maxWidth - cardBody.paddingLeft - cardBody.paddingRight
    cardLine.maxWidth = textWidth
    cardTranslation.maxWidth = textWidth

    // Measure shrink-wrapped, capped at maxWidth.
    cardBody.measure(
      View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    // Never narrower than 80dp.
    cardWidth = cardBody.measuredWidth.coerceIn(dp(80), maxWidth)
    card.params.width = cardWidth
    // Dimmed while the card is held over the bin.
    card.params.alpha = if (overBin) 0.4f else 0.8f

    card.params.flags = if (clickThrough(c))
      card.params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    else
      card.params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()

    if (!dragging) {
      card.params.x = leftFor(centreX(maxWidth), cardWidth)
      val (_, areaHeight) = area()
      // Defaults to 62% down the area, for example 1240 on a 2000 px area. The value is clamped to
      // keep the card inside the area, then lifted above the keyboard.
      val saved = prefs.getInt("floating.y", (areaHeight * 0.62f).toInt())
      card.params.y = aboveKeyboard(saved.coerceIn(0, (areaHeight - cardBody.measuredHeight).coerceAtLeast(0)), cardBody.measuredHeight)
    }
  }

  // Keeps the card above the keyboard while it's up.
  private fun aboveKeyboard(y: Int, height: Int): Int {
    val top = keyboardTop ?: return y
    // Keeps a 12dp gap above the keyboard. For example, a top of 1300 with a 200 px card and 33 px
    // gap allows y up to 1067, never below 0.
    return minOf(y, top - dp(KEYBOARD_GAP) - height).coerceAtLeast(0)
  }

  private fun clickThrough(c: Config) = c.bool("floating.clickThrough", true)

  /** Where the card sits, in horizontal centre — the half that survives width changes. */
  private fun centreX(maxWidth: Int): Int {
    val sw = screen().widthPixels
    // The centre position wins. The older left-edge value is converted with half of maxWidth,
    // since the card's real width isn't known here.
    if (prefs.contains("floating.cx")) return prefs.getInt("floating.cx", sw / 2)
    // Read the old left-edge position by keeping its centre.
    if (prefs.contains("floating.x")) return prefs.getInt("floating.x", 0) + maxWidth / 2
    return sw / 2
  }

  /**
   * For example, centre 540 and width 400 give a left of 340, clamped so the card stays within the
   * screen width.
   */
  private fun leftFor(centre: Int, width: Int): Int =
    (centre - width / 2).coerceIn(0, (screen().widthPixels - width).coerceAtLeast(0))

  /** Keep the card's centre fixed as its rendered width changes. No-op while dragging. */
  private fun recentre() {
    if (!card.added || dragging) return
    val w = cardBody.width
    if (w <= 0) return
    if (w == cardWidth) return
    // The centre is taken with the old width before cardWidth is replaced.
    val centre = card.params.x + cardWidth / 2
    cardWidth = w
    val x = leftFor(centre, w)
    // Skipping an unchanged position avoids an extra relayout from inside the layout listener.
    if (x == card.params.x) return
    card.params.x = x
    try { wm.updateViewLayout(cardBody, card.params) } catch (_: Exception) {}
  }

  /** Parses a colour string, or returns the fallback. */
  private fun colour(value: String, fallback: Int) =
    try { Color.parseColor(value) } catch (_: Exception) { fallback }

  /** Applies a `gradient:<name>` or solid colour style to the main line. */
  private fun highlight(tv: TextView, style: String) {
    // "gradient:ocean" splits into kind "gradient" and name "ocean". Without a colon the name is
    // empty.
    val (kind, name) = style.split(":").let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
    highlightStops = if (kind == "gradient") GRADIENTS[name] else null
    if (highlightStops == null) {
      tv.paint.shader = null
      // Any kind other than gradient looks up a solid colour by name. Unknown names fall back to
      // white.
      tv.setTextColor(COLOURS[name] ?: 0xFFFFFFFF.toInt())
    } else {
      // The shader supplies the colour; white keeps the text fully opaque.
      tv.setTextColor(0xFFFFFFFF.toInt())
      applyGradient(tv)
    }
    tv.invalidate()
  }

  /** Spans the gradient across the laid-out glyphs of every line. */
  private fun applyGradient(tv: TextView) {
    val stops = highlightStops ?: return
    val layout = tv.layout ?: return
    var first = Float.MAX_VALUE
    var last = 0f
    for (line in 0 until layout.lineCount) {
      first = minOf(first, layout.getLineLeft(line))
      last = maxOf(last, layout.getLineRight(line))
    }
    // No glyphs, nothing to paint.
    if (last <= first) return
    // Line bounds are relative to the text area, so the padding shifts them into view coordinates.
    val inset = tv.totalPaddingLeft.toFloat()
    tv.paint.shader = LinearGradient(first + inset, 0f, last + inset, 0f, stops, null, Shader.TileMode.CLAMP)
  }

  // Word-fill state. -1 forces the first paint.
  private var fillBounds = IntArray(1)
  private var fillLine: SurfaceState.Line? = null
  private var fillLit = -1.0
  private var fillStyle = ""
  private var fillRest = -1

  private fun startFill(c: Config, line: String, rest: Int): Boolean {
    main.removeCallbacks(fillTick)
    val current = SurfaceState.current()
      .takeIf { SurfaceState.synced && it?.text == line && c.bool("highlight.wordByWord", true) }
    if (current == null) { fillLine = null; clearFill(); return false }
    val style = c.string("highlight.style", "gradient:ocean")
    // State resets only when the line, style or unlit colour changes. Repeated update() calls
    // therefore keep progress instead of restarting the fill.
    if (current != fillLine || style != fillStyle || rest != fillRest) {
      fillLine = current
      fillBounds = LineFill.units(current.text)
      fillLit = -1.0
      fillStyle = style
      fillRest = rest
    }
    // The fill colours the text through spans, so the static gradient shader is dropped first.
    highlightStops = null; cardLine.paint.shader = null
    cardLine.setTextColor(rest) // unlit colour; fill() paints the lit part
    fill()
    return true
  }

  private fun stopFill() { main.removeCallbacks(fillTick); fillLine = null }

  // Removes only our own fill spans.
  private fun clearFill() {
    (cardLine.text as? Spannable)?.let { s ->
      for (span in s.getSpans(0, s.length, FillSpan::class.java)) s.removeSpan(span)
    }
  }

  private fun fill() {
    val current = fillLine ?: return
    val c = SurfaceState.config
    val animated = c.pro && c.bool("highlight.animation", true)
    val last = fillBounds.size - 1
    val next = LineFill.lit(current, SurfaceState.currentEndMs(), SurfaceState.lyricPosition(),
      true, animated, fillBounds)
    // Repaint on a change of a quarter unit or more, and once more when the
    // line becomes fully lit.
    if (fillLit < 0 || kotlin.math.abs(next - fillLit) >= 0.25) { fillLit = next; paintFill(next) }
    else if (next >= last && fillLit < last) { fillLit = next; paintFill(next) }
    // Keep ticking while playing and the line isn't fully lit.
    if (SurfaceState.playing && card.added && next < last)
      // 40 ms gives about 25 repaints a second when animated, 100 ms otherwise. The same Runnable
      // is reused so removeCallbacks() can cancel it.
      main.postDelayed(fillTick, if (animated) 40L else 100L)
  }

  private val fillTick = Runnable { fill() }

  // Paints only when the unit bounds cover the shown text exactly.
  private fun paintFill(lit: Double) {
    val s = cardLine.text as? Spannable ?: return
    clearFill()
    // The unit bounds must end exactly at the shown text's length. Otherwise they describe other
    // text and any spans would land on the wrong characters.
    if (fillBounds[fillBounds.size - 1] != s.length) return
    val last = fillBounds.size - 1
    val (kind, name) = fillStyle.split(":").let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
    val stops = if (kind == "gradient") GRADIENTS[name] else null
    val solid = COLOURS[name] ?: 0xFFFFFFFF.toInt()
    // For example, lit 3.4 gives three whole units and a carry of 0.4. The carry blends the fourth
    // unit 40% of the way from the unlit colour to its lit colour.
    val done = lit.toInt().coerceIn(0, last)
    val carry = (lit - done).coerceIn(0.0, 1.0).toFloat()
    // Each lit unit shows the colour of its position in the line.
    if (stops == null) {
      paintFillSpan(s, 0, fillBounds[done], solid)
    } else for (i in 0 until done) {
      paintFillSpan(s, fillBounds[i], fillBounds[i + 1], paintFillAt(stops, solid, last, i))
    }
    var edge = done
    if (carry > 0f && done < last) {
      paintFillSpan(s, fillBounds[done], fillBounds[done + 1],
        ColorUtils.blendARGB(fillRest, paintFillAt(stops, solid, last, done), carry))
      edge = done + 1
    }
    paintFillSpan(s, fillBounds[edge], fillBounds[last], fillRest)
  }

  /** The gradient's reading-order position for a unit. */
  private fun paintFillAt(stops: IntArray?, solid: Int, last: Int, index: Int): Int {
    if (stops == null) return solid
    // Maps a unit index onto the stop range. With 5 units and 3 stops, unit 2 gives 2/4*2 = 1.0,
    // which is stops[1], and unit 4 gives 2.0, the last stop. Needs at least two stops; with one
    // unit or fewer it is the first stop.
    val f = if (last > 1) index.toFloat() / (last - 1) * (stops.size - 1) else 0f
    val i = minOf(stops.size - 2, f.toInt())
    return ColorUtils.blendARGB(stops[i], stops[i + 1], f - i)
  }

  private fun paintFillSpan(s: Spannable, from: Int, to: Int, colour: Int) {
    if (to > from) s.setSpan(FillSpan(colour), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
  }

  // Just below the card, centred on it.
  private fun placeHandle() {
    if (!card.added) return
    // Before the first layout, heights and widths fall back to 60dp and the measured width.
    val h = cardBody.height.takeIf { it > 0 } ?: dp(60)
    // Zero specs measure the bar unconstrained.
    handleBar.measure(0, 0)
    val w = cardBody.width.takeIf { it > 0 } ?: cardWidth
    handle.params.x = card.params.x + w / 2 - handleBar.measuredWidth / 2
    handle.params.y = card.params.y + h + dp(4)
    if (handle.added) try { wm.updateViewLayout(handleBar, handle.params) } catch (_: Exception) {}
  }

  // Beside the card, on the left when there's no room on the right.
  private fun placeGrip() {
    if (!card.added || !grip.added) return
    val w = cardBody.width.takeIf { it > 0 } ?: cardWidth
    val h = cardBody.height.takeIf { it > 0 } ?: cardBody.measuredHeight
    val gw = grip.params.width
    val right = card.params.x + w
    // While dragging the side is fixed by the gesture.
    val left = dragGripLeft ?: (right + gw > area().first)
    grip.params.x = if (left) (card.params.x - gw).coerceAtLeast(0) else right
    grip.params.y = card.params.y + h / 2 - grip.params.height / 2
    try { wm.updateViewLayout(gripView, grip.params) } catch (_: Exception) {}
  }

  private fun showBin() {
    val (aw, ah) = area()
    bin.params.x = aw / 2 - bin.params.width / 2
    bin.params.y = ah - bin.params.height - dp(46)
    overBin = false
    binView.animate().cancel()
    // Starts small and transparent, then grows into view over 160 ms.
    binView.alpha = 0f; binView.scaleX = 0.6f; binView.scaleY = 0.6f
    show(bin)
    binView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160).start()
  }

  private fun hideBin() {
    overBin = false
    card.params.alpha = 0.8f
    binView.animate().cancel()
    hide(bin)
  }

  // The bin is placed within the area, so areaTop shifts it to screen coordinates.
  private fun trackBin(rawX: Float, rawY: Float, feel: View) {
    if (!bin.added) return
    val dx = rawX - (bin.params.x + bin.params.width / 2f)
    val dy = rawY - (areaTop + bin.params.y + bin.params.height / 2f)
    // Counts as over the bin within 72dp of its centre.
    val over = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() < dp(BIN_REACH)
    if (over == overBin) return
    overBin = over
    if (over) feel.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    binCircle.setColor(if (over) 0xE6E5484D.toInt() else 0xB3000000.toInt())
    binView.animate().scaleX(if (over) 1.25f else 1f).scaleY(if (over) 1.25f else 1f).setDuration(120).start()
    card.params.alpha = if (over) 0.4f else 0.8f
    if (card.added) wm.updateViewLayout(cardBody, card.params)
  }

  private fun chip(label: String, onTap: () -> Unit) = TextView(context).apply {
    text = label; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f; typeface = typeface("medium")
    gravity = Gravity.CENTER; setPadding(dp(12), dp(7), dp(12), dp(7)); setOnClickListener { onTap() }
  }

  private fun buildHandle() {
    handleBar.removeAllViews()
    handleBar.background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(0x8C000000.toInt()); setStroke(dp(1), 0x1CFFFFFF) }
    if (!controlsOpen) return
    handleBar.setPadding(dp(4), dp(2), dp(4), dp(2))
    // Size changes re-arm the timer and keep the controls open; the other chips close them.
    handleBar.addView(chip("A−") { Actions.changeFontSize(context, -2); setControls(true) })
    handleBar.addView(chip("A+") { Actions.changeFontSize(context, 2); setControls(true) })
    // The label reflects the playing state when the controls were opened. They are rebuilt only
    // when opened or closed.
    handleBar.addView(chip(if (SurfaceState.playing) "Pause" else "Play") { Actions.media(context, "playPause"); setControls(false) })
    handleBar.addView(chip("Hide") { setControls(false); Actions.turnOffFloating(context) })
    handleBar.addView(chip("Open") { setControls(false); Actions.openApp(context, "now-playing") })
  }

  private val closeControls = Runnable { setControls(false) }

  private fun setControls(open: Boolean) {
    main.removeCallbacks(closeControls)
    if (open) main.postDelayed(closeControls, CONTROLS_MS)
    // Returning here still re-arms the five-second close, so repeated opens extend it.
    if (open == controlsOpen) return
    controlsOpen = open
    buildHandle()
    if (open && card.added) { show(handle); placeHandle() } else hide(handle)
  }

  // Both dragged views tap and drag the same way, so the behaviour lives in
  // one place.
  @SuppressLint("ClickableViewAccessibility")
  private fun attachGestures() { dragsCard(cardBody); dragsCard(gripView) }

  private fun dragsCard(view: View) {
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
      // Waits out the double-tap timeout, so a double tap never also toggles the controls.
      override fun onSingleTapConfirmed(e: MotionEvent): Boolean { setControls(!controlsOpen); return true }
      override fun onDoubleTap(e: MotionEvent): Boolean {
        setControls(false); Actions.toggleOverlays(context); return true
      }
    })
    var downX = 0f; var downY = 0f; var startX = 0; var startY = 0
    view.setOnTouchListener { _, event ->
      val moved = Math.abs(event.rawX - downX) > slop || Math.abs(event.rawY - downY) > slop
      // A drag's release reaches the tap detector as a cancel, so it isn't
      // taken for a tap.
      if (event.actionMasked == MotionEvent.ACTION_UP && (dragging || moved)) {
        val cancel = MotionEvent.obtain(event)
        cancel.action = MotionEvent.ACTION_CANCEL
        detector.onTouchEvent(cancel)
        cancel.recycle()
      } else {
        detector.onTouchEvent(event)
      }
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          downX = event.rawX; downY = event.rawY; startX = card.params.x; startY = card.params.y; dragging = false
          // Fixed for the whole gesture.
          dragGripLeft = grip.added && grip.params.x < card.params.x
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = event.rawX - downX; val dy = event.rawY - downY
          if (!dragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
            // With the position locked, a move never starts a drag. Lock is re-read on every move.
            dragging = !SurfaceState.config.bool("floating.lockPosition", false)
            if (dragging) { setControls(false); showBin() }
          }
          if (dragging) {
            // Positions come from the gesture's start plus the total delta, not step by step.
            // Clamping at an edge therefore never accumulates drift.
            moveTo((startX + dx).toInt(), (startY + dy).toInt())
            trackBin(event.rawX, event.rawY, view)
          }
        }
        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
          // Also catches a quick flick whose release arrives before any move passed the slop.
          if (dragging || (event.actionMasked == MotionEvent.ACTION_UP && moved && !SurfaceState.config.bool("floating.lockPosition", false))) {
            // Only a release can land on the bin; a cancel just puts it away.
            if (event.actionMasked == MotionEvent.ACTION_UP && !bin.added) showBin()
            if (event.actionMasked == MotionEvent.ACTION_UP) trackBin(event.rawX, event.rawY, view)
            // Snapshot before hideBin() clears it; a finger resting over the
            // bin at release reads as a discard, not a drop.
            val discard = event.actionMasked == MotionEvent.ACTION_UP && overBin
            hideBin()
            if (discard) {
              // Put the card back where the drag started.
              dragging = false; dragGripLeft = null
              card.params.x = startX; card.params.y = startY
              Actions.turnOffFloating(context)
            } else {
              // Store by centre, so a later width change re-anchors from the
              // middle instead of jumping from the left edge.
              dragging = true
              moveTo((startX + event.rawX - downX).toInt(), (startY + event.rawY - downY).toInt())
              val w = cardBody.width.takeIf { it > 0 } ?: cardWidth
              // The legacy left-edge key is removed so the centre key is the only position source.
              prefs.edit().putInt("floating.cx", card.params.x + w / 2).putInt("floating.y", card.params.y).remove("floating.x").apply()
              dragging = false; dragGripLeft = null
            }
          } else {
            dragGripLeft = null
          }
        }
      }
      // Every event is consumed so the gesture stays with this view.
      true
    }
  }

  private fun moveTo(x: Int, y: Int) {
    val (aw, ah) = area()
    val w = cardBody.width.takeIf { it > 0 } ?: cardWidth
    val h = cardBody.height.takeIf { it > 0 } ?: cardBody.measuredHeight
    // The grip's side has to stay on screen too.
    val gw = if (grip.added) grip.params.width else 0
    val margin = if (dragGripLeft == true) gw else 0
    // With the grip on the left, the card's left edge must leave room for it; otherwise the right
    // edge does. For example, an area of 1080, a card of 600 and a grip of 99 allow x from 0 to
    // 381, or from 99 to 480. The floor keeps the range valid when the card is wider than the
    // space.
    val right = (aw - w - (if (dragGripLeft == true) 0 else gw)).coerceAtLeast(margin)
    card.params.x = x.coerceIn(margin, right)
    card.params.y = y.coerceIn(0, (ah - h).coerceAtLeast(0))
    if (card.added) wm.updateViewLayout(cardBody, card.params)
    placeHandle()
    placeGrip()
  }
}
