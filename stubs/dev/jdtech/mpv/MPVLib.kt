/*
 * Stand-in for libmpv's Android binding (dev.jdtech.mpv.MPVLib), which no registry here serves.
 * It decodes and draws nothing: it keeps properties in a map, tells observers of changes in the
 * format they observe, and for loadfile only checks that the URL answers. Only the members that
 * MpvEngine calls are here.
 */
package dev.jdtech.mpv

import android.content.Context
import android.view.Surface
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class MPVLib private constructor() {
  interface EventObserver {
    fun eventProperty(property: String)
    fun eventProperty(property: String, value: Long)
    fun eventProperty(property: String, value: Boolean)
    fun eventProperty(property: String, value: String)
    fun eventProperty(property: String, value: Double)
    fun event(eventId: Int)
  }

  companion object {
    fun create(ctx: Context): MPVLib? = MPVLib()
  }

  private val options = HashMap<String, String>()
  private val props = HashMap<String, String>()
  private val observed = HashMap<String, Int>()
  private val observers = mutableListOf<EventObserver>()
  private var surface: Surface? = null

  fun setOptionString(name: String, value: String) { options[name] = value }
  fun init() { props.putAll(options); props.putIfAbsent("pause", "no"); props.putIfAbsent("track-list", "[]") }
  fun destroy() { observers.clear(); props.clear() }
  fun attachSurface(s: Surface) { surface = s }
  fun detachSurface() { surface = null }
  fun addObserver(o: EventObserver) { synchronized(observers) { observers.add(o) } }
  fun removeObserver(o: EventObserver) { synchronized(observers) { observers.remove(o) } }
  fun observeProperty(name: String, format: Int) { observed[name] = format }

  fun getPropertyString(name: String): String? = synchronized(props) { props[name] }
  fun getPropertyBoolean(name: String): Boolean? = getPropertyString(name)?.let { it == "yes" }
  fun setPropertyBoolean(name: String, value: Boolean) = setPropertyString(name, if (value) "yes" else "no")
  fun setPropertyString(name: String, value: String) {
    synchronized(props) { props[name] = value }
    val f = observed[name] ?: return
    val all = synchronized(observers) { observers.toList() }
    for (o in all) when (f) {
      1 -> o.eventProperty(name, value)
      3 -> o.eventProperty(name, value == "yes")
      4 -> value.toLongOrNull()?.let { o.eventProperty(name, it) }
      5 -> value.toDoubleOrNull()?.let { o.eventProperty(name, it) }
      else -> o.eventProperty(name)
    }
  }

  private fun event(id: Int) = synchronized(observers) { observers.toList() }.forEach { it.event(id) }

  /**
   * Commands other than these four do nothing in this stub, whereas mpv itself carries out its
   * full command set.
   */
  fun command(cmd: Array<String>) {
    when (cmd[0]) {
      "loadfile" -> {
        event(6)
        // mpv opens and decodes the file. The stub only probes the URL over HTTP on a new thread
        // and fires one of two events according to the answer.
        Thread {
          val up = try {
            (URL(cmd[1]).openConnection() as HttpURLConnection).run {
              connectTimeout = 5000; readTimeout = 5000; responseCode.also { disconnect() } } < 400
          } catch (_: Exception) { false }
          event(if (up) 8 else 7)
        }.start()
      }
      "seek" -> {
        val t = cmd[1].toDouble()
        val now = getPropertyString("time-pos")?.toDoubleOrNull() ?: 0.0
        setPropertyString("time-pos", (if (cmd.getOrNull(2) == "relative") now + t else t).coerceAtLeast(0.0).toString())
      }
      "cycle" -> setPropertyString(cmd[1], if (getPropertyString(cmd[1]) == "yes") "no" else "yes")
      "sub-add" -> {
        // mpv loads the subtitle file itself. The stub fetches nothing and only appends a track
        // entry.
        val tracks = JSONArray(getPropertyString("track-list") ?: "[]")
        for (i in 0 until tracks.length()) tracks.getJSONObject(i).let { if (it.optString("type") == "sub") it.put("selected", false) }
        tracks.put(JSONObject().put("id", tracks.length() + 1).put("type", "sub").put("external", true)
          .put("external-filename", cmd[1]).put("title", cmd.getOrNull(3) ?: "").put("lang", cmd.getOrNull(4) ?: "")
          .put("selected", true))
        setPropertyString("track-list", tracks.toString())
      }
    }
  }
}
