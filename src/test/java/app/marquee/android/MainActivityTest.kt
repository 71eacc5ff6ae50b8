/*
 * Drives MainActivity under Robolectric against local HTTP servers made by serve, all closed after
 * each test. The tests act as the user or the page: fill types into the open form and presses its
 * positive button, op sends a message as the page through FakePage, and got reads back what the
 * page was sent, by type. Sign-in, probing and the kit run on background threads, so the tests
 * wait with waitFor for the screen to change rather than idling once.
 */
package app.marquee.android

import android.app.Activity
import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import com.sun.net.httpserver.HttpExchange
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * A path and its handler; the handler gets the exchange and the request body and returns a status
 * and a body.
 */
typealias Route = Pair<String, (HttpExchange, String) -> Pair<Int, String>>

/**
 * Port 0 gets a free port, and the socket is closed before returning, so nothing in the test
 * listens there.
 */
fun deadUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
fun bearer(x: HttpExchange): String? = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFeature::class, ShadowCompat::class])
class MainActivityTest {
  // The application's store, the same one MainActivity reads, so saved servers set up here are
  // what it starts with.
  private val store get() = (RuntimeEnvironment.getApplication() as RetroJunkApp).store
  private val servers = mutableListOf<TestServer>()
  private val page = FakePage()
  private val ok: Route = "/" to { _, _ -> 200 to "<html></html>" }
  // Accepts only the password "pw", answering with a token, a user and server details; any other
  // password gets 401.
  private val login: Route = "/api/auth/login" to { _, body ->
    if (JSONObject(body).getString("password") == "pw") 200 to """{"token":"tok","user":{"name":"Ann"},"server":{"id":"s1","name":"Den"}}"""
    else 401 to """{"error":"bad"}"""
  }

  // The shadows' static state would otherwise carry over between tests.
  @Before fun reset() { ShadowCompat.listener = null; ShadowFeature.documentStart = false }
  @After fun close() = servers.forEach { it.close() }

  private fun serve(vararg routes: Route) = TestServer(mapOf(*routes)).also { servers.add(it) }
  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
  private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
  // Null when the latest dialog has no item list.
  private fun items() = shadowOf(dialog()).items?.map { it.toString() }
  private fun loaded(a: MainActivity): String? = shadowOf(a.web).lastLoadedUrl
  private fun fill(vararg text: String) {
    val form = shadowOf(dialog()).view as ViewGroup
    text.forEachIndexed { i, t -> (form.getChildAt(i) as EditText).setText(t) }
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
  }
  private fun op(a: MainActivity, op: String, vararg kv: Pair<String, Any>) =
    page.send(JSONObject().put("op", op).apply { kv.forEach { put(it.first, it.second) } }, a.web)
  private fun got(type: String) = page.got.filter { it.optString("type") == type }

  /** A MainActivity showing a saved server's page, which has said hello. */
  private fun connected(): ActivityController<MainActivity> {
    val s = serve(ok)
    store.upsert(Server(name = "Den", home = mutableListOf(s.url), token = "tok"))
    val c = start()
    waitFor { loaded(c.get()) != null }
    page.hello(c.get().web)
    return c
  }

  @Test fun signsInAndConnects() {
    val s = serve(ok, login)
    val a = start().get()
    // The values go to the form's children in order: address, user name, password.
    fill(s.url, "ann", "pw")
    waitFor { loaded(a) != null }
    val saved = store.all().single()
    // Name, id, token and user come from the login answer; lastUrl is the address that was loaded.
    assertEquals(listOf("Den", "s1", "tok", "Ann", s.url), listOf(saved.name, saved.serverId, saved.token, saved.user, saved.lastUrl))
    assertEquals(listOf(s.url), saved.home)
    assertEquals(s.url, loaded(a))
    assertEquals("Bearer tok", shadowOf(a.web).lastAdditionalHttpHeaders["Authorization"])
    // The bridge is installed for exactly the loaded page's origin.
    assertEquals(setOf(s.url), ShadowCompat.origins)
  }

  @Test fun signInRefusals() {
    val s = serve(ok, login)
    start()
    // A blank address is refused before any request, so the toast is there at once.
    fill(" ", "ann", "pw")
    assertEquals("Enter your server's address, such as 192.168.1.20:8096.", ShadowToast.getTextOfLatestToast())
    fill(s.url, "ann", "nope")
    waitFor { ShadowToast.getTextOfLatestToast() == "The user name or password is wrong." }
    val dead = deadUrl()
    fill(dead, "ann", "pw")
    waitFor { ShadowToast.getTextOfLatestToast() == "The server at $dead can't be reached." }
    // After all three refusals the form is still up and nothing has been saved.
    assertTrue(dialog().isShowing)
    assertTrue(store.all().isEmpty())
  }

