/*
 * MpvEngine wraps a libmpv handle for a JSON-speaking renderer. The constructor sets options
 * before init and observes a fixed set of properties. The renderer then drives playback through
 * attach/detach, play, cmd, setPicture and setDecoding, and libmpv callbacks come back through the
 * eventProperty overloads and event() as JSON objects passed to emit. Shared state ties the parts
 * together: mode and attached choose the video output, starting/inFile/loaded detect a file that
 * never opens, and pmode/fill/lastCrop plus subfix/subfixed keep cropping and subtitle timing in
 * step with track and video changes.
 */
package app.marquee.android

import android.content.Context
import android.os.SystemClock
import android.view.Surface
import dev.jdtech.mpv.MPVLib
import java.io.File
import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wrapper over libmpv: translates the renderer's JSON messages into libmpv
 * properties and commands, and reports property changes and events back.
 */
class MpvEngine(ctx: Context, private val emit: (JSONObject) -> Unit) : MPVLib.EventObserver {

    /**
     * MPVLib.create may return null; throwing here means no MpvEngine ever exists without a live
     * handle.
     */
    val mpv = MPVLib.create(ctx)
        ?: throw IllegalStateException("The video engine could not start on this phone")
    private var attached = false
    private var inFile = false
    private var loaded = false
    private var starting = false
    private var pendingSubs: JSONArray? = null
    /**
     * Each scalar is observed with a typed format, so its changes arrive through the matching
     * typed eventProperty overload; for example "pause" as a flag reaches the Boolean overload.
     */
    private val scalars = listOf(
        "time-pos" to MPV_FORMAT_DOUBLE, "duration" to MPV_FORMAT_DOUBLE,
        "pause" to MPV_FORMAT_FLAG, "paused-for-cache" to MPV_FORMAT_FLAG,
        "seeking" to MPV_FORMAT_FLAG, "eof-reached" to MPV_FORMAT_FLAG,
        "demuxer-cache-time" to MPV_FORMAT_DOUBLE, "chapter" to MPV_FORMAT_INT64,
        "volume" to MPV_FORMAT_DOUBLE, "mute" to MPV_FORMAT_FLAG,
        "speed" to MPV_FORMAT_DOUBLE, "aid" to MPV_FORMAT_STRING,
        "sid" to MPV_FORMAT_STRING, "sub-scale" to MPV_FORMAT_DOUBLE,
        "sub-pos" to MPV_FORMAT_DOUBLE, "sub-delay" to MPV_FORMAT_DOUBLE,
        "loop-file" to MPV_FORMAT_STRING, "hwdec-current" to MPV_FORMAT_STRING,
        "file-format" to MPV_FORMAT_STRING, "video-format" to MPV_FORMAT_STRING,
        "current-vo" to MPV_FORMAT_STRING,
        "vo-configured" to MPV_FORMAT_FLAG,
        "frame-drop-count" to MPV_FORMAT_INT64,
        "decoder-frame-drop-count" to MPV_FORMAT_INT64,
        "estimated-vf-fps" to MPV_FORMAT_DOUBLE,
    )
    /**
     * Node properties are observed with no format, so only the one-argument eventProperty fires,
     * and it reads the value back as a string.
     */
    private val nodes = listOf("track-list", "chapter-list", "video-params", "video-out-params")

    /**
     * This holds the preference, not the effective value; hwdecFor and voFor recompute the
     * effective mode on each call.
     */
    private var mode = "auto"       // "auto" | "direct" | "copy" | "cpu"
    // the decoding mode actually used: "auto" becomes "copy" where direct video is unsafe
    private fun effective(pref: String) =
        if (pref == "auto" && BuildInfo.directVideoUnsafe) "copy" else pref
    /**
     * For example, "auto" gives "mediacodec,mediacodec-copy" unless BuildInfo.directVideoUnsafe is
     * set, in which case it gives "mediacodec-copy"; any unknown preference also lands on the
     * fallback list.
     */
    fun hwdecFor(pref: String) = when (effective(pref)) {
        "direct" -> "mediacodec"      // decoder renders straight to the surface
        "copy" -> "mediacodec-copy"   // decoded frames are copied back before upload
        "cpu" -> "no"                 // pure software decode
        else -> "mediacodec,mediacodec-copy"
    }

    /**
     * Only direct decoding uses the embedded output; every other mode renders through gpu.
     */
    private fun voFor(pref: String) =
        if (effective(pref) == "direct") "mediacodec_embed" else "gpu"
    /**
     * pmode stays one of fit, fill or zoom because setPicture normalises it; fill is a fractional
     * crop rectangle taken from meta, and lastCrop remembers the last video-crop written.
     */
    private var pmode = "fit"
    private var fill: JSONObject? = null
    private var lastCrop = ""
    private var subfix: JSONArray? = null

