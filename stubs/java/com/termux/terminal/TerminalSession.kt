// PLACEHOLDER: to be replaced by the Termux stand-in.
package com.termux.terminal

class TerminalSession(
  transcriptRows: Int,
  val client: TerminalSessionClient,
  val outputListener: SessionOutputListener,
) {
  interface SessionOutputListener {
    fun onSessionData(data: ByteArray, offset: Int, count: Int)
    fun onSessionResize(columns: Int, rows: Int)
  }

  var emulator: TerminalEmulator? = null
  var title: String? = null

  fun appendToEmulator(data: ByteArray, count: Int): Unit = TODO()
  fun setTranscriptRows(rows: Int): Unit = TODO()
  fun reset(): Unit = TODO()
}
