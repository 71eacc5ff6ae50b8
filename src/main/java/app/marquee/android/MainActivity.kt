/*
 * The app's start screen: the server's web app in a WebView over a SurfaceView for video. With no
 * saved server it asks for one and signs in; otherwise it connects to the newest, trying home
 * addresses first, and falls back to the offline kit's linked servers when none answers. The page
 * talks to it through Bridge: media state, video playback, settings, the back key, switching
 * servers and opening the game player.
 */
package app.marquee.android

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements MediaCenter.Owner, so media actions from outside the page come back through
 * onMediaAction and are passed on to the page.
 */
class MainActivity : AppCompatActivity(), MediaCenter.Owner {
  companion object {
    /**
     * Request code for the game player; onActivityResult acts only on results that carry it.
     */
    const val REQ_GAME = 2
    /** This page's tag with MediaCenter. */
    const val MEDIA_TAG = "main"
    /** How long the page has to answer a back press with backHandled. */
    const val BACK_WAIT_MS = 400L
  }

  private lateinit var store: ServerStore
  private lateinit var kit: OfflineKit
  private lateinit var video: SurfaceView
  /**
   * The getter is public and the setter private, so Launcher and the tests can read the WebView's
   * last loaded URL but cannot replace it.
   */
  lateinit var web: WebView; private set
  lateinit var bridge: Bridge; private set
  /**
   * Set by connect before any address has answered, so offline, the sentinel handler and
   * openPlayer's token see it even when the server is unreachable.
   */
  private var server: Server? = null
  /**
   * The origin of the page now shown, set by open; for an entered linked server it is that
   * server's origin. openPlayer puts paths after it and does nothing while it is null.
   */
  private var origin: String? = null
  /**
   * Created on the first play and dropped by stopVideo, so it is null whenever no video has been
   * set up.
   */
  private var engine: MpvEngine? = null
  /**
   * Remembers whether the surface exists, because an engine created after surfaceCreated has fired
   * must attach at once in play.
   */
  private var surfaceUp = false
  /**
   * Cleared before each back press and set by the page's "backHandled" message; the delayed check
   * in onBackPressed reads it.
   */
  private var backHandled = false
  /**
   * The one dialog on screen; show dismisses it before showing the next, and onDestroy dismisses
   * it.
   */
  private var dialog: Dialog? = null
  private val main = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The store comes from the application, the same instance the tests reach through
    // RetroJunkApp.
    store = (application as RetroJunkApp).store
    kit = OfflineKit(this)
    video = SurfaceView(this)
    // Keeps surfaceUp in step and hands the surface and its size to the engine when one exists;
    // with no engine only the flag changes.
    video.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(h: SurfaceHolder) { surfaceUp = true; engine?.attach(h.surface) }
      override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, height: Int) { engine?.resize(w, height) }
      override fun surfaceDestroyed(h: SurfaceHolder) { surfaceUp = false; engine?.detach() }
    })
    web = WebView(this).apply {
      // Transparent, so the SurfaceView added beneath it in the FrameLayout shows video through
      // the page.
      setBackgroundColor(Color.TRANSPARENT)
      settings.javaScriptEnabled = true; settings.domStorageEnabled = true
      settings.mediaPlaybackRequiresUserGesture = false
      webViewClient = object : WebViewClient() {
        // Each finished page goes to bridge.onPage; BridgeTest shows it injects the bridge script
        // only for installed origins, and only when scripts cannot be added at document start.
        override fun onPageFinished(view: WebView, url: String?) { bridge.onPage(url) }
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
          // The entered linked server's "back" leads here: show the offline list again.
          if (!url.startsWith(OfflineKit.SENTINEL)) return false
          // Returning true also cancels the load of the sentinel URL itself, even when server is
          // null and no list is shown.
          server?.let { offline(it) }; return true
        }
      }
    }
    // prefsJson is passed as a function, so the prefs are read each time they are sent rather than
    // once here.
    bridge = Bridge(web, store::prefsJson, ::onMessage)
    setContentView(FrameLayout(this).apply { addView(video); addView(web) })
    val saved = store.all()
    // With nothing saved, signIn shows the form without a Cancel button, so the first run cannot
    // leave it without a server.
    if (saved.isEmpty()) signIn() else connect(saved[0])
  }

  // -- servers ------------------------------------------------------------------

  private fun show(b: AlertDialog.Builder): AlertDialog {
    // Dismissing the previous dialog first keeps dialogs from stacking; the new one is remembered
    // for the next call.
    dialog?.dismiss()
    return b.show().also { dialog = it }
  }

  private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

  /** A vertical column with 16dp padding, for a dialog's views. */
  private fun column(): LinearLayout {
    // Converts 16dp to pixels: with a density of 2.0 this is 32 px. The bottom padding is 0.
    val pad = (16 * resources.displayMetrics.density).toInt()
    return LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, 0) }
  }

  private fun field(hint: String, type: Int) = EditText(this).apply { this.hint = hint; inputType = type; isSingleLine = true }

  /** The sign-in form: address, user name and password. It stays up until a sign-in works. */
  private fun signIn() {
    val address = field("Server address", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    val user = field("User name", InputType.TYPE_CLASS_TEXT)
    val password = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    val form = column().apply { addView(address); addView(user); addView(password) }
    // The positive button gets a null listener here and a real one after show, because a builder
    // listener closes the dialog on every click; this way a failed sign-in leaves the form up. Not
    // cancelable, so back cannot close it either.
    val d = show(AlertDialog.Builder(this).setTitle("Sign in to your server").setView(form).setCancelable(false)
      .setPositiveButton("Sign in", null)
      .apply { if (store.all().isNotEmpty()) setNegativeButton("Cancel", null) })
    // getButton returns the button only once the dialog has been shown.
    val ok = d.getButton(AlertDialog.BUTTON_POSITIVE)
    ok.setOnClickListener {
      val base = Net.normalizeOrNull(address.text.toString())
        ?: return@setOnClickListener say("Enter your server's address, such as 192.168.1.20:8096.")
      val body = JSONObject().put("username", user.text.toString()).put("password", password.text.toString())
        .put("device", BuildInfo.deviceName)
      // Disabled while the request runs so a second tap cannot start a second sign-in; it is
      // enabled again on every outcome.
      ok.isEnabled = false
      thread {
        // A failed connection throws and becomes null, shown as unreachable; an HTTP error status
        // arrives as a Response and is judged below.
        val answer = try { Net.request("POST", "$base/api/auth/login", body, null) } catch (_: Exception) { null }
        runOnUiThread {
          ok.isEnabled = true
          val j = answer?.json()
          // Order matters: 401 is caught before the general failure, and a 2xx answer without a
          // token still fails, e.g. "The server could not sign you in (200)."
          when {
            answer == null -> say("The server at $base can't be reached.")
            answer.code == 401 -> say("The user name or password is wrong.")
            !answer.ok || j?.optString("token").isNullOrEmpty() -> say("The server could not sign you in (${answer.code}).")
            else -> { d.dismiss(); connect(store.upsert(serverOf(base, j!!))) }
          }
        }
      }
    }
  }

  private fun serverOf(base: String, j: JSONObject): Server {
    val about = j.optJSONObject("server")
    return Server(
      serverId = about?.optString("id")?.takeIf { it.isNotEmpty() },
      name = about?.optString("name")?.takeIf { it.isNotEmpty() } ?: "Retro Junk",
      token = j.getString("token"),
      user = j.optJSONObject("user")?.optString("name"),
    ).apply { if (Net.isHomeUrl(base)) home.add(base) else away = base }
  }

  /** Loads the first of the server's addresses that answers, home ones first. */
  private fun connect(s: Server) {
    // Stored before probing, so offline and openPlayer can use it whatever the probe finds.
    server = s
    thread {
      // Candidates are probed one after another with a 4000 ms connect and read timeout; any
      // status, even 404 or 500, counts as answering, since status gives null only when nothing
      // answers.
      val url = s.candidates().sortedWith(HomeFirstComparator()).firstOrNull { Net.status(it, 4000) != null }
      // Loading and dialogs happen on the UI thread; the probe ran on a background thread.
      runOnUiThread { if (url != null) load(s, url) else unreachable(s) }
    }
  }

  /** Shows url in the page, with the bridge registered for its origin o. */
  private fun open(o: String, url: String, headers: Map<String, String> = emptyMap()) {
    // The origin is recorded before the load so openPlayer uses the page that is about to show.
    origin = o
    // BridgeTest shows install drops the connection when it is called for another origin, so each
    // new page must say hello again.
    if (Bridge.supported()) bridge.install(setOf(o))
    web.loadUrl(url, headers)
  }

  private fun load(s: Server, url: String) {
    val o = originOf(url)
    // The token goes as a bearer header on this load; a server without a token loads with no extra
    // header.
    open(o, url, s.token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap())
    // Records when and where this server was last reached; the tests read lastUrl back as the
    // loaded address.
    store.update(s.key) { it.lastUsed = System.currentTimeMillis(); it.lastUrl = url }
    // Syncs the offline kit in the background for this origin, so linked servers are known if a
    // later connect finds the server unreachable.
    thread { kit.sync(s, o) }
  }

  private fun unreachable(s: Server) {
    // A usable kit replaces the plain unreachable dialog with the list of linked servers.
    if (kit.usable(s)) return offline(s)
    show(AlertDialog.Builder(this).setTitle(s.name).setMessage("${s.name} can't be reached right now.")
      .setPositiveButton("Try again") { _, _ -> connect(s) }
      .setNegativeButton("Switch server") { _, _ -> showServers() })
  }

  /** The offline kit's linked servers, with whether each has a key and answers now. */
  private fun offline(s: Server) { thread {
    // A missing kit view or links array gives an empty list, leaving only the two buttons.
    val links = kit.view(s)?.optJSONArray("links") ?: JSONArray()
    // Probes the links off the UI thread; the answer is keyed by each link's id as a string.
    val up = kit.check(s)
    runOnUiThread {
      val all = List(links.length()) { links.getJSONObject(it) }
      val names = all.map {
        // A link without a key is marked "(no key yet)" before its probe is looked at; otherwise
        // "(on)" or "(not answering)". In MainActivityTest, id 7 with a key that answers shows
        // "Pal (on)" and id 8 without one "Old (no key yet)".
        it.optString("name") + when {
          !it.optBoolean("ready") -> " (no key yet)"
          up.optBoolean(it.optInt("id").toString()) -> " (on)"
          else -> " (not answering)"
        }
      }
      show(AlertDialog.Builder(this).setTitle("${s.name} can't be reached. Its linked servers:")
        .setItems(names.toTypedArray()) { _, i -> enter(s, all[i].optInt("id")) }
        .setPositiveButton("Try again") { _, _ -> connect(s) }
        .setNegativeButton("Switch server") { _, _ -> showServers() })
    }
  } }

  private fun enter(s: Server, id: Int) { thread {
    // SENTINEL is passed as the way back, so the linked server's "back" ends in
    // shouldOverrideUrlLoading and reopens this list.
    val e = kit.enter(s, id, OfflineKit.SENTINEL)
    runOnUiThread {
      // On failure the error is shown, and OK returns to the list instead of leaving a blank page.
      if (!e.ok) {
        show(AlertDialog.Builder(this).setMessage(e.error).setPositiveButton("OK") { _, _ -> offline(s) })
        return@runOnUiThread
      }
      // The entered URL loads without a bearer header and without touching the store;
      // MainActivityTest shows it carries a ticket in its query.
      open(e.origin, e.url)
    }
  } }

  /** The saved servers and "Add server"; holding one forgets it. */
  private fun showServers() {
    // Captured once, so an item index maps into this list; index all.size is "Add server".
    val all = store.all()
    val d = show(AlertDialog.Builder(this).setTitle("Servers (hold one to forget it)")
      .setItems((all.map { it.name } + "Add server").toTypedArray()) { _, i -> if (i < all.size) connect(all[i]) else signIn() }
      .setNegativeButton("Cancel", null))
    // A long press on "Add server" does nothing; on a server it removes it from the store and the
    // kit and reopens the list. Returning true consumes the press so the item click does not also
    // run.
    d.listView.setOnItemLongClickListener { _, _, i, _ ->
      if (i < all.size) { store.remove(all[i].key); kit.forget(all[i].key); showServers() }
      true
    }
  }

  // -- the page's messages -------------------------------------------------------

  private fun onMessage(m: JSONObject) {
    // Unknown ops are ignored; each op reads its payload from its own key: "o", "c", "k"/"v", "a"
    // or "path".
    when (m.optString("op")) {
      "media" -> MediaCenter.update(MEDIA_TAG, this, m.optJSONObject("o"))
      "play" -> m.optJSONObject("o")?.let { play(it) }
      "cmd" -> m.optJSONObject("c")?.let { engine?.cmd(it) }
      "stop", "closePlayer" -> stopVideo()
      "setPref" -> setPref(m)
      "settings" -> settings()
      "backHandled" -> backHandled = true
      "window" -> when (m.optString("a")) { "minimize" -> moveTaskToBack(true); "close" -> finish() }
      "update" -> try {
        // Opens the app's store page; with no app to handle market: URIs the activity throws
        // ActivityNotFoundException, caught below.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
      } catch (_: ActivityNotFoundException) { say("No app store on this device can open the app's page.") }
      "switchServer" -> showServers()
      "openPlayer" -> openPlayer(m.optString("path"))
    }
  }

  override fun onMediaAction(action: String, arg: Long) {
    // Sent as {"type":"media","action":…,"arg":…}; MainActivityTest expects "next" after
    // MediaCenter.A_NEXT.
    bridge.post(JSONObject().put("type", "media").put("action", action).put("arg", arg))
  }

  private fun play(o: JSONObject) {
    // An existing engine is reused; creating one may throw IllegalStateException, whose message
    // goes to the page as an error and ends play.
    val e = engine ?: try {
      MpvEngine(this) { bridge.post(it) }.also {
        engine = it
        // surfaceCreated has already passed when the surface is up, so the new engine is attached
        // and sized here from the view's current size.
        if (surfaceUp) { it.attach(video.holder.surface); it.resize(video.width, video.height) }
      }
    } catch (x: IllegalStateException) {
      return bridge.post(JSONObject().put("type", "error").put("message", x.message))
    }
    // Decoding is set before every play, so a setting saved between videos takes effect on the
    // next one.
    e.setDecoding(store.decoding)
    // The WebView's cookies for the video URL are handed to the engine along with the play
    // request.
    e.play(o, CookieManager.getInstance().getCookie(o.optString("url")))
  }

  private fun stopVideo() { engine?.destroy(); engine = null }

  private fun setPref(m: JSONObject) {
    // Each key keeps its current value when "v" is missing, and unknown keys are ignored; only a
    // decoding change also reaches a running engine.
    when (m.optString("k")) {
      "autoplay" -> store.autoplay = m.optBoolean("v", store.autoplay)
      "decoding" -> { store.decoding = m.optString("v", store.decoding); engine?.setDecoding(store.decoding) }
      "maxHeight" -> store.maxHeight = m.optInt("v", store.maxHeight)
      "theme" -> store.theme = m.optString("v", store.theme)
      "pauseOnLeave" -> store.pauseOnLeave = m.optBoolean("v", store.pauseOnLeave)
    }
  }

  private fun choices(col: LinearLayout, title: String, values: List<String>, current: String): RadioGroup {
    col.addView(TextView(this).apply { text = title })
    return RadioGroup(this).apply {
      orientation = RadioGroup.HORIZONTAL
      // Each button needs an id for the RadioGroup to track which is checked; its tag holds the
      // value that value() reads back. The current value, e.g. maxHeight 1080 as "1080", starts
      // checked.
      for (v in values) addView(RadioButton(context).apply { id = View.generateViewId(); text = v; tag = v; isChecked = v == current })
      col.addView(this)
    }
  }

  /**
   * With nothing checked the id is -1, findViewById gives null and the stored value is left alone.
   */
  private fun RadioGroup.value(): String? = findViewById<RadioButton>(checkedRadioButtonId)?.tag as String?

  /** The native settings: autoplay, pause on leave, decoding and maximum height. */
  private fun settings() {
    val col = column()
    val autoplay = CheckBox(this).apply { text = "Play the next one automatically"; isChecked = store.autoplay }
    val pause = CheckBox(this).apply { text = "Pause when leaving the app"; isChecked = store.pauseOnLeave }
    col.addView(autoplay); col.addView(pause)
    // The column's children are autoplay, pause, then a label and a group for decoding and again
    // for height, so the groups sit at indexes 3 and 5, as MainActivityTest relies on.
    val decoding = choices(col, "Video decoding", listOf("auto", "direct", "copy", "cpu"), store.decoding)
    val height = choices(col, "Maximum video height", listOf("2160", "1080", "720"), store.maxHeight.toString())
    show(AlertDialog.Builder(this).setTitle("App settings").setView(col)
      .setPositiveButton("Save") { _, _ ->
        store.autoplay = autoplay.isChecked; store.pauseOnLeave = pause.isChecked
        decoding.value()?.let { store.decoding = it }
        height.value()?.let { store.maxHeight = it.toInt() }
        // Sends the saved prefs to the page, which otherwise would not learn of changes made here.
        bridge.pushPrefs()
      }
      .setNegativeButton("Cancel", null))
  }

  private fun openPlayer(path: String) {
    // With no page shown yet there is no origin, and nothing is started.
    val o = origin ?: return
    // Takes the last run of digits in the path as the game id: "/games/42/play" gives 42; a path
    // with no digits gives 0.
    val id = Regex("\\d+").findAll(path).lastOrNull()?.value?.toLongOrNull() ?: 0
    // The full web URL travels with the intent and comes back on Quit, so the page can return to
    // it.
    startActivityForResult(Games.intent(this, o, server?.token ?: "", id, o + path), REQ_GAME)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only Quit, reported as Games.RESULT_WEB, reloads the page with the URL sent back; any other
    // result leaves the page as it was.
    if (requestCode == REQ_GAME && resultCode == Games.RESULT_WEB) data?.getStringExtra(Games.EXTRA_WEB_URL)?.let { web.loadUrl(it) }
  }

  /** With a connected page, the page may take the back press (backHandled); otherwise go back. */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Without a connected page nothing could answer, so back acts at once.
    if (!bridge.isConnected) return goBack()
    // Cleared first so an answer to an earlier press does not count for this one.
    backHandled = false
    bridge.post(JSONObject().put("type", "eval").put("key", "Escape"))
    // If the page has not sent backHandled within BACK_WAIT_MS (400 ms), the press falls back to
    // goBack.
    main.postDelayed({ if (!backHandled) goBack() }, BACK_WAIT_MS)
  }

  /**
   * Steps back through the WebView's history, and only finishes the activity when there is none.
   */
  private fun goBack() { if (web.canGoBack()) web.goBack() else finish() }

  override fun onStop() {
    super.onStop()
    // Tells the page the app is leaving; the video is paused too only when pauseOnLeave is on.
    bridge.post(JSONObject().put("type", "leave"))
    if (store.pauseOnLeave) engine?.pause()
  }

  override fun onDestroy() {
    // The media entry is released and the video stopped before super.onDestroy; MainActivityTest
    // expects MediaCenter.now to be null afterwards.
    MediaCenter.release(MEDIA_TAG)
    stopVideo()
    dialog?.dismiss()
    super.onDestroy()
  }
}
