// Stand-in for the Termux terminal library's session client interface (not served here).
package com.termux.terminal

interface TerminalSessionClient : TerminalLogger {
  fun onTextChanged(changedSession: TerminalSession)
  fun onTitleChanged(changedSession: TerminalSession)
  fun onSessionFinished(finishedSession: TerminalSession)
  fun onCopyTextToClipboard(session: TerminalSession, text: String)
  fun onPasteTextFromClipboard(session: TerminalSession)
  fun onBell(session: TerminalSession)
  fun onColorsChanged(changedSession: TerminalSession)
  fun onTerminalCursorStateChange(state: Boolean)
  fun getTerminalCursorStyle(): Int?
}
