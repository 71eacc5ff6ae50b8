/*
 * Checks Bridge on a Robolectric WebView, with FakePage playing the page and ShadowCompat and
 * ShadowFeature as the configured shadows. One test shows that nothing reaches the page before its
 * hello and that installing for another origin drops the connection. The other shows that onPage
 * injects the script only for installed origins, and only when scripts cannot be registered at
 * document start.
 */
package app.marquee.android

import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFeature::class, ShadowCompat::class])
class BridgeTest {
  private val web = WebView(RuntimeEnvironment.getApplication())
  private val got = mutableListOf<JSONObject>()
  /**
   * The prefs supplier always gives theme "neon", so the hello's answer can be recognized; got
   * collects what the page sends to the app.
   */
  private val bridge = Bridge(web, { JSONObject().put("theme", "neon") }, { got.add(it) })
  private val page = FakePage()

  /**
   * The shadows keep their state in static fields, so each test starts from cleared values.
   */
  @Before fun reset() { ShadowCompat.listener = null; ShadowCompat.scripts = 0; ShadowFeature.documentStart = false }
  private fun sendBoth() {
    bridge.post(JSONObject().put("type", "leave")); bridge.pushPrefs()
    // Idling the main looper runs whatever the bridge posted.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test fun reachesThePageOnlyAfterHello() {
    bridge.install(setOf("http://h.example:1"))
    sendBoth()
    // Before hello both the leave and the prefs push are dropped, not queued.
    assertTrue(page.got.isEmpty()); assertFalse(bridge.isConnected)
    page.hello(web)
    assertEquals("neon", page.got.single().getJSONObject("prefs").getString("theme"))
    // The hello is answered with one prefs message and is also passed to the app's handler as op
    // "hello".
    assertEquals("hello", got.single().getString("op"))
    sendBoth()
    // Only the hello's prefs and the second pair arrive; the first pair never does.
    assertEquals(listOf("prefs", "leave", "prefs"), page.got.map { it.getString("type") })
    bridge.install(setOf("http://other.example:2"))
    assertFalse(bridge.isConnected)
  }

  @Test fun injectsOnPageOnlyAsFallbackForItsOrigins() {
    bridge.install(setOf("http://h.example:1"))
    bridge.onPage("http://other.example:2/x")
    assertNull(shadowOf(web).lastEvaluatedJavascript)
    bridge.onPage("http://h.example:1/x")
    assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("""var P = {"theme":"neon"}"""))
    ShadowFeature.documentStart = true
    val web2 = WebView(RuntimeEnvironment.getApplication())
    Bridge(web2, { JSONObject() }, {}).apply { install(setOf("http://h.example:1")); onPage("http://h.example:1/x") }
    // With document-start support the script is registered once through ShadowCompat, and onPage
    // evaluates nothing.
    assertEquals(1, ShadowCompat.scripts)
    assertNull(shadowOf(web2).lastEvaluatedJavascript)
  }
}