    init {
        val fontDir = File(ctx.filesDir, "mpv")
        fontDir.mkdirs()
        val font = File(fontDir, "subfont.ttf")
        // The font is copied only once, and a copy failure is swallowed so the engine still starts
        // without it.
        if (!font.exists()) try {
            ctx.assets.open("subfont.ttf").use { i -> font.outputStream().use { i.copyTo(it) } }
        } catch (_: Exception) {}

        // These are options set before mpv.init(); after init, changes go through
        // setPropertyString, as in attach and detach.
        mpv.setOptionString("config", "yes")
        mpv.setOptionString("config-dir", fontDir.path)
        mpv.setOptionString("vo", "gpu")
        mpv.setOptionString("gpu-context", "android")
        mpv.setOptionString("opengl-es", "yes")
        mpv.setOptionString("hwdec", hwdecFor("auto"))
        mpv.setOptionString("hwdec-codecs", "all")
        // ao list: try AudioTrack first, fall back to OpenSL ES
        mpv.setOptionString("ao", "audiotrack,opensles")
        mpv.setOptionString("tls-verify", "yes")
        mpv.setOptionString("cache", "yes")
        mpv.setOptionString("demuxer-max-bytes", "96MiB")
        mpv.setOptionString("demuxer-max-back-bytes", "32MiB")
        mpv.setOptionString("keep-open", "yes")       // keep the file open at end-of-file
        mpv.setOptionString("idle", "yes")            // don't exit when the file ends
        mpv.setOptionString("force-window", "no")     // surface attaches later
        mpv.setOptionString("input-default-bindings", "no")
        // subtitles use only the bundled font from sub-fonts-dir
        mpv.setOptionString("sub-font-provider", "none")
        mpv.setOptionString("sub-fonts-dir", fontDir.path)
        mpv.setOptionString("screenshot-directory", fontDir.path)
        mpv.setOptionString("user-agent", "MarqueeAndroid/${BuildInfo.versionName}")

        mpv.init()
        mpv.addObserver(this)
        for ((p, fmt) in scalars) mpv.observeProperty(p, fmt)
        for (p in nodes) mpv.observeProperty(p, MPV_FORMAT_NONE)
    }

    /**
     * The surface is attached before the output is switched from the initial vo; attached tells
     * setDecoding that it may change vo live.
     */
    fun attach(surface: Surface) {
        mpv.attachSurface(surface)
        mpv.setOptionString("force-window", "yes")
        mpv.setPropertyString("vo", voFor(mode))
        attached = true
    }

    fun resize(w: Int, h: Int) {
        mpv.setPropertyString("android-surface-size", "${w}x$h")
    }

    /**
     * The flag is cleared first so setDecoding stops touching vo, and vo is set to null before the
     * surface is detached.
     */
    fun detach() {
        attached = false
        mpv.setPropertyString("vo", "null")
        mpv.setOptionString("force-window", "no")
        mpv.detachSurface()
    }

    fun play(o: JSONObject, cookie: String?) {
        val url = o.optString("url")
        // An empty url does nothing, leaving any current file playing.
        if (url.isEmpty()) return
        // With cookie "abc" this gives "Cookie: abc,X-Requested-With: marquee"; with no cookie,
        // only the second header is sent.
        val headers = listOfNotNull(cookie?.let { "Cookie: $it" }, "X-Requested-With: marquee").joinToString(",")
        mpv.setPropertyString("http-header-fields", headers)
        // US locale keeps the decimal point a dot; 12.5 becomes "12.500" and -3 is clamped to
        // "0.000".
        mpv.setPropertyString("start", String.format(Locale.US, "%.3f", o.optDouble("start", 0.0).coerceAtLeast(0.0)))
        pendingSubs = o.optJSONArray("subtitles")
        // The flags are reset before loadfile so the events of this load are judged against fresh
        // state.
        loaded = false; starting = true; inFile = false
        mpv.command(arrayOf("loadfile", url, "replace"))
    }

