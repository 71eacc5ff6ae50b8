/*
 * Keeps, per server, a JSON kit of that server's linked servers, so that a link can be entered
 * without contacting the home server. sync() sends the home server the ids it already holds,
 * merges the answer with the prior kit and saves it. view(), usable() and check() only read the
 * saved kit. enter() unseals a link's key and trades it at that link for a ticket URL. Keys pass
 * through seal() on the way in and open() on the way out, both using one Android keystore AES key,
 * so sync() must succeed once before enter() can.
 */
package app.marquee.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps an offline copy of a server's linked servers, with each link's key
 * sealed by an Android keystore key, so a link can be entered later from this
 * phone without asking the home server first.
 */
class OfflineKit(ctx: Context) {

    /**
     * All kits live in one private preferences file, one entry per Server.key.
     */
    private val sp = ctx.getSharedPreferences("rj-offline", Context.MODE_PRIVATE)

    // server key -> epoch ms of the last sync attempt; throttles sync().
    private val last = HashMap<String, Long>()

    /** Sync at most every 10 minutes per server unless forced. */
    private val throttleMs = 600_000L

    /**
     * Sent as "device" on every sync; the whole label, prefix included, is capped at 60
     * characters.
     */
    private val device = ("Android \u00b7 " + BuildInfo.deviceName).take(60)

    // -- storage --------------------------------------------------------------
    // One JSON kit per server key. Names, urls and libraries are plaintext;
    // each link's `key` is sealed with a keystore AES/GCM key.

