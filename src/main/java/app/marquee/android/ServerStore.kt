/*
 * Keeps the saved servers as a single JSON array string under "servers" in the private "marquee"
 * SharedPreferences, beside individual preference keys. Each read parses the whole array again,
 * and each write replaces it. upsert, update and remove all read, change and then save while
 * holding the instance lock, so calls on one instance cannot lose each other's changes. prefsJson
 * gathers the current preferences into one object.
 */
package app.marquee.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Persistence: servers + preferences in SharedPreferences.
class ServerStore(ctx: Context) {
  private val sp = ctx.getSharedPreferences("marquee", Context.MODE_PRIVATE)
  /**
   * Read once, when the store is built.
   */
  val isTv = BuildInfo.isTv(ctx)

  @Synchronized fun all(): MutableList<Server> {
    // If the stored string will not parse, this gives an empty list instead of throwing.
    val a = try { JSONArray(sp.getString("servers", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
    // Newest lastUsed comes first. The sort is stable, so servers with equal times keep their
    // stored order.
    return MutableList(a.length()) { Server.fromJson(a.getJSONObject(it)) }.sortedByDescending { it.lastUsed }.toMutableList()
  }
  @Synchronized private fun saveAll(list: List<Server>) {
    sp.edit().putString("servers", JSONArray(list.map { it.toJson() }).toString()).apply()
  }
  /**
   * Not marked synchronized itself, but it reads through all(), which is.
   */
  fun get(key: String): Server? = all().firstOrNull { it.key == key }

  // Matches an existing entry by key or by serverId; a match keeps its stored key.
  @Synchronized fun upsert(s: Server): Server {
    val list = all()
    // The first match wins. For example, a stored server with key "k1" and serverId "abc", given
    // an incoming server with key "k2" and the same serverId, is replaced by the incoming fields
    // but keeps key "k1".
    val i = list.indexOfFirst { it.key == s.key || (s.serverId != null && it.serverId == s.serverId) }
    val merged = if (i >= 0) s.copy(key = list[i].key) else s
    if (i >= 0) list[i] = merged else list.add(merged)
    saveAll(list); return merged
  }
  @Synchronized fun update(key: String, fn: (Server) -> Unit): Server? {
    // fn changes the parsed object in place before the save. An unknown key returns null and
    // writes nothing.
    val list = all(); val s = list.firstOrNull { it.key == key } ?: return null; fn(s); saveAll(list); return s
  }
  @Synchronized fun remove(key: String) { saveAll(all().filter { it.key != key }) }

  // Prefs. maxHeight defaults to 2160 on TV devices, 1080 elsewhere.
  var autoplay: Boolean
    get() = sp.getBoolean("autoplay", true)
    set(v) = sp.edit().putBoolean("autoplay", v).apply()
  var decoding: String
    get() = sp.getString("decoding", "auto") ?: "auto"
    set(v) = sp.edit().putString("decoding", v).apply()
  var maxHeight: Int
    get() = sp.getInt("maxHeight", if (isTv) 2160 else 1080)
    set(v) = sp.edit().putInt("maxHeight", v).apply()
  var theme: String
    get() = sp.getString("theme", "retrowave") ?: "retrowave"
    set(v) = sp.edit().putString("theme", v).apply()
  var pauseOnLeave: Boolean
    get() = sp.getBoolean("pauseOnLeave", true)
    set(v) = sp.edit().putBoolean("pauseOnLeave", v).apply()

  fun prefsJson(): JSONObject = JSONObject().apply {
    // "mode" is always "inside", and "tv" reports the device check made when the store was built.
    put("autoplay", autoplay); put("decoding", decoding); put("mode", "inside")
    put("maxHeight", maxHeight); put("tv", isTv); put("theme", theme)
    put("pauseOnLeave", pauseOnLeave)
  }
}
