/*
 * Starts the app under Robolectric, its host here: the real RetroJunkApp and MainActivity. When
 * -Daddress, -Duser and -Dpassword are given it fills in the sign-in form and signs in; then it
 * prints what the screen shows (the open dialog, the last message, the WebView's URL). Not a test:
 * run it by name, as README.md shows.
 */
package app.marquee.android

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    System.getProperty("address")?.let { address ->
      val form = ShadowDialog.getLatestDialog() as AlertDialog
      val fields = shadowOf(form).view as ViewGroup
      listOf(address, System.getProperty("user", ""), System.getProperty("password", ""))
        .forEachIndexed { i, t -> (fields.getChildAt(i) as EditText).setText(t) }
      form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
    // Background work (sign-in, connecting, the offline kit) posts its results to the main thread.
    repeat(System.getProperty("seconds", "5").toInt() * 10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    val d = ShadowDialog.getLatestDialog() as AlertDialog?
    println("== The screen ==")
    if (d != null && d.isShowing) {
      val s = shadowOf(d)
      println("Dialog: ${s.title}")
      s.message?.takeIf { it.isNotEmpty() }?.let { println("  $it") }
      d.listView?.adapter?.let { a -> (0 until a.count).forEach { println("  - ${a.getItem(it)}") } }
      (s.view as? ViewGroup)?.let { v -> (0 until v.childCount).forEach { println("  ${(v.getChildAt(it) as? EditText)?.hint ?: ""}: ____") } }
      listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).mapNotNull { d.getButton(it)?.text?.takeIf { t -> t.isNotEmpty() } }
        .forEach { println("  [$it]") }
    } else println("Dialog: none")
    println("Last message: ${ShadowToast.getTextOfLatestToast() ?: "none"}")
    println("WebView: ${shadowOf(activity.web).lastLoadedUrl ?: "nothing loaded"}")
  }
}
