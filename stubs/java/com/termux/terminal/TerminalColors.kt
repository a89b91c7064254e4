// Stand-in for the Termux terminal library's TerminalColors and TerminalColorScheme
// (com.termux.terminal), which no registry here serves: the 256 indexed colours plus foreground,
// background and cursor; one scheme for the process, set from properties; each emulator's current
// colours, reset from that scheme.
package com.termux.terminal

import java.util.Properties

class TerminalColors {
  /** Indexes 0..255, then foreground, background and cursor. */
  val mCurrentColors = IntArray(NUM_INDEXED_COLORS)

  init {
    reset()
  }

  fun reset() {
    COLOR_SCHEME.mDefaultColors.copyInto(mCurrentColors)
  }

  companion object {
    const val NUM_INDEXED_COLORS = 259
    const val COLOR_INDEX_FOREGROUND = 256
    const val COLOR_INDEX_BACKGROUND = 257
    const val COLOR_INDEX_CURSOR = 258

    @JvmField val COLOR_SCHEME = TerminalColorScheme()

    /** Parses #rgb, #rrggbb, #rrrgggbbb or #rrrrggggbbbb to an opaque colour; null if it can't. */
    fun parse(color: String): Int? {
      val hex = color.removePrefix("#")
      if (hex.length == color.length || hex.length !in listOf(3, 6, 9, 12) || hex.any { Character.digit(it, 16) < 0 }) return null
      val digits = hex.length / 3
      val max = (1 shl 4 * digits) - 1.0
      return (0..2).fold(0xff) { argb, i ->
        argb shl 8 or Math.round(hex.substring(i * digits, (i + 1) * digits).toInt(16) * 255 / max).toInt()
      }
    }
  }
}

class TerminalColorScheme {
  val mDefaultColors = IntArray(TerminalColors.NUM_INDEXED_COLORS)

  init {
    DEFAULT_COLORS.copyInto(mDefaultColors)
  }

  /**
   * Starts again from the default colours and applies the foreground, background, cursor and
   * color0..color255 entries. An unknown key or a colour it can't parse throws
   * IllegalArgumentException and changes nothing.
   */
  fun updateWith(properties: Properties) {
    val updates = properties.map { (k, v) ->
      val key = k.toString()
      val index = when (key) {
        "foreground" -> TerminalColors.COLOR_INDEX_FOREGROUND
        "background" -> TerminalColors.COLOR_INDEX_BACKGROUND
        "cursor" -> TerminalColors.COLOR_INDEX_CURSOR
        else -> key.removePrefix("color").toIntOrNull()?.takeIf { key.startsWith("color") && it in 0..255 }
      } ?: throw IllegalArgumentException("Invalid property: '$key'")
      index to (TerminalColors.parse(v.toString()) ?: throw IllegalArgumentException("Property '$key' has invalid color: '$v'"))
    }
    DEFAULT_COLORS.copyInto(mDefaultColors)
    updates.forEach { (index, color) -> mDefaultColors[index] = color }
  }

  private companion object {
    val BASE = longArrayOf(
      0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff6495ed, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
      0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff,
    )

    fun level(step: Int) = if (step == 0) 0 else 55 + 40 * step

    // xterm's palette: 16 base colours, a 6x6x6 cube, 24 greys; white on black, white cursor.
    val DEFAULT_COLORS = IntArray(TerminalColors.NUM_INDEXED_COLORS) { i ->
      when {
        i < 16 -> BASE[i].toInt()
        i < 232 -> (0xff shl 24) or (level((i - 16) / 36) shl 16) or (level((i - 16) / 6 % 6) shl 8) or level((i - 16) % 6)
        i < 256 -> (0xff shl 24) or (8 + 10 * (i - 232)) * 0x010101
        i == TerminalColors.COLOR_INDEX_BACKGROUND -> BASE[0].toInt()
        else -> BASE[15].toInt()
      }
    }
  }
}
