/*
 * Holds the app's version, read once from the package manager by init, and answers device
 * questions from Build and system services. It reports whether the device is a TV, whether it is a
 * tablet with a KF model code, and a readable device name.
 */
package app.marquee.android

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat

/** Build identity (version name + code), read from the installed package, and device facts. */
object BuildInfo {
  /**
   * These defaults stand if init is never called or the lookup throws. The setters are private, so
   * only init changes them.
   */
  var versionName = "1.0.0"; private set
  var versionCode = 1L; private set

  /** Fire tablet/TV model code -> marketing name. Unlisted Amazon models fall back on their KF/AFT prefix. */
  private val amazonNames = mapOf(
    "KFTUWI" to "Fire HD 10 (2023)", "KFTRWI" to "Fire HD 10 (2021)", "KFTRPWI" to "Fire HD 10 Plus (2021)",
    "KFMAWI" to "Fire HD 10 (2019)", "KFSUWI" to "Fire HD 10 (2017)", "KFSNWI" to "Fire Max 11",
    "KFRAWI" to "Fire HD 8 (2022)", "KFRAPWI" to "Fire HD 8 Plus (2022)", "KFONWI" to "Fire HD 8 (2020)",
    "KFKAWI" to "Fire HD 8 (2018)", "KFDOWI" to "Fire HD 8 (2017)", "KFGIWI" to "Fire HD 8 (2016)",
    "KFQUWI" to "Fire 7 (2022)", "KFMUWI" to "Fire 7 (2019)", "KFAUWI" to "Fire 7 (2017)",
    "AFTMM" to "Fire TV Stick 4K", "AFTKA" to "Fire TV Stick 4K Max", "AFTKM" to "Fire TV Stick 4K (2nd gen)",
    "AFTKRT" to "Fire TV Stick 4K Max (2nd gen)", "AFTSSS" to "Fire TV Stick", "AFTSS" to "Fire TV Stick Lite",
    "AFTT" to "Fire TV Stick", "AFTR" to "Fire TV Cube", "AFTGAZL" to "Fire TV Cube", "AFTN" to "Fire TV",
  )

  fun init(ctx: Context) {
    try {
      val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      versionName = pi.versionName ?: versionName
      // PackageInfoCompat returns the long version code on every API level.
      versionCode = PackageInfoCompat.getLongVersionCode(pi)
    } catch (_: Exception) {}
  }

  fun isTv(ctx: Context): Boolean {
    val pm = ctx.packageManager
    // Any one of three signals is enough: television UI mode, the leanback feature, or the vendor
    // TV feature string. A missing UiModeManager makes only the first one false.
    return (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
      ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
      || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
      || pm.hasSystemFeature("amazon.hardware.fire_tv")
  }

  // Amazon tablets have model codes starting with KF.
  fun isFireTablet() = Build.MANUFACTURER.equals("Amazon", true) && Build.MODEL.startsWith("KF")

  /** Whether direct video is to be avoided on this device (a Fire tablet). */
  val directVideoUnsafe: Boolean get() = isFireTablet()

  /** The name of this device: an Amazon model code mapped to its marketing name ("Fire HD 10 (2023)"),
   *  else the capitalized manufacturer and the model. */
  val deviceName: String
    get() {
      if (Build.MANUFACTURER.equals("Amazon", true)) {
        // An exact model lookup comes first, then the prefix labels. For example, an unlisted KF
        // model gets the tablet label with its code in parentheses.
        amazonNames[Build.MODEL]?.let { return it }
        if (Build.MODEL.startsWith("KF")) return "Fire tablet (${Build.MODEL})"
        if (Build.MODEL.startsWith("AFT")) return "Fire TV (${Build.MODEL})"
      }
      // The capitalized manufacturer is used for the fallback name on devices from any other
      // maker, and for the vendor's models that match neither prefix.
      val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
      // Avoids repeating the maker. For example, manufacturer "acme" with model "Acme One" gives
      // "Acme One", and model "X1" gives "Acme X1".
      return if (Build.MODEL.startsWith(m, ignoreCase = true)) Build.MODEL else "$m ${Build.MODEL}"
    }
}
