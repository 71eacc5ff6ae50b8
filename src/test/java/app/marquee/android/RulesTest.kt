package app.marquee.android

import android.content.pm.PackageManager
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Net, Server, ServerStore, BuildInfo and HomeFirstComparator. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Test fun normalizesAddresses() {
    // Whitespace and a trailing slash are trimmed, and http is assumed when no scheme is given.
    assertEquals("http://192.168.1.2:8096", Net.normalizeOrNull(" 192.168.1.2:8096/ "))
    assertEquals("https://tv.example.com/rj", Net.normalizeOrNull("https://tv.example.com/rj"))
    // The input is passed as the assertion message, so a failure names the address that got
    // through.
    for (bad in listOf(null, " ", "ftp://x.example", "http://", "http://exa mple.com")) assertNull(bad, Net.normalizeOrNull(bad))
    // originOf keeps scheme, host and port and drops the path and query.
    assertEquals("http://h.example:8", originOf("http://h.example:8/a/b?c=1"))
  }

  @Test fun tellsHomeAddresses() {
    // Private IPv4 ranges, link-local, loopback, IPv6 fd and fe80 addresses, localhost and .local
    // names all count as home.
    for (u in listOf("10.1.2.3", "http://172.16.0.9:80", "192.168.0.2", "169.254.1.1", "127.0.0.1", "http://[fd12::1]:8", "[fe80::1]", "localhost:8096", "nas.local"))
      assertTrue(u, Net.isHomeUrl(u))
    for (u in listOf("172.32.0.1", "8.8.8.8", "https://media.example.com", "[2001:db8::1]", "")) assertFalse(u, Net.isHomeUrl(u))
  }

  @Test fun requestsAndProbes() {
    // /api echoes the body, but answers 200 only when the bearer token is "t".
    TestServer(mapOf("/api" to { x, body -> (if (x.requestHeaders.getFirst("Authorization") == "Bearer t") 200 else 401) to body },
                     "/text" to { _, _ -> 500 to "oops" })).use { s ->
      val r = Net.request("POST", "${s.url}/api", JSONObject().put("a", 1), "t")
      assertTrue(r.ok); assertEquals(1, r.json()!!.getInt("a"))
      assertEquals(401, Net.request("POST", "${s.url}/api", JSONObject(), null).code)
      val e = Net.request("POST", "${s.url}/text", JSONObject(), null)
      assertFalse(e.ok); assertEquals("oops", e.body); assertNull(e.json())
      // TestServer answers 404 for any unrouted path, and status passes that code through.
      assertEquals(404, Net.status(s.url + "/none", 2000))
    }
    // The socket is closed as soon as its port is read, so nothing listens there: status gives
    // null and request throws.
    val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    assertNull(Net.status(dead, 2000))
    assertTrue(runCatching { Net.request("POST", dead, JSONObject(), null) }.isFailure)
  }

  @Test fun serverJsonAndCandidates() {
    val s = Server(name = "Den", home = mutableListOf("192.168.1.2/", "bad host"), away = "192.168.1.2", token = "t", lastUrl = "https://den.example.com")
    // "bad host" is dropped. away normalizes to the same URL as the first home entry and appears
    // once. lastUrl comes last.
    assertEquals(listOf("http://192.168.1.2", "https://den.example.com"), s.candidates())
    val back = Server.fromJson(JSONObject(s.toJson().toString()))
    assertEquals(s, back)
    // A JSON null serverId reads back as Kotlin null, not as the string "null".
    assertNull(Server.fromJson(JSONObject("""{"serverId":null}""")).serverId)
    assertFalse(s.toPublicJson().has("token")); assertTrue(s.toPublicJson().getBoolean("signedIn"))
  }

  @Test fun storeKeepsServers() {
    val st = ServerStore(app)
    val a = st.upsert(Server(serverId = "abc", name = "A", lastUsed = 1))
    st.upsert(Server(name = "B", lastUsed = 5)); st.upsert(Server(name = "C", lastUsed = 3))
    // all() orders by lastUsed, newest first: B 5, C 3, A 1.
    assertEquals(listOf("B", "C", "A"), st.all().map { it.name })
    // Same serverId, other key: replaced, key kept. Servers without a serverId stay apart.
    assertEquals(a.key, st.upsert(Server(serverId = "abc", name = "A2")).key)
    assertEquals(listOf("B", "C", "A2"), st.all().map { it.name })
    // update returns the changed server, and lastUsed 9 moves it to the front.
    assertEquals(9L, st.update(a.key) { it.lastUsed = 9 }!!.lastUsed)
    assertEquals("A2", st.all()[0].name)
    // An unknown key changes nothing and gives null.
    assertNull(st.update("nope") {})
    st.remove(a.key)
    assertEquals(listOf("B", "C"), st.all().map { it.name })
  }

  @Test fun prefDefaultsFollowTv() {
    val st = ServerStore(app)
    assertEquals(1080, st.maxHeight)
    // The JSON is compared as a string, so key order matters as well as the values.
    assertEquals(JSONObject("""{"autoplay":true,"decoding":"auto","mode":"inside","maxHeight":1080,"tv":false,"theme":"retrowave","pauseOnLeave":true}""").toString(),
      st.prefsJson().toString())
    // With the leanback feature a new store defaults to 2160.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    assertEquals(2160, ServerStore(app).maxHeight)
  }

  @Test fun buildInfo() {
    assertEquals("1.1.0", BuildInfo.versionName); assertEquals(2L, BuildInfo.versionCode)
    fun name(maker: String, model: String): String { ShadowBuild.setManufacturer(maker); ShadowBuild.setModel(model); return BuildInfo.deviceName }
    // A known model maps to its product name. Other KF models fall back to "Fire tablet (model)"
    // and AFT models to "Fire TV (model)", whatever the case of the maker name.
    assertEquals("Fire HD 10 (2023)", name("Amazon", "KFTUWI"))
    assertEquals("Fire tablet (KFZZWI)", name("amazon", "KFZZWI"))
    assertEquals("Fire TV (AFTZZ)", name("Amazon", "AFTZZ"))
    // A model already starting with the maker's name is kept. Otherwise the capitalized maker is
    // put in front.
    assertEquals("Acme One", name("acme", "Acme One"))
    assertEquals("Acme X1", name("acme", "X1"))
  }

  @Test fun homeFirst() {
    val urls = listOf("https://a.example.com", "http://192.168.1.2", "https://b.example.com", "http://nas.local")
    // Home addresses sort ahead of outside ones. In this case each group keeps its input order.
    assertEquals(listOf("http://192.168.1.2", "http://nas.local", "https://a.example.com", "https://b.example.com"),
      urls.sortedWith(HomeFirstComparator()))
  }
}
