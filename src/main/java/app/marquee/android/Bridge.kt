/*
 * Connects the page in a WebView to native code over a named web message channel. install
 * registers the listener for a set of origins and injects the JavaScript shim, either at document
 * start or, failing that, through onPage after each load. The page's first "hello" captures the
 * reply proxy and gets the current prefs back at once. post, pushPrefs and isConnected all depend
 * on that proxy, so nothing reaches the page before a hello, and clearProxy or a new install cuts
 * the page off again. Every parsed incoming message goes to onMessage.
 */
package app.marquee.android

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

/**
 * The Android side of the Marquee bridge between the web app in the WebView and the app.
 *
 * The web app recognizes the bridge by the `marqueeDesktop` global. The page talks to us over the `mqNative`
 * message channel, and a shim (injected at document start via `addDocumentStartJavaScript` when the WebView
 * supports it, else when a page finishes) builds `window.marqueeDesktop` on top of it. A prefs push applies a
 * changed setting to the page now. A message is JSON in both directions: `{op, ...}` from the page to us, and
 * `{ type, ...}` the other way.
 *
 * Out, by page messages: hello, play, stop, cmd, window, closePlayer, media, setPref, settings, openPlayer,
 * switchServer, backHandled and update. In, by push messages: prefs, media, leave, prop and eval (a key press).
 */
