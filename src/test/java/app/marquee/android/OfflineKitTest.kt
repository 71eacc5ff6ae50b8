/*
 * Tests OfflineKit against two local servers. home plays the user's own server: it answers the
 * offline-kit request with the links in `links` and the status in `code`, and records each
 * request's "have" array. link plays a linked server that hands out tickets according to the
 * bearer value. Each test steers the answers by changing code and links before calling sync, view,
 * enter or usable.
 */
package app.marquee.android

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineKitTest {
  private val kit = OfflineKit(RuntimeEnvironment.getApplication())
  private val s = Server(name = "Den", token = "tok")
  private var code = 200
  private var links = ""
  /**
   * "k1" gets ticket "t 1", "blocked" gets 403 address_blocked, "odd" gets an empty object, and
   * any other value gets 401.
   */
  private val link = TestServer(mapOf("/api/link/ticket" to { x, _ ->
    when (bearer(x)) { "k1" -> 200 to """{"ticket":"t 1"}"""; "blocked" -> 403 to """{"error":"address_blocked"}"""; "odd" -> 200 to "{}"; else -> 401 to "" }
  }))
  /**
   * haves is declared below but is only read when a request arrives, by which time it is
   * initialized.
   */
  private val home = TestServer(mapOf("/api/links/offline-kit" to { _, body ->
    code to """{"server":{"name":"Den Server"},"user":{"name":"Ann"},"links":[$links]}""".also { haves.add(JSONObject(body).getJSONArray("have").toString()) }
  }))
  private val haves = mutableListOf<String>()
  @After fun close() { link.close(); home.close() }

  /**
   * When key is null the key field is left out entirely.
   */
  private fun link(id: Int, key: String?, extra: String = "", url: String = link.url) =
    """{"id":$id,"name":"L$id","url":"$url"${key?.let { ""","key":"$it"""" } ?: ""}$extra}"""

  @Test fun syncThrottlesAndRetriesAfter401() {
    // A Server with no token makes no request, since haves ends with one entry from the next call.
    assertFalse(kit.sync(Server(), home.url))
    assertTrue(kit.sync(s, home.url))
    // Throttled: no request is sent.
    assertFalse(kit.sync(s, home.url))
    assertEquals(1, haves.size)
    code = 401
    // The forced sync reaches the server (the second entry in haves), and the 401 clears the
    // throttle, so the unforced sync that follows is sent too (the third).
    assertFalse(kit.sync(s, home.url, force = true))
    code = 200
    assertTrue(kit.sync(s, home.url))
    assertEquals(3, haves.size)
  }

  @Test fun keepsKeysAndLibraries() {
    // Link 2's "bad host" URL keeps it out of the view. Library entries are cut to name, slug and
    // kind, and the non-object entry 3 is dropped.
    links = listOf(link(1, "k1", ""","libraries":[{"name":"Films","slug":"films","kind":"movies","x":1},3]"""), link(2, "k2", url = "bad host")).joinToString(",")
    assertTrue(kit.sync(s, home.url))
    val v = kit.view(s)!!
    assertEquals("Den Server", v.getString("name"))
    assertEquals("""[{"id":1,"name":"L1","ready":true,"libraries":[{"name":"Films","slug":"films","kind":"movies"}]}]""", v.getJSONArray("links").toString())
    assertFalse(v.toString().contains("k1"))
    // The server leaves out the key it knows the phone has, and its libraries when not known.
    links = link(1, null, ""","libraries":[]""")
    assertTrue(kit.sync(s, home.url, force = true))
    // The phone reports the ids whose keys it holds, and the kept key and libraries still serve.
    assertEquals("[1]", haves.last())
    assertEquals("Films", kit.view(s)!!.getJSONArray("links").getJSONObject(0).getJSONArray("libraries").getJSONObject(0).getString("name"))
    assertTrue(kit.enter(s, 1, "/").ok)
    // At another address the old key is not reused.
    links = link(1, null, url = link.url + "/")
    // The link's URL now differs by a trailing slash, so the stored key is not reused and the
    // server stops being usable.
    assertTrue(kit.sync(s, home.url, force = true))
    assertFalse(kit.usable(s))
  }

  @Test fun entersOrSaysWhy() {
    // Each link steers one outcome: ticket, blocked, 401, unreachable, no key, empty answer.
    links = listOf(link(1, "k1"), link(2, "blocked"), link(3, "gone"), link(4, "x", url = deadUrl()), link(5, null), link(6, "odd")).joinToString(",")
    kit.sync(s, home.url)
    val e = kit.enter(s, 1, "/home")
    // Query values are form-encoded: the space becomes "+" and "/" becomes "%2F".
    assertEquals("${link.url}/api/link/enter?ticket=t+1&to=%2F&back=%2Fhome&from=Den+Server", e.url)
    assertEquals(listOf(true, link.url, "L1"), listOf(e.ok, e.origin, e.name))
    // Ids 2 to 7. Id 7 is not in the list, which gives the last message.
    val why = (2..7).map { kit.enter(s, it, "/").also { r -> assertFalse(r.ok) }.error }
    assertTrue(why[0].startsWith("L2 isn't letting this phone in"))
    assertEquals(listOf("L3 is no longer shared with you.", "L4 is not answering right now.",
      "This phone has no key for L5 yet. It gets one the next time your own server is on.",
      "L6 could not open (it may need updating).", "That server isn't on this phone's list any more."), why.drop(1))
  }
}
