// Stand-in for the Termux terminal library's TerminalSession (com.termux.terminal), which no
// registry here serves. No process runs behind it: the caller appends output to its emulator, and
// what the terminal sends back (typed keys, pastes, replies) goes to the SessionOutputListener.
package com.termux.terminal

class TerminalSession(
  private var transcriptRows: Int,
  val client: TerminalSessionClient,
  private val outputListener: SessionOutputListener,
) {
  interface SessionOutputListener {
    fun onSessionData(data: ByteArray, offset: Int, count: Int)
    fun onSessionResize(columns: Int, rows: Int)
  }

  /** Null until TerminalView first gives the session a size. */
  var emulator: TerminalEmulator? = null
    private set

  val title: String?
    get() = emulator?.title

  /** Called by TerminalView: creates the emulator at its first size and resizes it later. */
  fun updateSize(columns: Int, rows: Int) {
    val current = emulator
    if (current == null) {
      emulator = TerminalEmulator(this, columns, rows, transcriptRows, client)
    } else {
      current.resize(columns, rows)
    }
    outputListener.onSessionResize(columns, rows)
  }

  fun appendToEmulator(data: ByteArray, count: Int) {
    val current = emulator ?: return
    current.append(data, count)
    client.onTextChanged(this)
  }

  fun setTranscriptRows(rows: Int) {
    transcriptRows = rows
    emulator?.transcriptRows = rows
  }

  /** Resets the emulator's modes, cursor style and colours; the text stays. */
  fun reset() {
    emulator?.reset()
    client.onTextChanged(this)
  }

  /** Sends what the terminal writes (keys, pastes, replies) to the output listener. */
  fun write(text: String) {
    val bytes = text.toByteArray(Charsets.UTF_8)
    outputListener.onSessionData(bytes, 0, bytes.size)
  }
}
