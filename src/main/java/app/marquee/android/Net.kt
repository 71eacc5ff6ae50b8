/*
 * Plain HTTP helpers for talking to servers: address normalizing, the home-network test, JSON
 * requests with an optional bearer token, and a status probe.
 */
package app.marquee.android

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL
import org.json.JSONObject

/** "scheme://host[:port]" of a URL. */
fun originOf(url: String): String {
  val u = URI(url)
  return u.scheme + "://" + u.rawAuthority
}

object Net {
  /** An HTTP answer: its status code and body. */
  class Response(val code: Int, val body: String) {
    val ok get() = code in 200..299
    fun json(): JSONObject? = try { JSONObject(body) } catch (_: Exception) { null }
  }

  /** The trimmed address as a base URL (http:// added when no scheme), or null when it can't be one. */
  fun normalizeOrNull(url: String?): String? {
    val t = url?.trim() ?: return null
    if (t.isEmpty()) return null
    val full = (if ("://" in t) t else "http://$t").trimEnd('/')
    return try {
      val u = URI(full)
      if (u.scheme?.lowercase() !in setOf("http", "https") || u.host.isNullOrEmpty()) null else full
    } catch (_: Exception) { null }
  }

  /** Whether the URL's host is on the home network (private, loopback or link-local, or a .local name). */
  fun isHomeUrl(url: String): Boolean {
    val host = try { URI(normalizeOrNull(url) ?: return false).host } catch (_: Exception) { return false }
      .trim('[', ']').lowercase()
    if (host == "localhost" || host.endsWith(".local")) return true
    // Only literal addresses are judged, so no name is looked up here.
    if (!host.contains(':') && !host.matches(Regex("[0-9.]+"))) return false
    val a = try { InetAddress.getByName(host) } catch (_: Exception) { return false }
    val b = a.address
    return a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress ||
      (b.size == 16 && (b[0].toInt() and 0xFE) == 0xFC)
  }

  /** Sends body as JSON; an HTTP error status is a response, a failed connection throws. */
  fun request(method: String, url: String, body: JSONObject, token: String?, timeout: Int = 15_000): Response {
    val c = URL(url).openConnection() as HttpURLConnection
    try {
      c.requestMethod = method; c.connectTimeout = timeout; c.readTimeout = timeout
      c.setRequestProperty("Content-Type", "application/json")
      c.setRequestProperty("Accept", "application/json")
      token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
      c.doOutput = true
      c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      val code = c.responseCode
      val text = (if (code >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
      return Response(code, text)
    } finally { c.disconnect() }
  }

  /** The status of a GET of url, or null when nothing answers within timeoutMs. */
  fun status(url: String, timeoutMs: Int): Int? = try {
    val c = URL(url).openConnection() as HttpURLConnection
    try {
      c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs; c.instanceFollowRedirects = false
      c.responseCode
    } finally { c.disconnect() }
  } catch (_: Exception) { null }
}
