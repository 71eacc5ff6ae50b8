/*
 * Tests MediaCenter, MediaService and MpvEngine under Robolectric, with the engine running on the
 * MPVLib stub so that tests read results back from its property map. MediaCenter is called on the
 * type, so its state carries across tests. The @After stop resets it after each test. Page records
 * which owner received each dispatched action. Tests of the engine send JSON commands and check
 * the mpv properties they set, or wait for messages posted from background threads.
 */
package app.marquee.android

import android.content.Intent
import dev.jdtech.mpv.MPVLib
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** MediaCenter, MediaService and MpvEngine. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Keeps only the action names and ignores arg, so tests can assert exactly which owner a
   * dispatch reached.
   */
  class Page : MediaCenter.Owner {
    val actions = mutableListOf<String>()
    override fun onMediaAction(action: String, arg: Long) { actions.add(action) }
  }
  /**
   * liked is always true here, which is why the music notification leads with "Unlike".
   */
  private fun item(title: String, playing: Boolean, kind: String = "music") =
    JSONObject().put("title", title).put("playing", playing).put("kind", kind).put("liked", true)
  /**
   * Without this, an item still playing from one test would stay in MediaCenter.now for the next,
   * since stop leaves now null (see serviceStartsPausesStops).
   */
  @After fun clear() { MediaCenter.dispatch(MediaCenter.A_STOP) }

  /**
   * Releasing b, which is not playing, leaves A as now. Once b updates as playing, a later pause
   * reaches b alone.
   */
  @Test fun onePageOwnsPlayback() {
    val a = Page(); val b = Page()
    MediaCenter.update("a", a, item("A", true))
    MediaCenter.update("b", b, item("B", false))
    MediaCenter.release("b")
    assertEquals("A", MediaCenter.now!!.title)
    MediaCenter.update("b", b, item("B", true))
    MediaCenter.dispatch(MediaCenter.A_PAUSE)
    assertEquals(listOf("pause"), b.actions)
    assertTrue(a.actions.isEmpty())
  }

  @Test fun notificationActionsByKind() {
    MediaCenter.update("a", Page(), item("Song", true))
    // A playing music item gets like, skip, Pause and sleep timer actions.
    assertEquals(listOf("Unlike", "Previous", "Pause", "Next", "Sleep timer"), MediaCenter.build()!!.actions.map { it.title })
    MediaCenter.update("a", Page(), item("Show", false, "video"))
    // A paused video item gets 10-second seeks instead, with Play in the middle.
    assertEquals(listOf("Back 10 seconds", "Previous", "Play", "Next", "Forward 10 seconds"), MediaCenter.build()!!.actions.map { it.title })
  }

  @Test fun serviceStartsPausesStops() {
    val page = Page()
    MediaCenter.update("a", page, item("Song", true))
    // Starting the service with A_FOREGROUND puts it in the foreground under MediaCenter.NOTE_ID.
    val c = Robolectric.buildService(MediaService::class.java, Intent(MediaService.A_FOREGROUND)).create().startCommand(0, 1)
    val sh = shadowOf(c.get())
    assertEquals(MediaCenter.NOTE_ID, sh.lastForegroundNotificationId)
    assertFalse(sh.isForegroundStopped)
    // Pause only leaves the foreground and the service stays alive. Stop ends it. Both are also
    // forwarded to the owning page.
    c.withIntent(Intent(MediaCenter.A_PAUSE)).startCommand(0, 2)
    assertTrue(sh.isForegroundStopped); assertFalse(sh.isStoppedBySelf)
    c.withIntent(Intent(MediaCenter.A_STOP)).startCommand(0, 3)
    assertTrue(sh.isStoppedBySelf)
    assertEquals(listOf("pause", "stop"), page.actions)
    assertNull(MediaCenter.now)
  }

  @Test fun decodingChoice() {
    val e = MpvEngine(app) {}
    assertEquals(listOf("mediacodec,mediacodec-copy", "mediacodec", "mediacodec-copy", "no"), listOf("auto", "direct", "copy", "cpu").map(e::hwdecFor))
    // On this Amazon model "auto" resolves to copy mode alone, not the combined list that
    // hwdecFor("auto") gives.
    ShadowBuild.setManufacturer("Amazon"); ShadowBuild.setModel("KFTUWI")
    e.setDecoding("auto")
    assertEquals("mediacodec-copy", e.mpv.getPropertyString("hwdec"))
  }

  @Test fun commandsBecomeProperties() {
    val e = MpvEngine(app) {}
    // Sends one JSON command to the engine, then reads one property straight from the stub's map.
    fun cmd(c: String, name: String): String? { e.cmd(JSONObject(c)); return e.mpv.getPropertyString(name) }
    assertEquals("yes", cmd("""{"set":["mute",true]}""", "mute"))
    assertEquals("55", cmd("""{"set":["volume",55]}""", "volume"))
    // mute was set to "yes" just before, so cycling turns it to "no".
    assertEquals("no", cmd("""{"cycle":"mute"}""", "mute"))
    cmd("""{"seek":[10,"absolute"]}""", "time-pos")
    // The absolute seek puts time-pos at 10. The relative seek then gives 10 + (-2.5) = 7.5.
    assertEquals("7.5", cmd("""{"seek":[-2.5,"relative"]}""", "time-pos"))
    assertEquals("English", JSONArray(cmd("""{"subAdd":["http://h.example/s.vtt","English","en"]}""", "track-list")).getJSONObject(0).getString("title"))
  }

  @Test fun fileThatCannotOpen() {
    val out = mutableListOf<JSONObject>()
    // The stub reports loadfile results from its own thread, so the collected list is guarded.
    val e = MpvEngine(app) { synchronized(out) { out.add(it) } }
    // The test expects the cookie as a header next to X-Requested-With, TLS verification on, and
    // the negative start clamped to "0.000".
    e.play(JSONObject().put("url", deadUrl()).put("start", -4), "sid=1")
    assertEquals("Cookie: sid=1,X-Requested-With: marquee", e.mpv.getPropertyString("http-header-fields"))
    assertEquals("yes", e.mpv.getPropertyString("tls-verify"))
    assertEquals("0.000", e.mpv.getPropertyString("start"))
    // The stub's probe of the dead URL fails, and the engine is expected to post an error message
    // for it.
    waitFor { synchronized(out) { out.any { it.optString("type") == "error" } } }
    // The second play uses a live server with one subtitle entry. The loop waits until its title
    // "Eng" shows up in the stub's track-list.
    TestServer(mapOf("/v" to { _, _ -> 200 to "video" })).use { s ->
      e.play(JSONObject().put("url", s.url + "/v").put("subtitles", JSONArray().put(JSONObject().put("url", s.url + "/s.vtt").put("title", "Eng"))), null)
      waitFor { e.mpv.getPropertyString("track-list")!!.contains("Eng") }
    }
    // Still exactly one error, so the successful play added none.
    assertEquals(1, out.count { it.optString("type") == "error" })
  }

  @Test fun subtitleTimingFix() {
    val e = MpvEngine(app) {}
    // Seeds a selected embedded subtitle whose ff-index is 3.
    e.mpv.setPropertyString("track-list", """[{"type":"sub","selected":true,"ff-index":3}]""")
    // Only the subfix entry whose ff matches the selected track's ff-index (3) applies: d gives
    // sub-delay 1.5 and s gives sub-speed 1.04, while ff 2's delay of 9 is ignored.
    e.cmd(JSONObject("""{"meta":{"subfix":[{"ff":2,"d":9},{"ff":3,"d":1.5,"s":1.04}]}}"""))
    assertEquals(listOf("1.5", "1.04"), listOf(e.mpv.getPropertyString("sub-delay"), e.mpv.getPropertyString("sub-speed")))
    e.cmd(JSONObject("""{"subAdd":["http://h.example/s.vtt"]}""")) // an external track: no correction
    // The stub's sub-add deselects the embedded track and selects the new one, and the test
    // expects delay and speed back at 0 and 1.
    assertEquals(listOf("0", "1"), listOf(e.mpv.getPropertyString("sub-delay"), e.mpv.getPropertyString("sub-speed")))
  }
}
