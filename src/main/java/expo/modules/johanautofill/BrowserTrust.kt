package expo.modules.johanautofill

import android.content.Context
import android.content.pm.SigningInfo

object BrowserTrust {
  enum class Status { TRUSTED, UNVERIFIED, NONE }

  fun check(context: Context, packageName: String): Status = TODO()

  fun isTrustedSigner(packageName: String, signingInfo: SigningInfo): Boolean = TODO()
}
