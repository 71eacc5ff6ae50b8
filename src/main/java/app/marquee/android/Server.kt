/*
 * Holds one saved server's addresses, sign-in token and usage info, and turns it to and from JSON.
 * toJson gives the full record that fromJson reads back, toPublicJson gives the same record
 * without the token, and candidates merges every known address into a single ordered list.
 */
package app.marquee.android

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class Server(
    val key: String = UUID.randomUUID().toString(),
    var serverId: String? = null,
    var name: String = "Retro Junk",
    var home: MutableList<String> = mutableListOf(),
    var away: String? = null,
    var token: String? = null,
    var user: String? = null,
    var lastUsed: Long = 0,
    var lastUrl: String? = null,
) {
  /**
   * Order is the home addresses first, then away, then lastUrl. Entries the normalizer rejects are
   * dropped, and distinct keeps the first copy, so a home ["a"] with away "a" gives just ["a"]
   * when both normalize the same.
   */
  fun candidates(): List<String> =
      (home + listOfNotNull(away, lastUrl))
          .mapNotNull { Net.normalizeOrNull(it) }
          .distinct()

  fun toJson(): JSONObject = JSONObject().apply {
    put("key", key); put("serverId", serverId); put("name", name)
    put("home", JSONArray(home)); put("away", away); put("token", token)
    put("user", user); put("lastUsed", lastUsed); put("lastUrl", lastUrl)
  }

  /**
   * Builds on the full record, then removes the token and adds signedIn, which is true whenever a
   * token is set.
   */
  fun toPublicJson(): JSONObject = toJson().apply { remove("token"); put("signedIn", token != null) }

  companion object {
    // Blank values and the literal "null" (as written for null fields) read back as null.
    fun fromJson(o: JSONObject) = Server(
        key = o.optString("key", UUID.randomUUID().toString()),
        serverId = o.optString("serverId").takeIf { it.isNotBlank() && it != "null" },
        name = o.optString("name", "Retro Junk"),
        home = o.optJSONArray("home")?.let { a -> MutableList(a.length()) { a.getString(it) } } ?: mutableListOf(),
        away = o.optString("away").takeIf { it.isNotBlank() && it != "null" },
        token = o.optString("token").takeIf { it.isNotBlank() && it != "null" },
        user = o.optString("user").takeIf { it.isNotBlank() && it != "null" },
        lastUsed = o.optLong("lastUsed", 0),
        lastUrl = o.optString("lastUrl").takeIf { it.isNotBlank() && it != "null" },
    )
  }
}
