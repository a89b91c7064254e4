/*
 * Exposes SSH sessions, SFTP and a native terminal view to JavaScript as an Expo module named
 * JohanTerminal. Each JS function is a thin wrapper that forwards its arguments to the shared
 * DaemonSsh or DirectSsh objects and returns their result. OnCreate points DirectSsh.emit at
 * sendEvent, so DirectSsh's events reach JS, and OnDestroy closes every DirectSsh connection. The
 * view block binds JS props and calls to JohanTerminalView setters and methods.
 */
package expo.modules.johanterminal

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import java.util.Base64

class JohanTerminalModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JohanTerminal")
    // Native protocol versions exposed to JS.
    Constants("execVersion" to 2, "directSshVersion" to DirectSsh.VERSION)

    // The action string and opts map are passed unchanged to DaemonSsh.run, which interprets them.
    AsyncFunction("daemonSsh") { id: String, action: String, opts: Map<String, Any?> ->
      daemonSsh(id, action, opts)
    }
    // Cancels a running remote execution.
    AsyncFunction("cancelDaemonSsh") { id: String -> cancelDaemonSsh(id) }

    // Events sent to JS.
    Events("onSshData", "onSshClose")

    // On creation the module forwards DirectSsh's events to JS.
    OnCreate {
      // Assigning emit replaces any earlier callback, so events go to the most recently created
      // module instance.
      DirectSsh.emit = { name, p -> sendEvent(name, p) }
    }
    OnDestroy {
      // On destruction the module closes every direct SSH connection.
      directSshDestroy()
    }

    // The id given here is the key that sshDisconnect, sshExec, sshOpen and sshSftp use to reach
    // this connection.
    AsyncFunction("sshConnect") { id: String, opts: Map<String, Any?> -> sshConnect(id, opts) }
    AsyncFunction("sshDisconnect") { id: String -> sshDisconnect(id) }
    // The timeout is converted from milliseconds to seconds in sshExec: 1500 ms becomes
    // (1500+999)/1000 = 2 seconds, and 0 stays 0. The toLong keeps the +999 from overflowing Int
    // near Int.MAX_VALUE.
    AsyncFunction("sshExec") { id: String, command: String, timeoutMs: Int, maxBytes: Int ->
      sshExec(id, command, timeoutMs, maxBytes)
    }
    // Opening, writing to, resizing and closing direct SSH channels.
    AsyncFunction("sshOpen") { id: String, channelId: String, mode: String?, agent: Boolean, cols: Int, rows: Int ->
      sshOpen(id, channelId, mode, agent, cols, rows)
    }
    // Function, unlike AsyncFunction, is synchronous in Expo, so JS gets the boolean back
    // directly.
    Function("sshWrite") { channelId: String, dataB64: String -> sshWrite(channelId, dataB64) }
    Function("sshResize") { channelId: String, cols: Int, rows: Int -> sshResize(channelId, cols, rows) }
    AsyncFunction("sshCloseChannel") { channelId: String -> sshCloseChannel(channelId) }
    // SFTP operations.
    AsyncFunction("sshSftp") { id: String, op: String, args: Map<String, Any?> ->
      sshSftp(id, op, args)
    }

    View(JohanTerminalView::class) {
      UseCSSProps()

      Events("onData", "onResize", "onBell", "onTitleChanged", "onTextSizeChanged")

      Prop("textSize") { view: JohanTerminalView, v: Int -> view.setTextSizeSp(v) }
      Prop("fontFamily") { view: JohanTerminalView, v: String? -> view.setFontFamily(v) }
      Prop("transcriptRows") { view: JohanTerminalView, v: Int -> view.setTranscriptRows(v) }
      Prop("cursorStyle") { view: JohanTerminalView, v: String? -> view.setCursorStyle(v) }
      Prop("colors") { view: JohanTerminalView, v: Map<String, String>? -> view.setColors(v) }
      Prop("stickyCtrl") { view: JohanTerminalView, v: Boolean -> view.setStickyCtrl(v) }
      Prop("stickyAlt") { view: JohanTerminalView, v: Boolean -> view.setStickyAlt(v) }
      Prop("showSoftInputOnFocus") { view: JohanTerminalView, v: Boolean -> view.setShowSoftInputOnFocus(v) }

      // The string is handed straight to the view's write, with no base64 step, unlike sshWrite.
      AsyncFunction("write") { view: JohanTerminalView, s: String -> view.write(s) }
      AsyncFunction("reset") { view: JohanTerminalView -> view.reset() }
    }
  }

  private fun daemonSsh(id: String, action: String, data: Map<String, Any?>) = DaemonSsh.run(id, action, data)

  private fun cancelDaemonSsh(id: String) = DaemonSsh.cancel(id)

  private fun sshConnect(id: String, opts: Map<String, Any?>) = DirectSsh.connect(id, opts)

  private fun sshDisconnect(id: String) = DirectSsh.disconnect(id)

  // DirectSsh takes whole seconds, so a partial second rounds up.
  private fun sshExec(id: String, command: String, timeoutMs: Int, maxBytes: Int) =
    DirectSsh.exec(id, command, ((timeoutMs.toLong() + 999) / 1000).toInt(), maxBytes)

  // A null mode opens a login shell; an agent channel gets no PTY.
  private fun sshOpen(id: String, channelId: String, mode: String?, agent: Boolean, cols: Int, rows: Int) =
    DirectSsh.open(id, channelId, mode, !agent, cols, rows)

  /**
   * Bytes arrive base64-encoded from JS. Malformed input returns false and never reaches
   * DirectSsh; otherwise the result of DirectSsh.write is returned.
   */
  private fun sshWrite(channelId: String, dataB64: String): Boolean {
    val bytes = try {
      // The basic decoder rejects URL-safe characters and embedded line breaks, which throw
      // IllegalArgumentException.
      Base64.getDecoder().decode(dataB64)
    } catch (_: IllegalArgumentException) {
      return false
    }
    return DirectSsh.write(channelId, bytes)
  }

  private fun sshResize(channelId: String, cols: Int, rows: Int) = DirectSsh.resize(channelId, cols, rows)

  private fun sshCloseChannel(channelId: String) = DirectSsh.closeChannel(channelId)

  private fun sshSftp(id: String, op: String, args: Map<String, Any?>) = DirectSsh.sftp(id, op, args)

  /**
   * Runs from OnDestroy, so channels and connections do not outlive the module.
   */
  private fun directSshDestroy() = DirectSsh.closeAll()
}
