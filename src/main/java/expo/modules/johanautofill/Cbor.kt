package expo.modules.johanautofill

import java.io.ByteArrayOutputStream

/**
 * Tiny CBOR encoder covering the subset we need:
 *
 *   - major type 0  : unsigned int
 *   - major type 1  : negative int
 *   - major type 2  : byte string
 *   - major type 3  : text string
 *   - major type 5  : map (with definite length)
 *
 * Map entries are written in the order given; there is no automatic key sort,
 * so callers must provide pre-sorted entries via [map] when canonical output
 * is required.
 */
object Cbor {
  /**
   * A negative n is written as major type 1 carrying -1 - n, computed in Long. For example, -1
   * gives 0x20 and -10 gives 0x29.
   */
  fun int(value: Int): ByteArray = if (value >= 0) head(major = 0, value = value.toLong()) else head(major = 1, value = -1L - value)

  fun bytes(value: ByteArray): ByteArray = head(major = 2, value = value.size.toLong()) + value

  fun text(value: String): ByteArray {
    val v = value.toByteArray(Charsets.UTF_8)
    // The length is the UTF-8 byte count, not the character count. For example, "é" gives the
    // header 0x62.
    return head(major = 3, value = v.size.toLong()) + v
  }

  /**
   * Encode a CBOR map from already-encoded key/value byte pairs, e.g. the
   * output of [text]/[int]/[bytes].
   */
  fun map(entries: List<Pair<ByteArray, ByteArray>>): ByteArray {
    val out = ByteArrayOutputStream()
    // The header counts pairs, not keys plus values. Two entries give 0xA2.
    out.write(head(major = 5, value = entries.size.toLong()))
    for ((k, v) in entries) {
      out.write(k)
      out.write(v)
    }
    return out.toByteArray()
  }

  private fun head(major: Int, value: Long): ByteArray {
    // The major type occupies the top three bits of the initial byte.
    val mt = major shl 5
    return when {
      // Values below 24 fit in the low five bits. Larger values follow in 1, 2 or 4 big-endian
      // bytes. For example, 100 gives 0x18 0x64 and 500 gives 0x19 0x01 0xF4.
      value < 24 -> byteArrayOf((mt or value.toInt()).toByte())
      value < 256 -> byteArrayOf((mt or 24).toByte(), value.toByte())
      value < 65536 -> byteArrayOf(
        (mt or 25).toByte(),
        (value shr 8).toByte(),
        value.toByte(),
      )
      else -> byteArrayOf(
        (mt or 26).toByte(),
        (value shr 24).toByte(),
        (value shr 16).toByte(),
        (value shr 8).toByte(),
        value.toByte(),
      )
    }
  }
}
