/* Test helpers: a local HTTP server, waiting on background work, and WebView shadows that let the
 * bridge's web message listener be driven by hand (Robolectric's WebView has none). */
package app.marquee.android

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A server on 127.0.0.1; each route answers (status, body) from the request's path, headers and body. */
class TestServer(routes: Map<String, (HttpExchange, String) -> Pair<Int, String>>) : AutoCloseable {
  val requests = mutableListOf<String>()
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { x ->
      val body = String(x.requestBody.readBytes())
      synchronized(requests) { requests.add("${x.requestMethod} ${x.requestURI.path}") }
      val (code, text) = routes[x.requestURI.path]?.invoke(x, body) ?: (404 to "")
      val bytes = text.toByteArray()
      x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
      x.close()
    }
    start()
  }
  val url = "http://127.0.0.1:${http.address.port}"
  override fun close() = http.stop(0)
}

/** Runs the main looper until cond holds (background threads post their results there). */
fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
  val end = System.currentTimeMillis() + ms
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (cond()) return
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(20)
  }
}

/** What the page received, and a way to say hello as it would. */
class FakePage : JavaScriptReplyProxy() {
  val got = mutableListOf<JSONObject>()
  override fun postMessage(message: String) { got.add(JSONObject(message)) }
  override fun postMessage(arrayBuffer: ByteArray) {}
  fun send(msg: JSONObject, web: WebView) =
    ShadowCompat.listener!!.onPostMessage(web, WebMessageCompat(msg.toString()), Uri.EMPTY, true, this)
  fun hello(web: WebView) = send(JSONObject().put("op", "hello"), web)
}

@Implements(value = WebViewFeature::class, isInAndroidSdk = false)
class ShadowFeature {
  companion object {
    var documentStart = false
    @JvmStatic @Implementation
    fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER || documentStart
  }
}

@Implements(value = WebViewCompat::class, isInAndroidSdk = false)
class ShadowCompat {
  companion object {
    var listener: WebViewCompat.WebMessageListener? = null
    var origins: Set<String> = emptySet()
    var scripts = 0
    @JvmStatic @Implementation
    fun addWebMessageListener(web: WebView, name: String, allowed: Set<String>, l: WebViewCompat.WebMessageListener) {
      listener = l; origins = allowed
    }
    @JvmStatic @Implementation
    fun removeWebMessageListener(web: WebView, name: String) { listener = null }
    @JvmStatic @Implementation
    fun addDocumentStartJavaScript(web: WebView, script: String, allowed: Set<String>): ScriptHandler {
      scripts++; return ScriptHandler { scripts-- }
    }
  }
}
