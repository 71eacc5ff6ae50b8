/*
 * Runs as a foreground service whose start commands carry media actions. Each start puts up
 * MediaCenter's notification or a placeholder, takes the wake and Wi-Fi locks, and forwards the
 * action to MediaCenter. It then decides from the action and MediaCenter.now whether to leave the
 * foreground. The companion exposes the live instance between onCreate and onDestroy.
 */
package app.marquee.android

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

/**
 * The foreground service that keeps media playing in the background.
 *
 * It shows the media notification (built by [MediaCenter], which owns the media state and handles the
 * actions delivered here) and holds a partial wake lock and a Wi-Fi lock while it is in the foreground.
 */
class MediaService : Service() {
  /**
   * Created once on the first hold(true), without reference counting, so repeated acquires are
   * undone by a single release.
   */
  private var wake: PowerManager.WakeLock? = null
  private var wifi: WifiManager.WifiLock? = null

  companion object {
    /** Start action that only brings the service to the foreground, without dispatching a media action. */
    const val A_FOREGROUND = "rj.foreground"
    /**
     * Null whenever no service instance exists.
     */
    var instance: MediaService? = null
      private set
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    MediaCenter.init(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // startForeground is owed promptly, with a placeholder notification when there is nothing to show yet.
    val status = MediaCenter.build() ?: MediaCenter.placeholder()
    try {
      if (Build.VERSION.SDK_INT >= 29)
        // The media-playback foreground type is passed on API 29 and later. Both branches use the
        // same notification id.
        startForeground(MediaCenter.NOTE_ID, status, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      else
        startForeground(MediaCenter.NOTE_ID, status)
    } catch (e: Exception) { // the system can refuse a foreground start; don't crash over it
      Log.w("Retro Junk", "startForeground failed", e)
    }
    hold(true)
    val a = intent?.action
    // A null action or A_FOREGROUND only refreshes the foreground state and locks, without
    // dispatching.
    if (a != null && a != A_FOREGROUND) MediaCenter.dispatch(a)
    // A play keeps the service up; a pause or stop winds it down, and anything else does when nothing is playing.
    // The notification goes too on a stop or when there is nothing left.
    val idle = a != MediaCenter.A_PLAY
      && (a == MediaCenter.A_PAUSE || a == MediaCenter.A_STOP || MediaCenter.now?.playing != true)
    // For example, A_PAUSE with something loaded releases the locks and detaches the
    // notification but keeps the service. A_STOP removes the notification and stops the
    // service. A_PLAY is never idle.
    if (idle) drop(remove = a == MediaCenter.A_STOP || MediaCenter.now == null)
    return START_NOT_STICKY
  }

  /** Release the locks and leave the foreground; with [remove], also drop the notification and stop the service. */
  fun drop(remove: Boolean) {
    hold(false)
    // DETACH leaves the notification showing after the service leaves the foreground. REMOVE takes
    // it down.
    stopForeground(if (remove) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
    if (remove) stopSelf()
  }

  private fun hold(on: Boolean) {
    if (on) {
      if (wake == null) {
        wake = (getSystemService(POWER_SERVICE) as PowerManager)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RetroJunk:playback").apply { setReferenceCounted(false) }
      }
      if (wifi == null) {
        wifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
          .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RetroJunk:playback").apply { setReferenceCounted(false) }
      }
      // The wake lock has a six-hour timeout, so it lapses even if it is never released. Every
      // start command acquires it again.
      try { wake?.acquire(6 * 60 * 60 * 1000L); wifi?.acquire() } catch (_: Exception) {}
    } else try {
      if (wake?.isHeld == true) wake?.release()
      if (wifi?.isHeld == true) wifi?.release()
    } catch (_: Exception) {}
  }

  override fun onDestroy() {
    hold(false)
    instance = null
    // MediaCenter is told after the locks are released and the instance is cleared.
    MediaCenter.onServiceGone()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