class Bridge(
  private val web: WebView,
  private val prefs: () -> JSONObject,
  private val onMessage: (JSONObject) -> Unit,
) {

  /**
   * shim splices its prefs argument unquoted into the script, so callers pass JSONObject text,
   * which is a valid object literal. Inside the page, prop messages have their value parsed from
   * JSON or turned into a number for aid, sid and vid. An eval message becomes a synthetic keydown
   * instead of a callback.
   */
  companion object {
    /**
     * Serves both as the listener's name and as the global the shim tests. The shim returns early
     * when that global is absent or window.marqueeDesktop already exists, so injecting it twice
     * into one document does nothing the second time.
     */
    const val NAME = "mqNative"

    /** Whether this WebView supports the web message listener the bridge needs. */
    fun supported(): Boolean =
      WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * The bootstrap shim, as JavaScript: `window.marqueeDesktop` over the `mqNative` channel, with the prefs
     * inlined. It runs before the page scripts when document-start scripts are supported, else on page finish.
     */
    fun shim(prefs: String): String = """
(function () {
  if (window.marqueeDesktop || typeof mqNative === 'undefined') return;
  var P = $prefs, cbs = [];
  var NUM = { aid: 1, sid: 1, vid: 1 };
  function send(m) { try { mqNative.postMessage(JSON.stringify(m)); } catch (e) {} }
  mqNative.addEventListener('message', function (ev) {
    var e; try { e = JSON.parse(ev.data); } catch (x) { return; }
    if (e.type === 'prefs') { for (var k in e.prefs) P[k] = e.prefs[k]; theme(); try { window.dispatchEvent(new Event('marquee:prefs')); } catch (x) {} return; }
    // The notification, lock screen and headset buttons (music playing in this page), and leaving the app.
    if (e.type === 'media') { try { window.dispatchEvent(new CustomEvent('marquee:media', { detail: e })); } catch (x) {} return; }
    if (e.type === 'leave') { try { window.dispatchEvent(new Event('marquee:leave')); } catch (x) {} return; }
    if (e.type === 'prop') {
      if (e.json) { try { e.value = JSON.parse(e.value); } catch (x) { e.value = null; } }
      else if (NUM[e.name] && typeof e.value === 'string' && /^\d+$/.test(e.value)) e.value = Number(e.value);
    }
    if (e.type === 'eval' && e.key) { try { window.dispatchEvent(new KeyboardEvent('keydown', { key: e.key })); } catch (x) {} return; }
    for (var i = 0; i < cbs.length; i++) { try { cbs[i](e); } catch (x) {} }
  });
  // The theme picked in App settings, straight away (before the page draws), so there is no flash of another one.
  function theme() { try { document.documentElement.dataset.theme = P.theme || 'retrowave'; } catch (x) {} }
  theme();
  window.marqueeDesktop = {
    platform: P.tv ? 'androidtv' : 'android',
    get maxHeight() { return P.maxHeight || 1080; },
    play: function (o) { send({ op: 'play', o: o }); },
    stop: function () { send({ op: 'stop' }); },
    release: function () {},
    cmd: function (c) { send({ op: 'cmd', c: c }); },
    window: function (a) { send({ op: 'window', a: String(a) }); },
    windowState: function () { return { maximized: false, fullscreen: true }; },
    closePlayer: function () { send({ op: 'closePlayer' }); },
    prefs: function () { return { autoplay: P.autoplay !== false, decoding: P.decoding || 'auto', mode: 'inside', theme: P.theme || 'retrowave', pauseOnLeave: P.pauseOnLeave !== false }; },
    appTheme: function () { return P.theme || 'retrowave'; },
    // What is playing, for the notification and the lock screen: { kind, title, artist, album, art, playing, position, duration, liked, sleep }.
    media: function (o) { send({ op: 'media', o: o || null }); },
    setPref: function (k, v) { P[k] = v; send({ op: 'setPref', k: k, v: v }); },
    openSettings: function () { send({ op: 'settings' }); },
    openPlayer: function (p) { send({ op: 'openPlayer', path: String(p) }); },
    switchServer: function () { send({ op: 'switchServer' }); },
    backHandled: function () { send({ op: 'backHandled' }); },
    update: function () { send({ op: 'update' }); },
    onEvent: function (cb) { cbs.push(cb); return function () { cbs = cbs.filter(function (x) { return x !== cb; }); }; }
  };
  document.documentElement.classList.add('marquee-android');
  send({ op: 'hello' });
})();
""".trimIndent()
  }

  /** The origins the message channel and the shim are registered for. */
  private var origins: Set<String> = emptySet()
  /**
   * Set only by a hello from the main frame. While it is null, post drops messages without error.
   */
  private var proxy: JavaScriptReplyProxy? = null
  /** Held so an origin change can retire the old shim. */
  private var script: ScriptHandler? = null
  /** No document-start shim is in for the current origins, so we fall back to injecting on page load. */
  private var fallbackShim = false
  /**
   * Lets post be called off the main thread, because every proxy write is queued onto the main
   * looper.
   */
  private val main = Handler(Looper.getMainLooper())

  /** Register the message channel for the given origins. */
  fun install(newOrigins: Set<String>) {
    // An identical set skips re-registration, so the current proxy and document-start script stay
    // in place.
    if (newOrigins == origins) return
    if (origins.isNotEmpty()) {
      // Removal is attempted only when a listener was registered before. A failure is swallowed so
      // re-registration still goes ahead.
      try { WebViewCompat.removeWebMessageListener(web, NAME) } catch (_: Exception) {}
    }
    // A new origin changes the allowed set the shim was registered under, so retire the old script too.
    script?.remove(); script = null
    // The old proxy belonged to the removed listener, so isConnected reports false until the next
    // hello.
    proxy = null
    origins = newOrigins
    // With an empty set the bridge stays unregistered: the old script and listener are gone and no
    // new ones are added.
    if (newOrigins.isEmpty()) return
    WebViewCompat.addWebMessageListener(web, NAME, origins) { _, message, _, isMain, reply ->
      if (!isMain) return@addWebMessageListener
      // Non-JSON data is dropped. Null data parses as an empty object, which has no op but still
      // goes to onMessage.
      val msg = try { JSONObject(message.data ?: "{}") } catch (_: Exception) { return@addWebMessageListener }
      if (msg.optString("op") == "hello") {
        // A later hello, for example from a newly loaded page, replaces the proxy. The prefs
        // answer goes straight through reply rather than through post.
        proxy = reply
        try { reply.postMessage(JSONObject().put("type", "prefs").put("prefs", prefs()).toString()) } catch (_: Exception) {}
      }
      // The hello is forwarded as well. Handler exceptions are swallowed so one bad message
      // doesn't break the listener.
      try { onMessage(msg) } catch (_: Exception) {}
    }
    // Inject the shim before the page's scripts when the feature allows it, so they read a present `mqNative`.
    // Otherwise fall back to injecting it when a page finishes (onPage).
    var injected = false
    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        // The script carries the prefs from install time, but each hello answer carries the
        // current prefs, so a page catches up when it connects.
        script = WebViewCompat.addDocumentStartJavaScript(web, shim(prefs().toString()), origins)
        injected = true
      }
    } catch (_: Exception) {}
    // True when the feature is missing or addDocumentStartJavaScript threw, which switches onPage
    // on.
    fallbackShim = !injected
  }

  /** On a page finishing, inject the shim for this origin if that could not be done for all of them up front. */
  fun onPage(url: String?) {
    // Only origins in the registered set are injected, matching what the listener accepts.
    // Repeated page-finish calls hit the shim's own guard.
    if (fallbackShim && url != null && origins.contains(originOf(url))) {
      try { web.evaluateJavascript(shim(prefs().toString()), null) } catch (_: Exception) {}
    }
  }

  /** Push the current prefs to the page (a prefs change). Cheap no-op until a page has messaged us once. */
  fun pushPrefs() {
    // Because this goes through post, it is dropped when no page has said hello.
    post(JSONObject().put("type", "prefs").put("prefs", prefs()))
  }

  /** Post a message to the page, safe to call from any thread. */
  fun post(msg: JSONObject) {
    // The message is serialized now, so changes made to msg after the call don't alter what is
    // sent.
    val s = msg.toString()
    // The proxy is read when the queued task runs, so a hello or clearProxy in between decides
    // whether the message is delivered.
    main.post { try { proxy?.postMessage(s) } catch (_: Exception) {} }
  }

  /** Drop the reply proxy. */
  fun clearProxy() { proxy = null }

  /** Whether a page is connected and listening (the proxy is established). */
  val isConnected: Boolean get() = proxy != null
}
