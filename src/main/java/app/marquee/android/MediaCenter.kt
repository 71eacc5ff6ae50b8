/*
 * Keeps one media session, playback notification, foreground-service flag and audio focus request
 * in step with the player state a page reports. A page calls update with a JSON object, which
 * becomes a Now snapshot. From that snapshot the code creates the session on first use, takes
 * focus while playing, publishes metadata, state and the notification, starts art loading, and
 * starts or drops the service when playing flips. Session callbacks, notification intents and
 * focus changes all go through dispatch, which renames the action and hands it to the current
 * Owner. init must run before update does anything, and release clears state only for the owning
 * tag.
 */
package app.marquee.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Mirrors a page's player state to the media session and the playback
 * notification; button presses go back to the owning page through [Owner].
 * One page owns it at a time, and another page's stop is ignored while it's
 * playing.
 */
object MediaCenter {
    /**
     * notify and cancel share NOTE_ID, so each publish replaces the same notification instead of
     * adding one.
     */
    const val CHANNEL = "playback"
    const val NOTE_ID = 4207

    /**
     * These strings are notification intent actions and session custom-action ids. dispatch maps
     * them back to short names for the owner. pi uses their hashCode as request code, so they must
     * stay distinct.
     */
    const val A_PLAY = "rj.play"
    const val A_PAUSE = "rj.pause"
    const val A_PREV = "rj.prev"
    const val A_NEXT = "rj.next"
    const val A_LIKE = "rj.like"
    const val A_SLEEP = "rj.sleep"
    const val A_BACK = "rj.back10"
    const val A_FWD = "rj.fwd10"
    const val A_STOP = "rj.stop"

    /**
     * Positions are milliseconds, converted from the seconds in the JSON. hasPrev and hasNext
     * default to true, so a page that omits them keeps both skip buttons.
     */
    data class Now(
        val kind: String = "music",
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val art: String = "",
        val playing: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val liked: Boolean = false,
        val sleep: Boolean = false,
        val hasPrev: Boolean = true,
        val hasNext: Boolean = true,
    )

    /**
     * Null means nobody owns playback, and build and publish then return early.
     */
    var now: Now? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    /**
     * Art downloads run on this single daemon thread, and results are posted back to main.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "rj-media").apply { isDaemon = true } }
    private lateinit var app: Context
    private var session: MediaSession? = null
    private var focus: AudioFocusRequest? = null
    /**
     * artUrl is the last requested art URL and is used to drop downloads that finish too late.
     */
    private var artUrl: String? = null
    private var artBmp: Bitmap? = null

    interface Owner { fun onMediaAction(action: String, arg: Long) }
    private var owner: Owner? = null
    private var ownerTag: String? = null

