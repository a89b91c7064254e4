// PLACEHOLDER: to be replaced by the Termux stand-in.
package com.termux.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.termux.terminal.TerminalSession

class TerminalView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
  fun setTerminalViewClient(client: TerminalViewClient): Unit = TODO()
  fun setTextSize(textSize: Int): Unit = TODO()
  fun setTypeface(typeface: Typeface): Unit = TODO()
  fun attachSession(session: TerminalSession): Boolean = TODO()
  fun onScreenUpdated(): Unit = TODO()
  fun setTerminalCursorBlinkerRate(rate: Int): Boolean = TODO()
  fun setTerminalCursorBlinkerState(start: Boolean, startOnlyIfCursorEnabled: Boolean): Unit = TODO()
}
