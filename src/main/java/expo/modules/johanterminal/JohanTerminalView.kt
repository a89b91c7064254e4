/*
 * Embeds a Termux terminal in an Expo view and connects it to JavaScript. Text written from JS is
 * encoded as UTF-8 and appended to the session's emulator. Bytes the session produces are decoded,
 * stripped of Device Attributes replies and sent as onData events, alongside resize, bell, title
 * and text-size events. Writes that arrive before the emulator exists wait in a
 * PendingTerminalOutput buffer and are replayed from the view client's onEmulatorSet callback. The
 * setters update local text size, cursor style, sticky-modifier and keyboard state, which the
 * client callbacks read back.
 */
package expo.modules.johanterminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import com.termux.terminal.TerminalColors
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import com.termux.view.TerminalView
import com.termux.view.TerminalViewClient
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.nio.charset.StandardCharsets
import java.util.Properties

/**
 * Owns one TerminalSession and one TerminalView. They are built in field order: sessionClient and
 * outputListener, then session, then viewClient, then terminalView, which attaches the session.
 */
class JohanTerminalView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  /**
   * Each dispatcher sends a map payload to JS: "data" for output, "cols"/"rows" for resize,
   * "title" for titles and "textSize" for zoom, while the bell sends an empty map.
   */
  private val onData by MapEventDispatcher<Map<String, Any?>>()
  private val onResize by MapEventDispatcher<Map<String, Any?>>()
  private val onBell by MapEventDispatcher<Map<String, Any?>>()
  private val onTitleChanged by MapEventDispatcher<Map<String, Any?>>()
  private val onTextSizeChanged by MapEventDispatcher<Map<String, Any?>>() // Fired when a pinch-zoom gesture resizes the text.

  private var textSizeSp = DEFAULT_TEXT_SIZE_SP // Current text size, tracked locally so the pinch handler can step from it.
  /**
   * Read back by getTerminalCursorStyle; it stays block until setCursorStyle picks another shape.
   */
  private var cursorStyle = TerminalEmulator.TERMINAL_CURSOR_STYLE_BLOCK
  /**
   * While set, readControlKey and readAltKey report the modifier as held; only the JS setters
   * change these flags, and reset leaves them alone.
   */
  private var stickyCtrl = false
  private var stickyAlt = false
  /**
   * Gates showSoftKeyboard, so false blocks both the tap path and the setter path from raising the
   * keyboard.
   */
  private var showSoftInputOnFocus = true

  // Let Android lay out the embedded TerminalView.
  override val shouldUseAndroidLayout = true

  // Errors on a full buffer instead of silently discarding output.
  private val pendingOutput = PendingTerminalOutput()
  /**
   * Latched true by write when the pending buffer overflows; only reset clears it.
   */
  private var outputFailed = false

  private val sessionClient =
    object : TerminalSessionClient {
      override fun onTextChanged(changedSession: TerminalSession) {
        // Any text change in the session triggers a redraw of the attached view.
        terminalView.onScreenUpdated()
      }

      override fun onBell(session: TerminalSession) {
        onBell(emptyMap())
      }

      // Sync the clipboard both ways for the terminal's copy and paste paths.
      override fun onCopyTextToClipboard(
        session: TerminalSession,
        text: String,
      ) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
          ?.setPrimaryClip(ClipData.newPlainText("terminal", text))
      }

      // Only the first clip item is used; a missing clipboard, an empty clip or empty text pastes
      // nothing.
      override fun onPasteTextFromClipboard(session: TerminalSession) {
        val text =
          (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
        // The qualified receiver reaches the view's session, because the callback's own parameter
        // is also named session.
        if (!text.isNullOrEmpty()) this@JohanTerminalView.session.emulator?.paste(text)
      }

      override fun onTitleChanged(changedSession: TerminalSession) {
        // A null title is sent as an empty string, so JS always gets a string.
        onTitleChanged(mapOf("title" to (changedSession.title ?: "")))
      }

      override fun getTerminalCursorStyle(): Int? = cursorStyle

      override fun logInfo(
        tag: String?,
        message: String?,
      ) {
        // A null tag falls back to TAG and a null message to an empty string, here and in every
        // logging override below.
        Log.i(tag ?: TAG, message ?: "")
      }

      override fun logWarn(
        tag: String?,
        message: String?,
      ) {
        Log.w(tag ?: TAG, message ?: "")
      }

      override fun logError(
        tag: String?,
        message: String?,
      ) {
        Log.e(tag ?: TAG, message ?: "")
      }

      override fun logDebug(
        tag: String?,
        message: String?,
      ) {
        Log.d(tag ?: TAG, message ?: "")
      }

      override fun logVerbose(
        tag: String?,
        message: String?,
      ) {
        Log.v(tag ?: TAG, message ?: "")
      }

      override fun logStackTraceWithMessage(
        tag: String?,
        message: String?,
        e: Exception?,
      ) {
        Log.e(tag ?: TAG, message ?: "", e)
      }

      override fun logStackTrace(
        tag: String?,
        e: Exception?,
      ) {
        Log.e(tag ?: TAG, "", e)
      }

      override fun onColorsChanged(changedSession: TerminalSession) {
        terminalView.onScreenUpdated()
      }

      // Cursor-state changes and session end need no handling here.
      override fun onTerminalCursorStateChange(state: Boolean) = Unit

      override fun onSessionFinished(finishedSession: TerminalSession) = Unit
    }

  private val outputListener =
    object : TerminalSession.SessionOutputListener {
      override fun onSessionData(
        data: ByteArray,
        offset: Int,
        count: Int,
      ) {
        // Device Attributes replies are dropped before the data is forwarded.
        val text =
          String(data, offset, count, StandardCharsets.UTF_8).replace(DA_RESPONSE_REGEX, "")
        if (text.isEmpty()) return
        onData(mapOf("data" to text))
      }

      override fun onSessionResize(
        columns: Int,
        rows: Int,
      ) {
        // Forwards the session's new grid size as "cols" and "rows".
        onResize(mapOf("cols" to columns, "rows" to rows))
      }
    }
  /**
   * Starts with 20000 scrollback rows until setTranscriptRows changes them.
   */
  internal val session: TerminalSession = TerminalSession(DEFAULT_TRANSCRIPT_ROWS, sessionClient, outputListener)

  private val viewClient =
    object : TerminalViewClient {
      // Pinch-to-zoom: a scale beyond the threshold steps the text size by one sp;
      // returning 1.0 restarts the gesture scale from there.
      override fun onScale(scale: Float): Float {
        // Example: at 13 sp, a scale of 1.15 gives 14, applies it, emits textSize 14 and returns
        // 1.0. At 32 sp, a scale of 1.2 still gives 32, so nothing is emitted but 1.0 is still
        // returned. A scale of 1.05 is returned unchanged so the gesture keeps growing.
        if (scale < 0.9f || scale > 1.1f) {
          val next = (textSizeSp + if (scale > 1f) 1 else -1).coerceIn(MIN_TEXT_SIZE_SP, MAX_TEXT_SIZE_SP)
          if (next != textSizeSp) {
            applyTextSizeSp(next)
            onTextSizeChanged(mapOf("textSize" to textSizeSp))
          }
          return 1.0f
        }
        return scale
      }
      // Tapping the terminal brings up the soft keyboard.
      override fun onSingleTapUp(e: MotionEvent) = showSoftKeyboard()
      // Fixed answers: Back stays Back, input is not forced to char-based, and the view always
      // counts as selected.
      override fun shouldBackButtonBeMappedToEscape(): Boolean = false
      override fun shouldEnforceCharBasedInput(): Boolean = false
      override fun shouldUseCtrlSpaceWorkaround(): Boolean = false
      override fun isTerminalViewSelected(): Boolean = true
      override fun copyModeChanged(copyMode: Boolean) = Unit

      // Start the cursor blinker once the emulator exists, then replay buffered output.
      override fun onEmulatorSet() {
        terminalView.setTerminalCursorBlinkerRate(CURSOR_BLINK_RATE_MS)
        terminalView.setTerminalCursorBlinkerState(true, true)
        // Must run after the emulator exists, since write only appends directly once
        // session.emulator is non-null.
        flushPendingOutput()
      }

      // Returning false leaves keys and code points to the view's own handling.
      override fun onKeyDown(
        keyCode: Int,
        e: KeyEvent,
        session: TerminalSession,
      ): Boolean = false
      override fun onKeyUp(
        keyCode: Int,
        e: KeyEvent,
      ): Boolean = false
      // Sticky modifiers come from the JS-controlled flags; Fn and Shift are never reported as
      // held.
      override fun readControlKey(): Boolean = stickyCtrl
      override fun readAltKey(): Boolean = stickyAlt
      override fun onCodePoint(
        codePoint: Int,
        ctrlDown: Boolean,
        session: TerminalSession,
      ): Boolean = false
      override fun onLongPress(event: MotionEvent): Boolean = false
      override fun readFnKey(): Boolean = false
      override fun readShiftKey(): Boolean = false

      override fun logInfo(
        tag: String?,
        message: String?,
      ) {
        Log.i(tag ?: TAG, message ?: "")
      }

      override fun logWarn(
        tag: String?,
        message: String?,
      ) {
        Log.w(tag ?: TAG, message ?: "")
      }

      override fun logError(
        tag: String?,
        message: String?,
      ) {
        Log.e(tag ?: TAG, message ?: "")
      }

      override fun logDebug(
        tag: String?,
        message: String?,
      ) {
        Log.d(tag ?: TAG, message ?: "")
      }

      override fun logVerbose(
        tag: String?,
        message: String?,
      ) {
        Log.v(tag ?: TAG, message ?: "")
      }

      override fun logStackTraceWithMessage(
        tag: String?,
        message: String?,
        e: Exception?,
      ) {
        Log.e(tag ?: TAG, message ?: "", e)
      }

      override fun logStackTrace(
        tag: String?,
        e: Exception?,
      ) {
        Log.e(tag ?: TAG, "", e)
      }
    }

  internal val terminalView: TerminalView =
    TerminalView(context, null).apply {
      setTerminalViewClient(viewClient)
      // The size is converted from sp to whole pixels before it reaches the view.
      setTextSize(spToPx(DEFAULT_TEXT_SIZE_SP))
      setTypeface(Typeface.MONOSPACE)
      isFocusable = true
      isFocusableInTouchMode = true
      // The screen stays on while this terminal view is shown.
      keepScreenOn = true
      // The session is attached last, after the client, size and typeface are set.
      attachSession(this@JohanTerminalView.session)
    }

  init {
    // The padding is given in dp and converted per display, so the terminal is inset from the
    // container edges.
    setPadding(dpToPx(HORIZONTAL_PADDING_DP), dpToPx(VERTICAL_PADDING_DP), dpToPx(HORIZONTAL_PADDING_DP), dpToPx(VERTICAL_PADDING_DP))
    setBackgroundColor(Color.parseColor(DEFAULT_BACKGROUND))
    terminalView.setBackgroundColor(Color.parseColor(DEFAULT_BACKGROUND))
    // The terminal fills the container's space inside the padding.
    addView(terminalView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
  }

  fun write(data: String) {
    // Once output has failed, the view stays failed until reset().
    if (outputFailed) throw IllegalStateException("terminal_output_overflow")
    // Encoded once, so the buffered and the direct paths both carry the same UTF-8 bytes.
    val bytes = data.toByteArray(StandardCharsets.UTF_8)
    if (session.emulator == null) {
      // Until the emulator exists, hold output and replay it from onEmulatorSet
      // (flushPendingOutput). A full buffer throws rather than dropping bytes.
      if (!pendingOutput.append(bytes)) {
        outputFailed = true
        throw IllegalStateException("terminal_output_overflow")
      }
      return
    }
    // The redraw is queued with post rather than run inline after appending.
    session.appendToEmulator(bytes, bytes.size)
    terminalView.post { terminalView.onScreenUpdated() }
  }

  private fun flushPendingOutput() {
    // take drains the buffer; when nothing was held, nothing is appended or redrawn.
    val pending = pendingOutput.take()
    if (pending.isEmpty()) return
    session.appendToEmulator(pending, pending.size)
    terminalView.post { terminalView.onScreenUpdated() }
  }

  fun reset() {
    // Output still held in the buffer is discarded, not replayed, and the failed latch is lifted
    // before the session itself resets.
    pendingOutput.reset()
    outputFailed = false
    session.reset()
    // Re-enable the cursor blinker after the reset.
    terminalView.setTerminalCursorBlinkerState(true, true)
  }

  // Applies a text size set from JS; an unchanged value is ignored.
  fun setTextSizeSp(sp: Int) {
    if (sp == textSizeSp) return
    // The value is clamped, so 40 becomes 32. Unlike pinch zoom, this path sends no
    // onTextSizeChanged event.
    applyTextSizeSp(sp)
  }

  // Applies a font family: bundled fonts load from assets; 'system', 'monospace',
  // empty and unknown names fall back to monospace.
  fun setFontFamily(name: String?) {
    // Example: "FiraCode-Regular" loads fonts/FiraCode-Regular.ttf, "Courier" has no entry and
    // gets monospace, and an asset that fails to load is logged and also gets monospace.
    terminalView.setTypeface(
      when (name) {
        null, "", "system", "monospace" -> {
          Typeface.MONOSPACE
        }

        else -> {
          BUNDLED_FONT_ASSETS[name]?.let { assetPath ->
            try {
              Typeface.createFromAsset(context.assets, assetPath)
            } catch (e: Exception) {
              Log.w(TAG, "setFontFamily: failed to load bundled font '$name'", e)
              Typeface.MONOSPACE
            }
          } ?: Typeface.MONOSPACE
        }
      },
    )
  }

  // Sets how many scrollback lines the session retains, clamped to 100..50000.
  fun setTranscriptRows(rows: Int) =
    session.setTranscriptRows(rows.coerceIn(100, 50000))

  // Block/underline/bar; the screen is refreshed so the new shape shows at once.
  fun setCursorStyle(style: String?) {
    // Any other value, including null, selects the block cursor.
    cursorStyle =
      when (style) {
        "underline" -> TerminalEmulator.TERMINAL_CURSOR_STYLE_UNDERLINE
        "bar" -> TerminalEmulator.TERMINAL_CURSOR_STYLE_BAR
        else -> TerminalEmulator.TERMINAL_CURSOR_STYLE_BLOCK
      }
    // With no emulator yet, only the field is stored; getTerminalCursorStyle hands it over later.
    session.emulator?.setCursorStyle()
    terminalView.onScreenUpdated()
  }

  // Applies a color scheme live without re-creating the view.
  fun setColors(colors: Map<String, String>?) {
    // A null map yields empty properties. COLOR_SCHEME is a class-level static, so the update
    // reaches every session that reads it.
    val properties = Properties()
    colors?.forEach { (key, value) -> properties[key] = value }
    try {
      TerminalColors.COLOR_SCHEME.updateWith(properties)
    } catch (e: IllegalArgumentException) {
      Log.w(TAG, "Invalid terminal color scheme", e)
      // On an invalid scheme the method returns early, so neither the emulator colors nor the
      // background are touched.
      return
    }
    // Reset the emulator's colors to the updated scheme.
    session.emulator?.mColors?.reset()
    // A background that fails to parse is ignored silently, and the container keeps its old color.
    colors?.get("background")?.let { bg ->
      runCatching { Color.parseColor(bg) }.getOrNull()?.let {
        setBackgroundColor(it)
        terminalView.setBackgroundColor(it)
      }
    }
    terminalView.onScreenUpdated()
  }

  fun setStickyCtrl(value: Boolean) {
    // Takes effect on the next modifier read by the view; there is no redraw.
    stickyCtrl = value
  }

  fun setStickyAlt(value: Boolean) {
    stickyAlt = value
  }

  /**
   * False hides the keyboard at once; true shows it only if the terminal already has focus.
   */
  fun setShowSoftInputOnFocus(value: Boolean) {
    showSoftInputOnFocus = value
    if (!value) {
      hideSoftKeyboard()
    } else if (terminalView.isFocused) {
      showSoftKeyboard()
    }
  }

  private fun applyTextSizeSp(sp: Int) {
    // Clamped to 8..32 sp, so every path that sets the size stays in range.
    textSizeSp = sp.coerceIn(MIN_TEXT_SIZE_SP, MAX_TEXT_SIZE_SP)
    terminalView.setTextSize(spToPx(textSizeSp))
  }

  /**
   * Truncates: 13 sp at a scale of 2.0 gives 26 px, and in dpToPx 10 dp at a density of 2.75 gives
   * 27.
   */
  private fun spToPx(sp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics).toInt()

  private fun dpToPx(dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

  private fun showSoftKeyboard() {
    // If focus can't be taken, no keyboard request is made.
    if (!showSoftInputOnFocus || !terminalView.requestFocus()) return
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
      ?.showSoftInput(terminalView, 0)
  }

  private fun hideSoftKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
      ?.hideSoftInputFromWindow(terminalView.windowToken, 0)
  }

  companion object {
    private const val TAG = "JohanTerminal"
    private const val DEFAULT_TEXT_SIZE_SP = 13
    private const val MIN_TEXT_SIZE_SP = 8
    private const val MAX_TEXT_SIZE_SP = 32
    private const val DEFAULT_BACKGROUND = "#0B0D10"
    /**
     * The default lies inside the 100..50000 range that setTranscriptRows enforces.
     */
    private const val DEFAULT_TRANSCRIPT_ROWS = 20000
    private const val CURSOR_BLINK_RATE_MS = 600
    private const val HORIZONTAL_PADDING_DP = 10
    private const val VERTICAL_PADDING_DP = 6

    // 'system'/'monospace' intentionally aren't entries: they resolve to
    // Typeface.MONOSPACE via the `when` branch in setFontFamily.
    private val BUNDLED_FONT_ASSETS =
      mapOf(
        "JetBrainsMono-Regular" to "fonts/JetBrainsMono-Regular.ttf",
        "IBMPlexMono-Regular" to "fonts/IBMPlexMono-Regular.ttf",
        "FiraCode-Regular" to "fonts/FiraCode-Regular.ttf",
      )

    // Device Attributes (DA1/DA2) reply: ESC [ ?|> <params> c
    private val DA_RESPONSE_REGEX: Regex = Regex("\u001B\\[[?>][0-9;]*c")
  }
}