    /**
     * Only the first key present is handled, in the order set, seek, cycle, frameStep, subAdd,
     * meta, picture. A missing required field throws from the get* calls.
     */
    fun cmd(c: JSONObject) {
        if (c.has("set")) {
            val a = c.getJSONArray("set"); val name = a.getString(0); val v = a.get(1)
            // Booleans map to yes/no, and everything else uses toString, so 1.5 becomes "1.5".
            mpv.setPropertyString(name, when (v) {
                is Boolean -> if (v) "yes" else "no"
                is Number -> v.toString()
                else -> v.toString()
            })
        } else if (c.has("seek")) {
            val a = c.getJSONArray("seek")
            // Any second element other than "relative" seeks to an absolute position.
            mpv.command(arrayOf("seek", a.getDouble(0).toString(), if (a.optString(1) == "relative") "relative" else "absolute"))
        } else if (c.has("cycle")) {
            mpv.command(arrayOf("cycle", c.getString("cycle")))
        } else if (c.has("frameStep")) {
            // A negative value steps back one frame; zero or positive steps forward one.
            mpv.command(arrayOf(if (c.getInt("frameStep") < 0) "frame-back-step" else "frame-step"))
        } else if (c.has("subAdd")) {
            val a = c.getJSONArray("subAdd")
            mpv.command(arrayOf("sub-add", a.getString(0), "auto", a.optString(1, "Subtitles"), a.optString(2, "")))
        } else if (c.has("meta")) {
            val m = c.getJSONObject("meta")
            fill = m.optJSONObject("fill"); subfix = m.optJSONArray("subfix")
            // In fill mode with no rectangle, zoom is used instead; otherwise any non-fit mode
            // recomputes the crop from the new rectangle.
            if (pmode == "fill" && fill == null) setPicture("zoom") else if (pmode != "fit") applyCrop(true)
            applySubfix()
        } else if (c.has("picture")) {
            setPicture(c.getString("picture"))
        }
    }

    // property write that ignores any failure
    private fun setSafe(k: String, v: String) = runCatching { mpv.setPropertyString(k, v) }

    /**
     * Rounds down to an even number: 641.7 gives 640, 643 gives 642, -1 gives -2.
     */
    private fun even(n: Double) = (floor(n / 2) * 2).toInt()

    private fun applyCrop(on: Boolean) {
        val f = fill
        // Decoder dimensions are preferred, then video-params; a missing or non-numeric size gives
        // 0, which clears the crop.
        val w = (mpv.getPropertyString("video-dec-params/w") ?: mpv.getPropertyString("video-params/w"))?.toIntOrNull() ?: 0
        val h = (mpv.getPropertyString("video-dec-params/h") ?: mpv.getPropertyString("video-params/h"))?.toIntOrNull() ?: 0
        // crop rectangle rounded down to even pixel values
        val crop = if (on && f != null && w > 0 && h > 0)
            "${even(f.optDouble("w") * w)}x${even(f.optDouble("h") * h)}+${even(f.optDouble("x") * w)}+${even(f.optDouble("y") * h)}"
        else ""
        // An unchanged crop is not rewritten; an empty string clears video-crop.
        if (crop == lastCrop) return
        lastCrop = crop
        setSafe("video-crop", crop)
    }

    /**
     * Any unknown mode becomes fit. Panscan 1.0 fills the screen for zoom, and for fill when there
     * is no rectangle.
     */
    fun setPicture(mode: String) {
        pmode = if (mode == "fill" || mode == "zoom") mode else "fit"
        setSafe("keepaspect", "yes")
        applyCrop(pmode != "fit")
        setSafe("panscan", if (pmode == "zoom" || (pmode == "fill" && fill == null)) "1.0" else "0.0")
    }

    // Subtitle timing correction for embedded subtitle tracks: when the selected
    // track is an embedded stream listed in subfix, its delay and speed are applied
    // via sub-delay/sub-speed. External tracks are left uncorrected.
    private var subfixed = false
    private fun applySubfix() {
        // A track list that is absent or unparsable counts as empty, which removes any correction
        // already applied.
        val tracks = try { JSONArray(mpv.getPropertyString("track-list") ?: "[]") } catch (_: Exception) { JSONArray() }
        var sel: JSONObject? = null
        for (i in 0 until tracks.length()) {
            val t = tracks.optJSONObject(i) ?: continue
            // If several sub tracks are flagged selected, the last one wins.
            if (t.optString("type") == "sub" && t.optBoolean("selected")) sel = t
        }
        var match: JSONObject? = null
        val fix = subfix
        if (sel != null && !sel.optBoolean("external") && fix != null) {
            for (i in 0 until fix.length()) {
                val e = fix.optJSONObject(i) ?: continue
                // A match needs ff-index; the defaults -1 and -2 keep missing values from matching
                // each other, and later entries override earlier ones.
                if (sel.has("ff-index") && e.optInt("ff", -1) == sel.optInt("ff-index", -2)) match = e
            }
        }
        if (match != null) {
            setSafe("sub-delay", match.optDouble("d", 0.0).toString())
            setSafe("sub-speed", match.optDouble("s", 1.0).toString())
            subfixed = true
        } else if (subfixed) {
            setSafe("sub-delay", "0"); setSafe("sub-speed", "1"); subfixed = false
        }
    }