  @Test fun connectsHomeFirst() {
    val home = serve(ok)
    val proxy = serve(ok) // answers for any other host, so the away address is up too
    // With every other host answering through the proxy, the home address wins only by being tried
    // first.
    System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", proxy.url.substringAfterLast(':'))
    try {
      // Here the home address is known only as lastUrl; the away host cannot be resolved and is
      // reached through the proxy.
      store.upsert(Server(name = "Den", away = "http://den.example.com", lastUrl = home.url))
      val a = start().get()
      waitFor { loaded(a) != null }
      assertEquals(home.url, loaded(a))
    } finally { System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort") }
  }

  @Test fun switchesAndForgets() {
    val a = connected().get()
    val other = serve(ok)
    store.upsert(Server(name = "Two", home = mutableListOf(other.url)))
    op(a, "switchServer")
    // Item 1 is "Two"; connecting to it records it as last used.
    assertEquals(listOf("Den", "Two", "Add server"), items())
    shadowOf(dialog()).clickOnItem(1)
    waitFor { loaded(a) == other.url }
    op(a, "switchServer")
    val list = dialog().listView
    // "Two" was used last and now lists first, so the long press on item 0 forgets it and "Den"
    // remains.
    list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
    assertEquals(listOf("Den"), store.all().map { it.name })
    assertEquals(listOf("Den", "Add server"), items())
  }

  @Test fun offlineLinksWhenUnreachable() {
    // The linked server hands out a ticket only for the bearer key "lk", which only link 7
    // carries.
    val link = serve(ok, "/api/link/ticket" to { x, _ -> if (bearer(x) == "lk") 200 to """{"ticket":"t1"}""" else 401 to "" })
    val home = serve("/api/links/offline-kit" to { _, _ ->
      200 to """{"server":{"name":"Den"},"links":[{"id":7,"name":"Pal","url":"${link.url}","key":"lk"},{"id":8,"name":"Old","url":"${link.url}"}]}""" })
    // The server's own home address is dead, so start must fall back to the kit.
    val s = store.upsert(Server(name = "Den", home = mutableListOf(deadUrl()), token = "tok"))
    // The kit is synced directly from a reachable address before the activity starts.
    assertTrue(OfflineKit(RuntimeEnvironment.getApplication()).sync(s, home.url))
    val a = start().get()
    waitFor { ShadowDialog.getLatestDialog() != null }
    assertEquals(listOf("Pal (on)", "Old (no key yet)"), items())
    shadowOf(dialog()).clickOnItem(0)
    waitFor { loaded(a) != null }
    // Entering a linked server loads its enter URL with the ticket it issued.
    assertTrue(loaded(a)!!.startsWith("${link.url}/api/link/enter?ticket=t1&"))
    val list = dialog()
    @Suppress("DEPRECATION")
    assertTrue(shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, OfflineKit.SENTINEL))
    waitFor { dialog() !== list }
    shadowOf(dialog()).clickOnItem(1)
    // Link 8 has no key, so entering it fails and its message is shown.
    waitFor { shadowOf(dialog()).message?.startsWith("This phone has no key for Old") == true }
  }