    fun init(ctx: Context) {
        // Repeat calls return early, and the application context is kept so no activity is
        // retained.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Playing now", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Music and shows playing in Retro Junk, with play, pause and skip"
                setShowBadge(false)
            }
        )
    }

    fun release(tag: String) {
        // A release from a page that does not own playback does nothing.
        if (ownerTag != tag) return
        owner = null; ownerTag = null; now = null
        abandonFocus()
        // The session is only deactivated, not released, so a later update reuses it.
        session?.isActive = false
        cancel()
    }

    fun update(tag: String, from: Owner, o: JSONObject?) {
        if (!::app.isInitialized) return
        // A missing object or a blank title is treated as a stop from this page.
        if (o == null || o.optString("title").isBlank()) { release(tag); return }

        // another page owns it and is playing; a stopped update from here yields
        if (ownerTag != null && ownerTag != tag) {
            val cur = now
            // For example, if page A is playing and page B sends playing false, B is ignored. If B
            // sends playing true, B takes ownership.
            if (cur != null && cur.playing && !o.optBoolean("playing")) return
        }
        owner = from; ownerTag = tag
        // This is read before now is replaced, so the service switches only on a real transition.
        val wasPlaying = now?.playing == true

        val n = Now(
            kind = o.optString("kind", "music"),
            title = o.optString("title"),
            artist = o.optString("artist"),
            album = o.optString("album"),
            art = o.optString("art"),
            playing = o.optBoolean("playing"),
            positionMs = (o.optDouble("position", 0.0) * 1000).toLong(),
            durationMs = (o.optDouble("duration", 0.0) * 1000).toLong(),
            liked = o.optBoolean("liked"),
            sleep = o.optBoolean("sleep"),
            hasPrev = o.optBoolean("hasPrev", true),
            hasNext = o.optBoolean("hasNext", true),
        )
        now = n
        ensureSession()
        // Focus is requested only while playing, and a pause keeps the focus request.
        if (n.playing) { requestFocus(); session?.isActive = true }
        publish()
        // Art reloads only when the URL changes, so the same URL keeps the current bitmap.
        if (n.art != artUrl) loadArt(n.art)
        // false to true starts the service. true to false calls service(false) without remove, so
        // serviceUp stays set.
        if (n.playing != wasPlaying) service(n.playing)
    }

    fun dispatch(action: String, arg: Long = 0) {
        // With no owner, only stop has an effect: it clears the notification and service. Other
        // actions are dropped.
        val o = owner ?: return if (action == A_STOP) cancel() else Unit
        // The owner is told first, then release uses the current tag so its ownership check
        // passes.
        if (action == A_STOP) { o.onMediaAction("stop", 0); release(ownerTag ?: ""); return }
        val a = when (action) {
            A_PLAY -> "play"; A_PAUSE -> "pause"; A_PREV -> "prev"; A_NEXT -> "next"
            A_LIKE -> "like"; A_SLEEP -> "sleep"; A_BACK -> "back10"; A_FWD -> "fwd10"
            else -> action
        }
        o.onMediaAction(a, arg)
    }

    // Session + notification

    private fun ensureSession() {
        if (session != null) return
        val s = MediaSession(app, "Retro Junk")
        s.setCallback(object : MediaSession.Callback() {
            override fun onPlay() { dispatch(A_PLAY) }
            override fun onPause() { dispatch(A_PAUSE) }
            override fun onSkipToNext() { dispatch(A_NEXT) }
            override fun onSkipToPrevious() { dispatch(A_PREV) }
            override fun onFastForward() { dispatch(A_FWD) }
            override fun onRewind() { dispatch(A_BACK) }
            override fun onStop() { dispatch(A_STOP) }
            override fun onSeekTo(pos: Long) { dispatch("seek", pos) }
            // Custom actions arrive with the A_ ids set in publish, so dispatch maps them like
            // notification presses.
            override fun onCustomAction(action: String, extras: Bundle?) { dispatch(action) }
        })
        s.setSessionActivity(openApp())
        session = s
    }

    private fun publish() {
        val n = now ?: return
        val s = session ?: return
        s.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, n.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, n.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, n.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, n.durationMs)
                .apply { artBmp?.let { putBitmap(MediaMetadata.METADATA_KEY_ART, it) } }
                .build()
        )
        // These actions are always offered. Skip and fast-forward/rewind are added according to
        // the snapshot.
        var actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
            PlaybackState.ACTION_SEEK_TO
        if (n.hasNext) actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
        if (n.hasPrev) actions = actions or PlaybackState.ACTION_SKIP_TO_PREVIOUS
        if (n.kind == "video") actions = actions or PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND

        // Speed is 0 when paused so the system does not advance the position. The elapsed-realtime
        // timestamp lets it extrapolate while playing.
        val state = PlaybackState.Builder()
            .setActions(actions)
            .setState(if (n.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                n.positionMs, if (n.playing) 1f else 0f, SystemClock.elapsedRealtime())
        // Music gets like and sleep buttons; every other kind gets the 10-second jumps. Only
        // "video" also adds the fast-forward and rewind flags.
        if (n.kind == "music") {
            state.addCustomAction(PlaybackState.CustomAction.Builder(
                A_LIKE, if (n.liked) "Unlike" else "Like",
                if (n.liked) R.drawable.ic_n_heart_on else R.drawable.ic_n_heart).build())
            state.addCustomAction(PlaybackState.CustomAction.Builder(
                A_SLEEP, "Sleep timer",
                if (n.sleep) R.drawable.ic_n_sleep_on else R.drawable.ic_n_sleep).build())
        } else {
            state.addCustomAction(PlaybackState.CustomAction.Builder(
                A_BACK, "Back 10 seconds", R.drawable.ic_n_back10).build())
            state.addCustomAction(PlaybackState.CustomAction.Builder(
                A_FWD, "Forward 10 seconds", R.drawable.ic_n_fwd10).build())
        }
        s.setPlaybackState(state.build())
        // The notification is rebuilt on every publish, including after art arrives.
        notifyNow()
    }

    private fun pi(action: String): PendingIntent {
        val i = Intent(app, MediaService::class.java).setAction(action)
        // Each action starts MediaService as a foreground service. The per-action request code
        // keeps the PendingIntents separate; with the same code, UPDATE_CURRENT would overwrite
        // them.
        return PendingIntent.getForegroundService(app, action.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun openApp(): PendingIntent {
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(app, MainActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return PendingIntent.getActivity(app, 1, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun act(icon: Int, title: String, action: String): Notification.Action =
        Notification.Action.Builder(Icon.createWithResource(app, icon), title, pi(action)).build()

    fun build(): Notification? {
        val n = now ?: return null
        // Returns null until update has produced both a snapshot and a session.
        val s = session ?: return null
        val b = Notification.Builder(app, CHANNEL)

        val pp = if (n.playing)
            act(R.drawable.ic_n_pause, "Pause", A_PAUSE)
        else
            act(R.drawable.ic_n_play, "Play", A_PLAY)

        // Both layouts add five actions with play/pause at index 2, so compact view 1, 2, 3 shows
        // previous, play/pause and next.
        if (n.kind == "video") {
            b.addAction(act(R.drawable.ic_n_back10, "Back 10 seconds", A_BACK))
            b.addAction(act(R.drawable.ic_n_prev, "Previous", A_PREV))
            b.addAction(pp)
            b.addAction(act(R.drawable.ic_n_next, "Next", A_NEXT))
            b.addAction(act(R.drawable.ic_n_fwd10, "Forward 10 seconds", A_FWD))
        } else {
            b.addAction(act(
                if (n.liked) R.drawable.ic_n_heart_on else R.drawable.ic_n_heart,
                if (n.liked) "Unlike" else "Like", A_LIKE))
            b.addAction(act(R.drawable.ic_n_prev, "Previous", A_PREV))
            b.addAction(pp)
            b.addAction(act(R.drawable.ic_n_next, "Next", A_NEXT))
            b.addAction(act(
                if (n.sleep) R.drawable.ic_n_sleep_on else R.drawable.ic_n_sleep,
                "Sleep timer", A_SLEEP))
        }

        b.setStyle(
            Notification.MediaStyle()
                .setMediaSession(s.sessionToken)
                .setShowActionsInCompactView(1, 2, 3)
        )
            .setSmallIcon(R.drawable.ic_stat_rj)
            .setContentTitle(n.title)
            .setContentText(listOf(n.artist, n.album).filter { it.isNotBlank() }.joinToString(" · "))
            .setContentIntent(openApp())
            .setDeleteIntent(pi(A_STOP))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .setOngoing(n.playing)
            .setColor(0xFFFF4FA3.toInt())
        // A large icon appears only once a bitmap has loaded.
        artBmp?.let { b.setLargeIcon(it) }
        return b.build()
    }

    /**
     * Needs only init to have run, with no snapshot or session.
     */
    fun placeholder(): Notification =
        Notification.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_rj)
            .setContentTitle("Retro Junk")
            .setShowWhen(false)
            .build()

    private fun notifyNow() {
        val n = build() ?: return
        // Failures to post are swallowed so an update never throws from here.
        try { (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTE_ID, n) }
        catch (_: Exception) {}
    }

    private fun cancel() {
        // The service is dropped with remove before the notification is cancelled.
        service(false, remove = true)
        try { (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTE_ID) }
        catch (_: Exception) {}
    }

    // Foreground service

    private var serviceUp = false

    private fun service(on: Boolean, remove: Boolean = false) {
        // Every call with on starts the service again, and serviceUp is set only if the start did
        // not throw.
        if (on) {
            try {
                app.startForegroundService(Intent(app, MediaService::class.java).setAction(MediaService.A_FOREGROUND))
                serviceUp = true
            } catch (e: Exception) { Log.w("Retro Junk", "media service not started", e) }
        } else if (serviceUp) {
            MediaService.instance?.drop(remove)
            // serviceUp is cleared only on remove, so a plain pause leaves it set for a later
            // drop.
            if (remove) serviceUp = false
        }
    }

    /**
     * Clearing the flag here makes a later stop skip drop on a service that no longer exists.
     */
    internal fun onServiceGone() { serviceUp = false }

    // Art

    private fun loadArt(url: String) {
        artUrl = url
        // A blank URL clears the art and republishes at once, without using the io thread.
        if (url.isBlank()) { artBmp = null; publish(); return }
        io.execute {
            val bmp = try {
                // Timeouts are in milliseconds: 6 seconds to connect and 8 seconds to read.
                val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 8000 }
                // send the WebView's cookies for this URL along with the request
                CookieManager.getInstance().getCookie(url)
                    ?.let { c.setRequestProperty("Cookie", it) }
                // Any failure yields null, which clears the art when it is posted.
                c.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            main.post {
                // For example, if art A is requested and then B, A's result arrives with artUrl
                // equal to B and is discarded.
                if (artUrl == url) { artBmp = bmp; publish() }
            }
        }
    }

    // Audio focus. Losing it pauses like any player; a loss within 1.5 s of
    // the request is ignored.

    private var focusAt = 0L
    /**
     * Set only when a transient loss paused playback, so a regain resumes only in that case.
     */
    private var pausedByFocus = false

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        main.post {
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN ->
                    if (pausedByFocus) { pausedByFocus = false; dispatch(A_PLAY) }
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // For example, focus requested at 10000 ms and lost at 11200 gives 1200 <
                    // 1500, so the loss is ignored. A loss at 11600 is handled.
                    if (SystemClock.elapsedRealtime() - focusAt < 1500) return@post
                    if (now?.playing == true) {
                        // A permanent loss pauses but leaves pausedByFocus false, so a later gain
                        // does not resume.
                        pausedByFocus = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        dispatch(A_PAUSE)
                    }
                    // Dropping the request lets the next playing update ask for focus again.
                    if (change == AudioManager.AUDIOFOCUS_LOSS) focus = null
                }
            }
        }
    }

    private fun requestFocus() {
        // Only one request is held, so repeated playing updates do not request again.
        if (focus != null) return
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setOnAudioFocusChangeListener(focusListener, main)
            .setWillPauseWhenDucked(false)
            .build()
        // Stamped before the request so the grace window covers callbacks fired during it.
        focusAt = SystemClock.elapsedRealtime()
        // If focus is not granted, focus stays null and the next playing update retries.
        if (am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) focus = req
    }

    private fun abandonFocus() {
        val req = focus ?: return
        // Clearing pausedByFocus stops a late gain from resuming playback after release.
        focus = null; pausedByFocus = false
        try { (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(req) }
        catch (_: Exception) {}
    }
}
