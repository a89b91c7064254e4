// PLACEHOLDER: to be replaced by the Termux stand-in.
package com.termux.terminal

class TerminalEmulator {
  val mColors = TerminalColors()
  fun setCursorStyle(): Unit = TODO()
  fun paste(text: String): Unit = TODO()

  companion object {
    const val TERMINAL_CURSOR_STYLE_BLOCK = 0
    const val TERMINAL_CURSOR_STYLE_UNDERLINE = 1
    const val TERMINAL_CURSOR_STYLE_BAR = 2
  }
}
