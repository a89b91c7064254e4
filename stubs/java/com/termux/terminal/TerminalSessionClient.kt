// Stand-in for the Termux terminal library's session client interface (not served here).
package com.termux.terminal

interface TerminalSessionClient {
  fun onTextChanged(changedSession: TerminalSession)
  fun onTitleChanged(changedSession: TerminalSession)
  fun onSessionFinished(finishedSession: TerminalSession)
  fun onCopyTextToClipboard(session: TerminalSession, text: String)
  fun onPasteTextFromClipboard(session: TerminalSession)
  fun onBell(session: TerminalSession)
  fun onColorsChanged(changedSession: TerminalSession)
  fun onTerminalCursorStateChange(state: Boolean)
  fun getTerminalCursorStyle(): Int?
  fun logError(tag: String?, message: String?)
  fun logWarn(tag: String?, message: String?)
  fun logInfo(tag: String?, message: String?)
  fun logDebug(tag: String?, message: String?)
  fun logVerbose(tag: String?, message: String?)
  fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?)
  fun logStackTrace(tag: String?, e: Exception?)
}
