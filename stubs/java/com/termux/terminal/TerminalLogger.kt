// Stand-in for the Termux terminal library's logging callbacks, which its session and view clients both carry.
package com.termux.terminal

interface TerminalLogger {
  fun logError(tag: String?, message: String?)
  fun logWarn(tag: String?, message: String?)
  fun logInfo(tag: String?, message: String?)
  fun logDebug(tag: String?, message: String?)
  fun logVerbose(tag: String?, message: String?)
  fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?)
  fun logStackTrace(tag: String?, e: Exception?)
}