    /**
     * prev must be read before mode is overwritten; vo changes only when attached and different,
     * so auto to cpu keeps gpu without a write.
     */
    fun setDecoding(pref: String) {
        val prev = voFor(mode)
        mode = pref
        mpv.setPropertyString("hwdec", hwdecFor(pref))
        if (attached && voFor(pref) != prev) mpv.setPropertyString("vo", voFor(pref))
    }

    fun pause() { mpv.setPropertyBoolean("pause", true) }
    /**
     * A null read counts as paused.
     */
    fun isPaused() = mpv.getPropertyBoolean("pause") ?: true

    /**
     * The observer is removed first so no callbacks reach this object during teardown.
     */
    fun destroy() {
        mpv.removeObserver(this)
        mpv.destroy()
    }

    // ---- libmpv → renderer translation ----

    private fun prop(name: String, value: Any?, json: Boolean = false) {
        // A null value becomes JSONObject.NULL; node values also carry "json": true so the
        // renderer parses the string.
        emit(JSONObject().put("type", "prop").put("name", name).put("value", value ?: JSONObject.NULL).also { if (json) it.put("json", true) })
    }

    override fun eventProperty(property: String) {
        if (property in nodes) {
            val s = mpv.getPropertyString(property)
            // An absent node value is sent as the string "null", which still parses as JSON.
            prop(property, s ?: "null", json = true)
        }
        // A change in video size recomputes the crop in fill or zoom mode; lastCrop suppresses
        // writes that change nothing.
        if (property == "video-params") if (pmode == "fill" || pmode == "zoom") applyCrop(true)
        if (property == "track-list") applySubfix()
    }

    override fun eventProperty(property: String, value: Long) { prop(property, value) }
    override fun eventProperty(property: String, value: Boolean) {
        // eof-reached is never forwarded as a prop; "ended" is sent only when it turns true after
        // the file has loaded.
        if (property == "eof-reached") { if (value && loaded) emit(JSONObject().put("type", "ended")); return }
        prop(property, value)
    }
    override fun eventProperty(property: String, value: String) { prop(property, value); if (property == "sid") applySubfix() }
    override fun eventProperty(property: String, value: Double) {
        val now = SystemClock.uptimeMillis()
        // time-pos passes at most once per 240 ms and demuxer-cache-time once per 900 ms; dropped
        // values are not resent later.
        if (property == "time-pos") { if (now - lastTime < 240) return; lastTime = now }
        if (property == "demuxer-cache-time") { if (now - lastCache < 900) return; lastCache = now }
        prop(property, value)
    }

    private var lastTime = 0L
    private var lastCache = 0L

    /**
     * The load sequence is play sets starting, START_FILE sets inFile, FILE_LOADED sets loaded;
     * END_FILE before loaded reports an error.
     */
    override fun event(eventId: Int) {
        when (eventId) {
            // Only a start that follows play() counts.
            MPV_EVENT_START_FILE -> if (starting) inFile = true
            MPV_EVENT_FILE_LOADED -> {
                loaded = true; starting = false
                // subtitles passed to play() are added once the file has loaded
                pendingSubs?.let { subs ->
                    for (i in 0 until subs.length()) {
                        val s = subs.getJSONObject(i)
                        mpv.command(arrayOf("sub-add", s.optString("url"), "auto", s.optString("title", "Subtitles"), s.optString("lang", "")))
                    }
                }
                // Cleared so later loads do not add the same subtitles again.
                pendingSubs = null
            }
            MPV_EVENT_END_FILE -> {
                // the file ended without ever loading, so it could not be opened
                if (starting && inFile && !loaded) {
                    starting = false; inFile = false
                    emit(JSONObject().put("type", "error")
                        .put("message", "This file could not be opened. Check your connection to the server and try again."))
                }
            }
        }
    }

    /**
     * These values are passed to observeProperty and compared in event(), so they must match
     * libmpv's format and event ids.
     */
    private companion object {
        const val MPV_FORMAT_NONE = 0
        const val MPV_FORMAT_STRING = 1
        const val MPV_FORMAT_FLAG = 3
        const val MPV_FORMAT_INT64 = 4
        const val MPV_FORMAT_DOUBLE = 5
        const val MPV_EVENT_START_FILE = 6
        const val MPV_EVENT_END_FILE = 7
        const val MPV_EVENT_FILE_LOADED = 8
    }
}
