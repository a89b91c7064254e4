/*
 * A capped, synchronized byte buffer: writers append until the cap is reached, and take drains
 * everything at once.
 */
package expo.modules.johanterminal

import java.io.ByteArrayOutputStream

/** Holds terminal output written before the emulator exists, up to [MAX_BYTES]. */
class PendingTerminalOutput {
  private val buffer = ByteArrayOutputStream()

  /** Returns false, storing nothing, when [bytes] would take the buffer past its cap. */
  @Synchronized
  fun append(bytes: ByteArray): Boolean {
    // The sizes are summed as a Long so they cannot overflow. With 1,048,000 bytes held, appending
    // 1,000 gives 1,049,000, which is over 1,048,576, so the whole chunk is refused.
    if (buffer.size().toLong() + bytes.size > MAX_BYTES) return false
    buffer.write(bytes)
    return true
  }

  /** Everything held, in order; the buffer is empty afterwards. */
  @Synchronized
  fun take(): ByteArray = buffer.toByteArray().also { buffer.reset() }

  @Synchronized
  fun reset() = buffer.reset()

  companion object {
    const val MAX_BYTES = 1024 * 1024
  }
}