    fun of(s: Server): JSONObject? =
        sp.getString(s.key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun save(s: Server, kit: JSONObject) =
        sp.edit().putString(s.key, kit.toString()).apply()

    /** Drop a stored kit. */
    fun forget(key: String) {
        // Takes the raw preferences key, the same string save() uses as Server.key.
        sp.edit().remove(key).apply()
    }

    private val alias = "rj-offline-keys"

    /**
     * Returns the keystore entry under alias, or creates it on first use as 256-bit AES for GCM
     * without padding. If that entry is lost, earlier sealed keys can no longer be opened and
     * open() returns null.
     */
    private fun secret(): javax.crypto.SecretKey {
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getEntry(alias, null) as? java.security.KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        return javax.crypto.KeyGenerator.getInstance(
            android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore",
        ).run {
            init(
                android.security.keystore.KeyGenParameterSpec.Builder(
                    alias,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                        android.security.keystore.KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build()
            )
            generateKey()
        }
    }

    /**
     * Produces "gcm:<iv>:<ciphertext>" in unwrapped Base64, with a fresh IV picked by the cipher
     * on each init. If anything throws, it stores "raw:" followed by the plain key instead, so
     * sync can still save the link.
     */
    private fun seal(key: String): String = runCatching {
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, secret())
        "gcm:" + android.util.Base64.encodeToString(c.iv, android.util.Base64.NO_WRAP) +
            ":" + android.util.Base64.encodeToString(
                c.doFinal(key.toByteArray(Charsets.UTF_8)), android.util.Base64.NO_WRAP,
            )
    }.getOrElse { "raw:$key" }

    /**
     * Reverses seal(). Null or empty gives null, and "raw:" gives the rest unchanged. Otherwise it
     * splits on ':' into prefix, IV and ciphertext. A malformed value or a failed 128-bit GCM tag
     * check yields null, which enter() reports as having no key.
     */
    private fun open(sealed: String?): String? {
        if (sealed.isNullOrEmpty()) return null
        if (sealed.startsWith("raw:")) return sealed.removePrefix("raw:")
        return runCatching {
            val p = sealed.split(":")
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                javax.crypto.Cipher.DECRYPT_MODE, secret(),
                javax.crypto.spec.GCMParameterSpec(128, android.util.Base64.decode(p[1], android.util.Base64.NO_WRAP)),
            )
            String(c.doFinal(android.util.Base64.decode(p[2], android.util.Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrNull()
    }

    // -- sync -------------------------------------------------------------------

    /**
     * Fetch this server's links and store them as its kit. Returns true when a
     * fresh kit was saved, false when throttled, signed out or the fetch failed.
     */
    fun sync(s: Server, origin: String, force: Boolean = false): Boolean {
        // Returns before touching the throttle, so a later sign-in is not held back.
        val token = s.token ?: return false
        val now = System.currentTimeMillis()
        // The stamp is set before the network call, so a concurrent call for the same server
        // returns false. A failed fetch also counts toward the wait; only a 401 clears it.
        // Example: with the last stamp at 1,000,000 ms, a call at 1,300,000 has waited 300,000 <
        // 600,000 and returns false.
        synchronized(last) {
            if (!force && now - (last[s.key] ?: 0L) < throttleMs) return false
            last[s.key] = now
        }
        val prior = of(s)
        // Only prior links holding both a key and a url are indexed. Their ids are sent as "have",
        // and they can lend a key or libraries below.
        val priorById = HashMap<Int, JSONObject>()
        prior?.optJSONArray("links")?.let { a ->
            for (i in 0 until a.length()) {
                val l = a.optJSONObject(i) ?: continue
                if (l.optString("key").isNotEmpty() && l.optString("url").isNotEmpty()) {
                    priorById[l.optInt("id")] = l
                }
            }
        }

        val r = runCatching {
            Net.request(
                "POST", "$origin/api/links/offline-kit",
                JSONObject().put("device", device).put("have", JSONArray(priorById.keys.toList())),
                token, timeout = 30_000,
            )
        }.getOrElse { return false }

        if (!r.ok) {
            // On 401, clear the throttle so the next sync re-checks instead of waiting.
            if (r.code == 401) synchronized(last) { last.remove(s.key) }
            return false
        }
        // A body that isn't JSON, or has no "links" array, leaves the prior kit untouched.
        val j = r.json() ?: return false
        val fetched = j.optJSONArray("links") ?: return false

        // The kit is rebuilt only from fetched links, so links that are no longer listed, or are
        // marked ended, drop out.
        val out = JSONArray()
        for (i in 0 until fetched.length()) {
            val l = fetched.optJSONObject(i) ?: continue
            if (l.optBoolean("ended")) continue
            val id = l.optInt("id")
            val url = l.optString("url")
            // Skip links whose URL Net would reject.
            if (Net.normalizeOrNull(url) == null) continue

            val before = priorById[id]
            // A fresh key is sealed at once, and prior keys were sealed when saved, so kept is
            // always in stored form.
            val key = l.optString("key").takeIf { it.isNotEmpty() }?.let { seal(it) }
            // Without a fresh key, reuse the prior key only from the same link
            // id at the same url.
            val kept = key ?: before?.takeIf { it.optString("url") == url }
                ?.optString("key")?.takeIf { it.isNotEmpty() }
            // Libraries come from the server when it sets librariesKnown or the link is new;
            // otherwise the prior list is kept. A link without any key is still saved with an
            // empty key, which view() reports as not ready.
            out.put(
                JSONObject()
                    .put("id", id)
                    .put("name", l.optString("name", "Retro Junk").take(60))
                    .put("url", url)
                    .put("libraries", if (l.optBoolean("librariesKnown") || before == null) {
                        l.optJSONArray("libraries")?.let(::libsOf) ?: JSONArray()
                    } else {
                        before.optJSONArray("libraries") ?: JSONArray()
                    })
                    .put("key", kept ?: ""),
            )
        }

        // The kit's name falls back to the Server's own name when the reply has none.
        val parent = j.optJSONObject("server")
        save(s, JSONObject()
            .put("at", System.currentTimeMillis())
            .put("name", parent?.optString("name")?.takeIf { it.isNotEmpty() } ?: s.name)
            // The account's display name.
            .put("user", j.optJSONObject("user")?.optString("name") ?: "")
            .put("libraries", parent?.optJSONArray("libraries")?.let(::libsOf) ?: JSONArray())
            .put("links", out),
        )
        return true
    }

    /**
     * Copies only name, slug and kind, skips entries that aren't objects, and turns missing fields
     * into empty strings.
     */
    private fun libsOf(a: JSONArray) = JSONArray().also { o ->
        for (i in 0 until a.length()) a.optJSONObject(i)?.let {
            o.put(
                JSONObject()
                    .put("name", it.optString("name"))
                    .put("slug", it.optString("slug"))
                    .put("kind", it.optString("kind")),
            )
        }
    }

    /**
     * Gives an empty list when there is no kit or no links array.
     */
    private fun links(s: Server): List<JSONObject> =
        of(s)?.optJSONArray("links")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        } ?: emptyList()

    /**
     * True once any link has a stored key, even if that key later fails to open.
     */
    fun usable(s: Server): Boolean = links(s).any { it.optString("key").isNotEmpty() }

    /** A display copy of the kit: names, readiness and libraries, without keys. */
    fun view(s: Server): JSONObject? {
        // Keys never leave this method; ready only tells whether one is stored.
        val kit = of(s) ?: return null
        return JSONObject()
            .put("name", kit.optString("name", s.name))
            .put("user", kit.optString("user"))
            .put("savedAt", kit.optLong("at"))
            .put("links", JSONArray(links(s).map {
                JSONObject()
                    .put("id", it.optInt("id"))
                    .put("name", it.optString("name"))
                    .put("ready", it.optString("key").isNotEmpty())
                    .put("libraries", it.optJSONArray("libraries") ?: JSONArray())
            }))
    }

    /**
     * Probe in parallel which of this server's links answer right now.
     * Returns link id -> reachable.
     */
    fun check(s: Server): JSONObject {
        val out = JSONObject()
        val threads = links(s).map { l ->
            Thread {
                val u = l.optString("url")
                // Https urls get 6000 ms and others 3000 ms; a null status counts as unreachable.
                val up = Net.status(u, if (u.startsWith("https:")) 6000 else 3000) != null
                synchronized(out) { out.put(l.optInt("id").toString(), up) }
            }.also { it.start() }
        }
        // Joins run one after another with up to 7000 ms each, and a link whose thread has not
        // finished has no id in the result.
        threads.forEach { it.join(7000) }
        return out
    }

    // -- spending a ticket --------------------------------------------------------

    data class Entry(
        val ok: Boolean,
        val url: String = "",
        val origin: String = "",
        val name: String = "",
        val error: String = "",
    )

    companion object {
        const val SENTINEL = "https://offline.retrojunk.invalid/"
    }

    /**
     * Ask the chosen link for a ticket and build its entry URL. `back` is
     * passed through to the entry URL.
     */
    fun enter(s: Server, linkId: Int, back: String): Entry {
        val kit = of(s)
        val l = links(s).firstOrNull { it.optInt("id") == linkId }
            ?: return Entry(false, error = "That server isn't on this phone's list any more.")
        val name = l.optString("name", "That server")
        // The key is unsealed only here, right before it is used as the token for the ticket
        // request.
        val token = open(l.optString("key"))
            ?: return Entry(false, error = "This phone has no key for $name yet. It gets one the next time your own server is on.")
        // Trailing slashes are trimmed so the paths below join with a single slash.
        val base = l.optString("url").trimEnd('/')

        val r = runCatching {
            Net.request("POST", "$base/api/link/ticket", JSONObject(), token, timeout = 8000)
        }.getOrElse {
            return Entry(false, error = "$name is not answering right now.")
        }
        // The 401 and address_blocked cases are checked before success, and every other answer
        // falls to else.
        return when {
            r.code == 401 -> Entry(false, error = "$name is no longer shared with you.")
            r.code == 403 && r.body.contains("address_blocked") -> Entry(
                false,
                error = "$name isn't letting this phone in from where you are. Ask its owner to allow your address under Server settings → Settings → Security.",
            )
            r.ok && r.json()?.optString("ticket")?.isNotEmpty() == true -> {
                val ticket = r.json()!!.optString("ticket")
                // `from` carries the parent server's name.
                val from = kit?.optString("name")?.takeIf { it.isNotEmpty() } ?: s.name
                // Every value is form-encoded. Example: back "/home" becomes "%2Fhome", and the
                // landing path is always "/".
                val url = "$base/api/link/enter" +
                    "?ticket=${enc(ticket)}" +
                    "&to=${enc("/")}" +
                    "&back=${enc(back)}" +
                    "&from=${enc(from)}"
                Entry(true, url, originOf(base), name)
            }
            // Any other answer gave no usable ticket.
            else -> Entry(false, error = "$name could not open (it may need updating).")
        }
    }

    /**
     * Form encoding turns spaces into '+'.
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
}
