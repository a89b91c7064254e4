/*
 * Tests the terminal view that wraps a Termux TerminalView: output buffering before layout, events
 * sent to JavaScript, and how props take effect. Properties initialize in declaration order, so
 * the activity is set up before the view is created, and tv is the view's first child. The
 * emulator exists only after layout, so output written earlier is held and replayed once layout
 * runs. Keys and pinches go straight to tv, and events are read back from the host's recorded view
 * events by name.
 */
package expo.modules.johanterminal

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.inputmethod.InputMethodManager
import com.meldazo.app.MainActivity
import com.termux.view.TerminalView
import expo.modules.ExpoHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JohanTerminalViewTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val view = ExpoHost.createView("JohanTerminal") as JohanTerminalView
  private val tv = view.getChildAt(0) as TerminalView

  private fun emulator() = view.session.emulator!!

  private fun layout() {
    // An exact 800 by 800 size gives the emulator a fixed column and row count to work from.
    val spec = MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY)
    view.measure(spec, spec)
    view.layout(0, 0, 800, 800)
  }

  private fun write(s: String) = ExpoHost.callView(view, "write", s)

  private fun prop(name: String, value: Any?) = ExpoHost.setProp(view, name, value)

  private fun events(name: String) = ExpoHost.viewEvents.filter { it.name == name }.map { it.body }

  /**
   * Sends only the key-down event, which is enough to produce terminal input.
   */
  private fun key(code: Int) = tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

  // Two fingers around x=400, put down `spans[0]` apart, then moved to each further span.
  private fun pinch(vararg spans: Int) {
    spans.forEachIndexed { i, span ->
      val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
      // Pointer 0 sits at 400 - span/2 and pointer 1 at 400 + span/2, so the distance between them
      // equals span.
      val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 400f + (it * 2 - 1) * span / 2f } }
      fun send(action: Int, n: Int) = tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
      if (i > 0) {
        send(MotionEvent.ACTION_MOVE, 2)
      } else {
        send(MotionEvent.ACTION_DOWN, 1)
        // The pointer index is shifted into the action bits so this event reports pointer 1 going
        // down.
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
      }
    }
  }

  @Test
  fun outputIsHeldUntilTheEmulatorExistsAndOverflowLastsUntilReset() {
    // Writing 1 shl 20 = 1048576 characters before layout is accepted, but the next write
    // overflows the hold buffer.
    write("x".repeat(1 shl 20))
    // Even an empty write keeps failing, so the overflow stays until reset clears it.
    for (s in listOf("y", "")) {
      assertEquals("terminal_output_overflow", assertThrows(CodedException::class.java) { write(s) }.message)
    }
    ExpoHost.callView(view, "reset")
    write("hello")
    // Output is still held, because no layout has created the emulator yet.
    assertNull(view.session.emulator)
    layout()
    assertEquals("hello", emulator().transcriptText)
    write(" world\nnext")
    assertEquals("hello world\nnext", emulator().transcriptText)
  }

  @Test
  fun eventsReachJavaScript() {
    layout()
    // The first layout reports its size exactly once.
    assertEquals(listOf(mapOf("cols" to emulator().columns, "rows" to emulator().rows)), events("onResize"))
    // Two device-attribute queries, a bell, an OSC 0 title and an OSC 2 empty title ended by ST;
    // the onData check below shows the terminal's replies to the queries are not sent on as data.
    write("\u001B[c\u001B[>c\u0007\u001B]0;hi\u0007\u001B]2;\u001B\\")
    key(KeyEvent.KEYCODE_A)
    activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "p\nq"))
    key(KeyEvent.KEYCODE_PASTE)
    // A pasted newline reaches the session as a carriage return, as terminals send Enter.
    assertEquals(listOf(mapOf("data" to "a"), mapOf("data" to "p\rq")), events("onData"))
    assertEquals(1, events("onBell").size)
    assertEquals(listOf(mapOf("title" to "hi"), mapOf("title" to "")), events("onTitleChanged"))
    // 1.08 and 1.074 each stay inside the threshold but add up; then a pinch in, then one at the top.
    pinch(400, 500, 540, 580)
    // Pinching in from the enlarged size steps the text size down once.
    pinch(600, 500, 400)
    prop("textSize", 32)
    // After textSize is set to the top value, 32, an outward pinch produces no event, and setting
    // the prop produces none either.
    pinch(400, 500, 600)
    assertEquals(listOf(mapOf("textSize" to 14), mapOf("textSize" to 13)), events("onTextSizeChanged"))
  }

  @Test
  fun propsApply() {
    layout()
    prop("textSize", 40)
    // 40 is clamped down to 32, and 2 below is raised to 8.
    assertEquals(32f, tv.textPaint.textSize)
    prop("textSize", 2)
    assertEquals(8f, tv.textPaint.textSize)
    for (name in listOf("system", "Unknown")) {
      prop("fontFamily", "FiraCode-Regular")
      // A font name is loaded from the fonts asset folder as a .ttf file.
      assertEquals("fonts/FiraCode-Regular.ttf", shadowOf(tv.textPaint.typeface).fontDescription.familyName)
      prop("fontFamily", name)
      // Both "system" and an unknown name fall back to monospace, and each fallback is checked
      // right after a custom font was applied.
      assertSame(Typeface.MONOSPACE, tv.textPaint.typeface)
    }
    prop("transcriptRows", 5)
    // transcriptRows is clamped to the range 100 to 50000.
    assertEquals(100, emulator().transcriptRows)
    prop("transcriptRows", 60000)
    assertEquals(50000, emulator().transcriptRows)
    for ((name, style) in listOf("underline" to 1, "bar" to 2, "block" to 0)) {
      prop("cursorStyle", name)
      assertEquals(style, emulator().cursorStyle)
    }
    for (color1 in listOf("#fff", "bad")) {
      // The second pass pairs an invalid color with a new black background.
      prop("colors", mapOf("background" to if (color1 == "bad") "#000000" else "#123456", "color1" to color1))
      // The background stays 0xff123456 in both passes, so one invalid entry makes the whole
      // colors map ignored.
      assertEquals(0xff123456.toInt(), (view.background as ColorDrawable).color)
      // -1 is 0xFFFFFFFF, opaque white, which is what "#fff" sets; the invalid value leaves that
      // white in place.
      assertEquals(-1, emulator().mColors.mCurrentColors[1])
    }
    prop("stickyCtrl", true)
    key(KeyEvent.KEYCODE_C)
    prop("stickyCtrl", false)
    prop("stickyAlt", true)
    key(KeyEvent.KEYCODE_C)
    // Sticky Ctrl turns C into the control byte 0x03, and sticky Alt adds an ESC prefix.
    assertEquals(listOf(mapOf("data" to "\u0003"), mapOf("data" to "\u001Bc")), events("onData"))
    val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java)!!)
    tv.requestFocus()
    // The view must already have focus for this prop to show the keyboard.
    prop("showSoftInputOnFocus", true)
    assertTrue(keyboard.isSoftInputVisible)
    prop("showSoftInputOnFocus", false)
    assertFalse(keyboard.isSoftInputVisible)
  }
}