  @Test fun unreachableWithoutKit() {
    store.upsert(Server(name = "Den", home = mutableListOf(deadUrl())))
    start()
    waitFor { ShadowDialog.getLatestDialog() != null }
    // Without a kit the plain unreachable dialog appears, offering to switch servers.
    assertEquals("Den can't be reached right now.", shadowOf(dialog()).message)
    assertEquals("Switch server", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
  }

  @Test fun mediaUpdatesAndActions() {
    val c = connected()
    val a = c.get()
    op(a, "media", "o" to JSONObject().put("title", "Song").put("playing", true))
    assertEquals("Song", MediaCenter.now?.title)
    // The media action goes through MediaCenter and onMediaAction to the page.
    MediaCenter.dispatch(MediaCenter.A_NEXT)
    waitFor { got("media").isNotEmpty() }
    assertEquals("next", got("media").single().getString("action"))
    // Destroying the activity releases its media entry.
    c.pause().stop().destroy()
    assertEquals(null, MediaCenter.now)
  }

  @Test fun prefsAndSettings() {
    val a = connected().get()
    op(a, "setPref", "k" to "maxHeight", "v" to 720)
    op(a, "setPref", "k" to "autoplay", "v" to false)
    op(a, "setPref", "k" to "decoding", "v" to "copy")
    // The values pass through setPref with their JSON types kept.
    assertEquals(listOf(720, false, "copy"), listOf(store.maxHeight, store.autoplay, store.decoding))
    op(a, "settings")
    // Children 3 and 5 of the settings column are the decoding and height groups.
    val col = shadowOf(dialog()).view as ViewGroup
    (col.getChildAt(3) as RadioGroup).getChildAt(3).performClick() // decoding: cpu
    (col.getChildAt(5) as RadioGroup).getChildAt(0).performClick() // height: 2160
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
    assertEquals("cpu", store.decoding)
    waitFor { got("prefs").size == 2 } // the hello's answer, then the push
    assertEquals(2160, got("prefs").last().getJSONObject("prefs").getInt("maxHeight"))
  }

  @Suppress("DEPRECATION")
  @Test fun backKey() {
    val a = connected().get()
    a.onBackPressed()
    waitFor { got("eval").isNotEmpty() }
    assertEquals("Escape", got("eval").single().getString("key"))
    op(a, "backHandled")
    // Idling a full second passes the 400 ms wait; the page answered, so the activity stays.
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    assertFalse(a.isFinishing)
    a.onBackPressed()
    // No answer this time, so the delayed fallback finishes the activity.
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    assertTrue(a.isFinishing)
    val b = start().get() // no page connected: back leaves at once
    b.onBackPressed()
    assertTrue(b.isFinishing)
  }

  @Test fun videoAndLeaving() {
    val c = connected()
    val a = c.get()
    // A URL where nothing listens; the test waits for an error message to reach the page.
    op(a, "play", "o" to JSONObject().put("url", deadUrl()))
    waitFor { got("error").isNotEmpty() }
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS) // time-pos reports are spaced out
    op(a, "cmd", "c" to JSONObject("""{"seek":[30,"absolute"]}"""))
    // A seek to 30 must come back as a time-pos report of 30.0.
    waitFor { got("prop").any { it.getString("name") == "time-pos" && it.getDouble("value") == 30.0 } }
    c.pause().stop()
    waitFor { got("leave").isNotEmpty() }
    // Leaving posts "leave", and the test expects a pause report, which onStop triggers when
    // pauseOnLeave is on.
    assertTrue(got("prop").any { it.getString("name") == "pause" && it.getBoolean("value") })
  }

  @Suppress("DEPRECATION")
  @Test fun gamePlayerRoundTrip() {
    val a = connected().get()
    // The digits in the path become the game id 42 and the path is joined to the page's origin.
    op(a, "openPlayer", "path" to "/games/42/play")
    val started = shadowOf(a).nextStartedActivityForResult
    val origin = originOf(loaded(a)!!)
    assertEquals(GameActivity::class.java.name, started.intent.component!!.className)
    assertEquals(listOf(origin, "tok", 42L, "$origin/games/42/play"),
      listOf(started.intent.getStringExtra("origin"), started.intent.getStringExtra("token"), started.intent.getLongExtra("id", 0), started.intent.getStringExtra(Games.EXTRA_WEB_URL)))
    val g = Robolectric.buildActivity(GameActivity::class.java, started.intent).setup().get()
    g.onBackPressed()
    val menu = shadowOf(g).nextStartedActivityForResult
    assertEquals(GameMenuActivity::class.java.name, menu.intent.component!!.className)
    // Restart keeps the game running; Quit finishes it with RESULT_WEB.
    shadowOf(g).receiveResult(menu.intent, GameMenuActivity.RESULT_RESET, null)
    assertFalse(g.isFinishing)
    shadowOf(g).receiveResult(menu.intent, GameMenuActivity.RESULT_QUIT, null)
    assertTrue(g.isFinishing)
    assertEquals(Games.RESULT_WEB, shadowOf(g).resultCode)
    // The game's result is handed back to MainActivity, which loads the game's web page.
    shadowOf(a).receiveResult(started.intent, shadowOf(g).resultCode, shadowOf(g).resultIntent)
    assertEquals("$origin/games/42/play", loaded(a))
  }

  @Test fun gameMenuResults() {
    // Each menu button finishes the menu with its own code; Resume finishes with RESULT_CANCELED.
    for ((label, code) in listOf("Resume" to Activity.RESULT_CANCELED, "Restart game" to GameMenuActivity.RESULT_RESET, "Quit game" to GameMenuActivity.RESULT_QUIT)) {
      val m = Robolectric.buildActivity(GameMenuActivity::class.java).setup().get()
      val col = m.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
      (0 until col.childCount).map { col.getChildAt(it) }.first { it is Button && it.text == label }.performClick()
      assertTrue(m.isFinishing)
      assertEquals(code, shadowOf(m).resultCode)
    }
  }
}
