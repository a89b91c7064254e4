// Stand-in for the Termux terminal library's TerminalEmulator (com.termux.terminal), which no
// registry here serves. It keeps the text written to it instead of drawing a screen, answers
// Device Attributes requests, rings the bell, takes the OSC window title and sends pasted text
// back through the session.
package com.termux.terminal

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

class TerminalEmulator(
  private val session: TerminalSession,
  columns: Int,
  rows: Int,
  /** Lines kept above the screen. */
  var transcriptRows: Int,
  private val client: TerminalSessionClient,
) {
  var columns = columns
    private set
  var rows = rows
    private set
  val mColors = TerminalColors()
  var title: String? = null
    private set
  var cursorStyle = TERMINAL_CURSOR_STYLE_BLOCK
    private set

  private val lines = ArrayDeque<StringBuilder>().apply { add(StringBuilder()) }
  private val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
  private var undecoded = ByteArray(0)
  private var state = NORMAL
  private val sequence = StringBuilder()

  init {
    reset()
  }

  /** The kept text: transcript lines, then the screen's. */
  val transcriptText: String
    get() = lines.joinToString("\n")

  fun append(data: ByteArray, count: Int) {
    // A UTF-8 character split across two appends is completed by the next one.
    val input = ByteBuffer.wrap(undecoded + data.copyOf(count))
    val chars = CharBuffer.allocate(input.remaining())
    decoder.decode(input, chars, false)
    undecoded = ByteArray(input.remaining()).also { input.get(it) }
    chars.flip()
    chars.forEach(::process)
  }

  fun resize(columns: Int, rows: Int) {
    this.columns = columns
    this.rows = rows
  }

  /** Resets the parser, cursor style and colours, as Termux's reset() does; the text stays. */
  fun reset() {
    state = NORMAL
    setCursorStyle()
    mColors.reset()
    client.onColorsChanged(session)
  }

  /** Re-reads the cursor style from the client; block when it gives none or an unknown one. */
  fun setCursorStyle() {
    cursorStyle = client.getTerminalCursorStyle()?.takeIf { it in TERMINAL_CURSOR_STYLE_BLOCK..TERMINAL_CURSOR_STYLE_BAR }
      ?: TERMINAL_CURSOR_STYLE_BLOCK
  }

  /** Sends pasted text as typed: ESC and C1 controls dropped, newlines as carriage returns. */
  fun paste(text: String) {
    session.write(text.replace(Regex("[\u001B\u0080-\u009F]"), "").replace(Regex("\r?\n"), "\r"))
  }

  private fun process(c: Char) {
    when (state) {
      ESC -> {
        sequence.clear()
        state = when (c) {
          '[' -> CSI
          ']' -> OSC
          else -> NORMAL
        }
      }
      CSI -> if (c in '@'..'~') {
        state = NORMAL
        if (c == 'c') deviceAttributes(sequence.toString())
      } else {
        sequence.append(c)
      }
      OSC -> when (c) {
        '\u0007' -> operatingSystemCommand()
        '\u001B' -> state = OSC_ESC
        else -> sequence.append(c)
      }
      // ESC \ ends the OSC string; any other ESC sequence abandons it.
      OSC_ESC -> if (c == '\\') {
        operatingSystemCommand()
      } else {
        state = ESC
        process(c)
      }
      else -> when {
        c == '\u001B' -> state = ESC
        c == '\u0007' -> client.onBell(session)
        c == '\n' -> newLine()
        c >= ' ' -> lines.last().append(c)
      }
    }
  }

  private fun newLine() {
    lines.addLast(StringBuilder())
    while (lines.size > transcriptRows + rows) lines.removeFirst()
  }

  // Primary (ESC [ c) and secondary (ESC [ > c) Device Attributes, answered as Termux does.
  private fun deviceAttributes(parameters: String) {
    when (parameters) {
      "", "0" -> session.write("\u001B[?64;1;2;6;9;15;18;21;22c")
      ">", ">0" -> session.write("\u001B[>41;320;0c")
    }
  }

  // OSC 0, 1 and 2 set the title; an empty one clears it.
  private fun operatingSystemCommand() {
    state = NORMAL
    val parts = sequence.split(';', limit = 2)
    if (parts.size < 2 || parts[0] !in listOf("0", "1", "2")) return
    val newTitle = parts[1].ifEmpty { null }
    if (newTitle == title) return
    title = newTitle
    client.onTitleChanged(session)
  }

  companion object {
    const val TERMINAL_CURSOR_STYLE_BLOCK = 0
    const val TERMINAL_CURSOR_STYLE_UNDERLINE = 1
    const val TERMINAL_CURSOR_STYLE_BAR = 2

    private const val NORMAL = 0
    private const val ESC = 1
    private const val CSI = 2
    private const val OSC = 3
    private const val OSC_ESC = 4
  }
}
