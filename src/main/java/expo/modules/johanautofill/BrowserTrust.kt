/*
 * Keeps a fixed table of listed browser packages. Each entry holds the SHA-256 fingerprints of its
 * accepted signing certificates and the view id of its URL bar. The parser asks urlBarId which
 * view to read. check then sorts a caller into three cases: unlisted, listed but unverified, or
 * listed and signed by a listed certificate. The fingerprints use the same colon-separated
 * upper-case hex that fingerprint produces, so matching is a plain set lookup.
 */
package expo.modules.johanautofill

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import java.security.MessageDigest

/**
 * Decides whether a caller is one of the known browsers, and whether the installed package is
 * signed by that browser's publisher. Only then can a domain read out of its URL bar be trusted.
 */
object BrowserTrust {
  /**
   * NONE means the package is not listed. UNVERIFIED means it is listed but not installed, has no
   * signing info, or has no matching certificate. TRUSTED means a certificate matched.
   */
  enum class Status { TRUSTED, UNVERIFIED, NONE }

  private class Browser(val sha256: Set<String>, val urlBarId: String)

  // Package name -> SHA-256 of the publisher's signing certificate(s) and the URL bar's view id.
  private val browsers = mapOf(
    "com.android.chrome" to Browser(
      setOf("F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83"),
      "com.android.chrome:id/url_bar",
    ),
    "org.mozilla.firefox" to Browser(
      setOf("A7:8B:62:A5:16:5B:44:94:B2:FE:AD:9E:76:A2:80:D2:2D:93:7F:EE:62:51:AE:CE:59:94:46:B2:EA:31:9B:04"),
      "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
    ),
    "com.sec.android.app.sbrowser" to Browser(
      setOf(
        "C8:A2:E9:BC:CF:59:7C:2F:B6:DC:66:BE:E2:93:FC:13:F2:FC:47:EC:77:BC:6B:2B:0D:52:C1:1F:51:19:2A:B8",
        "34:DF:0E:7A:9F:1C:F1:89:2E:45:C0:56:B4:97:3C:D8:1C:CF:14:8A:40:50:D1:1A:EA:4A:C5:A6:5F:90:0A:42",
      ),
      "com.sec.android.app.sbrowser:id/location_bar_edit_text",
    ),
    "com.microsoft.emmx" to Browser(
      setOf("01:E1:99:97:10:A8:2C:27:49:B4:D5:0C:44:5D:C8:5D:67:0B:61:36:08:9D:0A:76:6A:73:82:7C:82:A1:EA:C9"),
      "com.microsoft.emmx:id/url_bar",
    ),
    "com.brave.browser" to Browser(
      setOf("9C:2D:B7:05:13:51:5F:DB:FB:BC:58:5B:3E:DF:3D:71:23:D4:DC:67:C9:4F:FD:30:63:61:C1:D7:9B:BF:18:AC"),
      "com.brave.browser:id/url_bar",
    ),
  )

  /** The URL bar's view id (idPackage:id/idEntry) of a known browser, null for any other package. */
  fun urlBarId(packageName: String): String? = browsers[packageName]?.urlBarId

  fun check(context: Context, packageName: String): Status {
    // An unlisted package is answered without asking the PackageManager.
    if (packageName !in browsers) return Status.NONE
    // A known browser that is not installed, or whose signer is not listed, stays unverified.
    val signingInfo = try {
      context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
    } catch (e: PackageManager.NameNotFoundException) {
      null
    } ?: return Status.UNVERIFIED
    return if (isTrustedSigner(packageName, signingInfo)) Status.TRUSTED else Status.UNVERIFIED
  }

  fun isTrustedSigner(packageName: String, signingInfo: SigningInfo): Boolean {
    val browser = browsers[packageName] ?: return false
    // With several signers all current ones are listed; with one, its rotation history is.
    val certificates = if (signingInfo.hasMultipleSigners()) {
      signingInfo.apkContentsSigners
    } else {
      signingInfo.signingCertificateHistory
    }
    // One match among the current signers or the rotation history is enough.
    return certificates.orEmpty().any { fingerprint(it.toByteArray()) in browser.sha256 }
  }

  /**
   * Returns the digest of the certificate's encoded bytes as 32 colon-joined pairs of upper-case
   * hex digits.
   */
  private fun fingerprint(certificate: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(certificate).joinToString(":") { "%02X".format(it) }
}
