// Stand-in for the Termux terminal library's TerminalView (com.termux.view), which no registry
// here serves. It draws nothing: it sizes the session's emulator from its own size and the text
// metrics, types keys into the session, hands pinches to the client's onScale and blinks the cursor.
package com.termux.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.termux.terminal.TerminalSession
import kotlin.math.max

class TerminalView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
  /** The text size and typeface the terminal is measured with. */
  val textPaint = Paint()
  private var client: TerminalViewClient? = null
  private var session: TerminalSession? = null
  private var scaleFactor = 1f
  private var blinkerRate = 0
  private var cursorShown = true

  private val blinker =
    object : Runnable {
      override fun run() {
        cursorShown = !cursorShown
        invalidate()
        postDelayed(this, blinkerRate.toLong())
      }
    }

  private val scaleDetector =
    ScaleGestureDetector(
      context,
      object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // The factor accumulates until the client hands back a new start (1.0 after a step).
        override fun onScale(detector: ScaleGestureDetector): Boolean {
          val client = client ?: return true
          if (session?.emulator == null) return true
          scaleFactor = client.onScale(scaleFactor * detector.scaleFactor)
          return true
        }
      },
    )

  fun setTerminalViewClient(client: TerminalViewClient) {
    this.client = client
  }

  fun setTextSize(textSize: Int) {
    textPaint.textSize = textSize.toFloat()
    updateSize()
  }

  fun setTypeface(typeface: Typeface) {
    textPaint.typeface = typeface
    updateSize()
  }

  /** Returns false when the session is already attached. */
  fun attachSession(session: TerminalSession): Boolean {
    if (session === this.session) return false
    this.session = session
    updateSize()
    return true
  }

  fun onScreenUpdated() = invalidate()

  /** 0 turns blinking off; other rates outside 100..2000 ms are refused and turn it off too. */
  fun setTerminalCursorBlinkerRate(rate: Int): Boolean {
    val valid = rate == 0 || rate in 100..2000
    blinkerRate = if (valid) rate else 0
    return valid
  }

  // The stand-in's emulator has no hidden-cursor mode, so startOnlyIfCursorEnabled never holds it back.
  fun setTerminalCursorBlinkerState(start: Boolean, startOnlyIfCursorEnabled: Boolean) {
    removeCallbacks(blinker)
    cursorShown = true
    if (start && blinkerRate > 0 && session?.emulator != null) postDelayed(blinker, blinkerRate.toLong())
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateSize()

  // Creates the emulator at the first size, and resizes it when the columns or rows change.
  private fun updateSize() {
    val session = session ?: return
    if (width == 0 || height == 0) return
    val columns = max(4, (width / textPaint.measureText("X")).toInt())
    val rows = max(4, height / max(1, textPaint.getFontMetricsInt(null)))
    val emulator = session.emulator
    if (emulator != null && emulator.columns == columns && emulator.rows == rows) return
    session.updateSize(columns, rows)
    client?.onEmulatorSet()
    invalidate()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean = scaleDetector.onTouchEvent(event)

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    val client = client
    val session = session
    if (client == null || session == null) return super.onKeyDown(keyCode, event)
    if (client.onKeyDown(keyCode, event, session)) return true
    if (keyCode == KeyEvent.KEYCODE_PASTE) {
      session.client.onPasteTextFromClipboard(session)
      return true
    }
    // The client's sticky Ctrl and Alt count as held.
    val ctrl = event.isCtrlPressed || client.readControlKey()
    val alt = event.isAltPressed || client.readAltKey()
    var codePoint =
      when (keyCode) {
        KeyEvent.KEYCODE_ENTER -> '\r'.code
        KeyEvent.KEYCODE_DEL -> 0x7f
        else -> event.getUnicodeChar(event.metaState and (KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_MASK).inv())
      }
    if (codePoint <= 0) return super.onKeyDown(keyCode, event)
    if (client.onCodePoint(codePoint, ctrl, session)) return true
    // Ctrl keeps the low five bits, as xterm does: Ctrl+C gives 3, Ctrl+[ gives ESC.
    if (ctrl && (codePoint == ' '.code || codePoint in 0x40..0x7e)) codePoint = codePoint and 0x1f
    // Alt sends ESC before the character.
    session.write((if (alt) "\u001B" else "") + String(Character.toChars(codePoint)))
    return true
  }
}
