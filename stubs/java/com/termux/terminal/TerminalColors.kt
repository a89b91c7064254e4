// PLACEHOLDER: to be replaced by the Termux stand-in.
package com.termux.terminal

import java.util.Properties

class TerminalColors {
  fun reset(): Unit = TODO()

  companion object {
    @JvmField val COLOR_SCHEME = TerminalColorScheme()
  }
}

class TerminalColorScheme {
  fun updateWith(properties: Properties): Unit = TODO()
}
