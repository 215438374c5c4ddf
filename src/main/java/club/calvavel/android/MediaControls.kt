/*
 * Connects the app's player to Android's media framework. The host reports playback through
 * onActive, onEpisode and onState, and that state is copied into a MediaSession, a media-style
 * notification and a foreground service. Audio focus, a noisy-audio receiver and wake/Wi-Fi locks
 * are held to match. Commands come back through session callbacks, notification broadcasts passed
 * to handle, focus changes and the noisy receiver, and all of them end in Host calls. onEpisode
 * and onState do nothing until onActive(true) has opened the session, and release closes
 * everything.
 */
package club.calvavel.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

/**
 * Media-session integration for playback: notification-shade and lock-screen controls,
 * the system media button, audio-focus handling, the noisy-channel handler (headphones
 * unplugged), and the wake + Wi-Fi locks held while playing.
 */
class MediaControls(private val activity: Activity, private val host: Host) {

    /**
     * Every command from the session, the notification buttons, focus changes or the noisy
     * receiver arrives here with a short reason string that names its source, such as "button" or
     * "media session".
     */
    interface Host {
        fun mediaPlay(why: String)
        fun mediaPause(why: String)
        fun mediaNext(why: String)
        fun mediaSeekBy(seconds: Double, why: String)
        fun mediaSeekTo(seconds: Double, why: String)
        fun mediaStop(why: String)
        /** 100 restores full volume (unduck after a short focus loss). */
        fun mediaVolume(percent: Int)
        /**
         * The channel text, the session metadata and every notification label are read from these
         * Resources on each build, so applyStrings only has to rebuild them.
         */
        fun strings(): Resources
    }

    /**
     * Every system service, receiver registration and PendingIntent below goes through the
     * application context rather than the activity.
     */
    private val ctx: Context = activity.applicationContext
    /**
     * The session callback, the focus listener and the task-removed hook all reach the host
     * through this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val session = MediaSession(ctx, "CalvaVel")
    /**
     * This is true only after a granted request or an AUDIOFOCUS_GAIN, and false again after a
     * loss or abandonFocus; requestFocus returns early while it is true.
     */
    private var hasFocus = false
    // Whether we paused for a transient focus loss, so the matching gain can resume it.
    private var pausedForFocus = false
    /**
     * This is true while the host volume is lowered to 30 percent; every path that clears it also
     * calls mediaVolume(100).
     */
    private var ducked = false
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * This guard lets registerNoisy be called repeatedly without registering or unregistering the
     * same receiver twice.
     */
    private var noisyRegistered = false
    private val noisy: BroadcastReceiver

    // Current state for the session + notification. Position is extrapolated from
    // the last reported anchor rather than polled.
    private var active = false
    /**
     * These flags hold the last values reported by onState; publish and stateName derive the
     * session state from their combination.
     */
    private var started = false
    private var paused = false
    private var buffering = false
    private var positionAt = 0L        // SystemClock.elapsedRealtime() of `position`
    /**
     * Position and duration are in seconds; a duration of 0 means unknown, and onState keeps the
     * old value when it is given 0 or less.
     */
    private var position = 0.0
    private var duration = 0.0
    private var title = ""
    /**
     * An episode of 0 or less gives an empty episode line in the metadata and the notification.
     */
    private var episode = 0

    var notificationsAllowed = true

    /**
     * A full, non-transient focus request for movie media, with changes delivered on the main
     * handler; the same object is reused for every request and abandon.
     */
    private val focusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
        )
        // Ducking is done here (mediaVolume), not by the platform.
        .setWillPauseWhenDucked(false)
        .setOnAudioFocusChangeListener(::onFocusChange, main)
        .build()

    /** One-line diagnostic summary of the session, focus, locks and service state. */
    fun describe(): String =
        "session active=${session.isActive} state=${stateName()} " +
            "focus=$hasFocus ducked=$ducked pausedForFocus=$pausedForFocus " +
            "wake=${wakeLock?.isHeld == true} wifi=${wifiLock?.isHeld == true} " +
            "service=${PlaybackService.running()} fg=${PlaybackService.foreground}"

    /**
     * The callback is set before the session is ever activated, so the first controller command
     * already reaches the host.
     */
    init {
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() = host.mediaPlay("media session")
            override fun onPause() = host.mediaPause("media session")
            override fun onSkipToNext() = host.mediaNext("media session")
            override fun onFastForward() = host.mediaSeekBy(10.0, "media session")
            override fun onRewind() = host.mediaSeekBy(-10.0, "media session")
            // The session reports milliseconds and the host takes seconds, so 90500 ms becomes
            // 90.5 s.
            override fun onSeekTo(pos: Long) = host.mediaSeekTo(pos / 1000.0, "media session")
            // A session stop only pauses; closing the session is left to onActive(false) or
            // release.
            override fun onStop() = host.mediaPause("media session stop")
            // These ids match the custom actions added in publish; any other action is ignored.
            override fun onCustomAction(action: String, extras: Bundle?) {
                when (action) {
                    CA_FWD10 -> host.mediaSeekBy(10.0, "media session")
                    CA_BACK10 -> host.mediaSeekBy(-10.0, "media session")
                }
            }
            // This logs the key event and then lets the base class handle it.
            override fun onMediaButtonEvent(i: Intent): Boolean {
                Log.i(TAG, "media: button ${i.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT)}")
                // Super also routes the key through the session callbacks.
                return super.onMediaButtonEvent(i)
            }
        }, main)
        // Tapping the session UI or the notification opens MainActivity, and SINGLE_TOP reuses it
        // when it is already on top.
        session.setSessionActivity(
            PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
        // When the user removes our task, stop playback.
        PlaybackService.onTaskRemovedHook = { main.post { host.mediaStop("task removed") } }
        // The "playback" channel has to exist before the first notification is built for the
        // foreground service.
        createChannel()
        // Registered while the session is active (see registerNoisy).
        noisy = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = onNoisy()
        }
    }

    // --- channel -----------------------------------------------------------------

    private fun createChannel() {
        // Creating a channel with an id that already exists updates its name and description, and
        // applyStrings relies on that to change language.
        val r = host.strings()
        // IMPORTANCE_LOW: visible and silent.
        val ch = NotificationChannel(PlaybackService.CHANNEL_ID, r.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
            .apply { description = r.getString(R.string.notif_channel_desc); setShowBadge(false) }
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    /** Refreshes the channel and, while active, every session label. */
    fun applyStrings() {
        createChannel()
        // Outside an active session no metadata or notification is published, so there is nothing
        // to relabel.
        if (active) publish()
    }

    // --- lifecycle ---------------------------------------------------------------

    /** Opens or closes the media session; while open, a repeat call refreshes the episode. */
    fun onActive(on: Boolean, title: String, episode: Int) {
        // A repeat open is treated as an episode change, and a repeat close does nothing.
        if (on == active) {
            if (on) onEpisode(title, episode)
            return
        }
        active = on
        if (on) {
            this.title = title
            this.episode = episode
            // A new session starts as buffering at 0 with an unknown duration until the first
            // onState report.
            started = false; paused = false; buffering = true
            position = 0.0; duration = 0.0
            // A leftover flag from an earlier session would otherwise make a later focus gain
            // resume playback.
            pausedForFocus = false
            // active is already true, which requestFocus needs; if focus is refused, the host is
            // told to pause at once.
            session.isActive = true
            requestFocus()
            registerNoisy(true)
            publish()
            // The foreground service runs while the session is active.
            if (!PlaybackService.start(ctx, notification()))
                Log.w(TAG, "media: no foreground service")
        } else {
            // Teardown releases the receiver, then focus (restoring volume if ducked), then the
            // locks, and publishes STOPPED before the session goes inactive.
            registerNoisy(false)
            abandonFocus()
            locks(false)
            session.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 0f).build())
            session.isActive = false
            PlaybackService.stop(ctx)
        }
        Log.i(TAG, "media: ${if (on) "session active" else "session closed"}; ${describe()}")
    }

    /**
     * An empty title keeps the old one; paused is kept, so a paused player still publishes
     * STATE_PAUSED while the new episode loads.
     */
    fun onEpisode(title: String, episode: Int) {
        if (!active) return
        if (title.isNotEmpty()) this.title = title
        this.episode = episode
        started = false; buffering = true
        position = 0.0; duration = 0.0
        publish()
    }

    /**
     * Publish only on a real change. Suppose the anchor says 100 s while playing and 3 s have
     * passed, so 103 is expected: a report of 103.4 is drift under 2.5 and is skipped, while 110
     * after a seek is published. Duration shifts of 1 s or less are also ignored.
     */
    fun onState(started: Boolean, paused: Boolean, buffering: Boolean, position: Double, duration: Double) {
        if (!active) return
        val changed = started != this.started || paused != this.paused || buffering != this.buffering ||
            (duration > 0 && kotlin.math.abs(duration - this.duration) > 1) ||
            kotlin.math.abs(position - expectedPosition()) > 2.5
        this.started = started; this.paused = paused; this.buffering = buffering
        this.position = position
        if (duration > 0) this.duration = duration
        // The anchor moves on every report, so the next extrapolation starts from the latest
        // position.
        positionAt = SystemClock.elapsedRealtime()
        // Resuming from anywhere but our own focus-loss pause re-takes focus.
        if (!paused && !pausedForFocus && !hasFocus) requestFocus()
        // Once the player is unpaused, the transient-loss pause is over, and a later GAIN must not
        // call mediaPlay again.
        if (!paused) pausedForFocus = false
        // The locks follow paused rather than started, so an unpaused player keeps them while it
        // buffers.
        locks(!paused)
        if (changed) publish()
    }

    /** Where the playhead should be right now, extrapolated from the last anchor. */
    private fun expectedPosition(): Double {
        // The position is frozen while not advancing; when playing, 42 s anchored 1.5 s ago gives
        // 43.5 s.
        if (paused || buffering || !started) return position
        return position + (SystemClock.elapsedRealtime() - positionAt) / 1000.0
    }

    /**
     * This is used only in describe, for the diagnostic line.
     */
    private fun stateName(): String = when {
        !active -> "stopped"
        started && !buffering -> if (paused) "paused" else "playing"
        else -> "buffering"
    }

    // --- session + notification ---------------------------------------------------

    private fun publish() {
        val r = host.strings()
        // The same episode line fills both the artist and subtitle fields so that different system
        // UIs show it.
        val episodeLine = if (episode > 0) r.getString(R.string.notif_episode, episode) else ""

        // Metadata + state -> the lock screen and the shade.
        session.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title.ifEmpty { "CalvaVel" })
                .putString(MediaMetadata.METADATA_KEY_ARTIST, episodeLine)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, episodeLine)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, (duration * 1000).toLong())
                .build()
        )
        // For example, started with buffering gives BUFFERING, not started but paused gives
        // PAUSED, and started, unbuffered and unpaused gives PLAYING.
        val st = when {
            started && !buffering -> if (paused) PlaybackState.STATE_PAUSED else PlaybackState.STATE_PLAYING
            paused -> PlaybackState.STATE_PAUSED
            else -> PlaybackState.STATE_BUFFERING
        }
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
                        PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_FAST_FORWARD or
                        PlaybackState.ACTION_REWIND or PlaybackState.ACTION_SEEK_TO
                )
                .addCustomAction(
                    PlaybackState.CustomAction.Builder(CA_BACK10, r.getString(R.string.player_back10), R.drawable.ic_back10).build()
                )
                .addCustomAction(
                    PlaybackState.CustomAction.Builder(CA_FWD10, r.getString(R.string.player_fwd10), R.drawable.ic_fwd10).build()
                )
                .setState(st, (position * 1000).toLong(), if (st == PlaybackState.STATE_PLAYING) 1f else 0f,
                    positionAt)
                .build()
        )
        // Before the service is running, update only stores it, so onStartCommand promotes the
        // service with the latest state rather than the one onActive started it with.
        PlaybackService.update(ctx, notification())
    }

    private fun notification(): Notification {
        val r = host.strings()
        // Buffering is ignored here, so the button shows pause while a started, unpaused player
        // buffers.
        val playing = started && !paused
        val b = Notification.Builder(ctx, PlaybackService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title.ifEmpty { "CalvaVel" })
            .setContentText(if (episode > 0) r.getString(R.string.notif_episode, episode) else "")
            .setContentIntent(session.controller.sessionActivity)
            .setOngoing(true) // playback is ongoing: not swipe-dismissable
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
        // Back 10 s, play/pause, forward 10 s, next episode.
        b.addAction(action(R.drawable.ic_back10, r.getString(R.string.player_back10), CMD_BACK10))
        b.addAction(
            if (playing) action(R.drawable.ic_pause, r.getString(R.string.player_pause), CMD_PAUSE)
            else action(R.drawable.ic_play, r.getString(R.string.player_play), CMD_PLAY)
        )
        b.addAction(action(R.drawable.ic_fwd10, r.getString(R.string.player_fwd10), CMD_FWD10))
        b.addAction(action(R.drawable.ic_next, r.getString(R.string.player_next), CMD_NEXT))
        // The compact indices follow the addAction order: 0 back, 1 play/pause, 2 forward.
        b.setStyle(Notification.MediaStyle()
            .setMediaSession(session.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)) // back, play/pause, forward; next overflows
        // From API 31 the system can delay foreground-service notifications; IMMEDIATE asks for
        // this one to be shown at once.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        return b.build()
    }

    private fun action(icon: Int, title: String, cmd: String): Notification.Action =
        Notification.Action.Builder(Icon.createWithResource(ctx, icon), title, pending(cmd)).build()

    /**
     * Using the command's hashCode as the request code keeps one PendingIntent per command.
     * FLAG_UPDATE_CURRENT refreshes the extras, and setPackage limits delivery to this app; the
     * command travels in the "cmd" extra that handle takes.
     */
    fun pending(cmd: String): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, cmd.hashCode(),
            Intent(ACTION).setPackage(ctx.packageName).putExtra("cmd", cmd),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** A broadcast from one of our own notification buttons. */
    fun handle(cmd: String) {
        Log.i(TAG, "media: button $cmd")
        when (cmd) {
            CMD_PLAY -> host.mediaPlay("button")
            CMD_PAUSE -> host.mediaPause("button")
            CMD_TOGGLE -> if (paused) host.mediaPlay("button") else host.mediaPause("button")
            CMD_FWD10 -> host.mediaSeekBy(10.0, "button")
            CMD_BACK10 -> host.mediaSeekBy(-10.0, "button")
            CMD_NEXT -> host.mediaNext("button")
        }
    }

    // --- audio focus --------------------------------------------------------------

    /** Requests audio focus while a session is active; pauses if it is refused. */
    fun requestFocus() {
        // Focus is requested only once per hold, and never without an open session.
        if (hasFocus || !active) return
        val result = audio.requestAudioFocus(focusRequest)
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.i(TAG, "media: audio focus ${if (hasFocus) "granted" else "NOT granted ($result)"}")
        // Without focus, playback must not go on.
        if (!hasFocus && active) host.mediaPause("no audio focus")
    }

    /**
     * Calling this without focus does nothing; otherwise it also ends any ducking before dropping
     * the flag.
     */
    private fun abandonFocus() {
        if (!hasFocus) return
        audio.abandonAudioFocusRequest(focusRequest)
        hasFocus = false
        if (ducked) { ducked = false; host.mediaVolume(100) }
    }

    /**
     * A GAIN always restores volume but resumes only after a pause this class made for a transient
     * loss.
     */
    fun onFocusChange(change: Int) {
        Log.i(TAG, "media: audio focus change $change (${focusName(change)})")
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasFocus = true
                if (ducked) { ducked = false; host.mediaVolume(100) }
                if (pausedForFocus) {
                    pausedForFocus = false
                    host.mediaPlay("audio focus back")
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Another app took over for good: pause.
                hasFocus = false
                // Clearing the flag stops a later GAIN from resuming after a permanent loss.
                pausedForFocus = false
                if (ducked) { ducked = false; host.mediaVolume(100) }
                host.mediaPause("audio focus lost")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Pause, and remember to come back on the matching gain.
                if (active && started && !paused) {
                    pausedForFocus = true
                    host.mediaPause("audio focus lost for a moment")
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Playback goes on at 30 percent; setWillPauseWhenDucked(false) leaves ducking to
                // this code.
                if (!ducked) { ducked = true; host.mediaVolume(DUCK_PERCENT) }
            }
        }
    }

    /**
     * This is used only for the log line in onFocusChange.
     */
    private fun focusName(c: Int) = when (c) {
        AudioManager.AUDIOFOCUS_GAIN -> "gain"
        AudioManager.AUDIOFOCUS_LOSS -> "loss"
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "transient loss"
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "duck"
        else -> "?"
    }

    // --- noisy (headphones unplugged) ---------------------------------------------

    fun onNoisy() {
        Log.i(TAG, "media: audio becoming noisy (headphones unplugged)")
        // The receiver is registered only while active, but a broadcast already on its way can
        // arrive after closing, hence the check.
        if (active) host.mediaPause("headphones unplugged")
    }

    private fun registerNoisy(on: Boolean) {
        // Repeating the same state does nothing, so onActive can call this freely.
        if (on == noisyRegistered) return
        noisyRegistered = on
        if (on) {
            ctx.registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        } else try {
            // Any exception from unregistering is swallowed.
            ctx.unregisterReceiver(noisy)
        } catch (e: Exception) { /* not registered */ }
    }

    // --- keep-alive locks ----------------------------------------------------------

    /** Held exactly while playing: the wake lock keeps the CPU up, the Wi-Fi lock
     *  keeps the radio at full speed. */
    private fun locks(on: Boolean) {
        if (on) {
            // Each lock is created once and then reused; without reference counting, one release
            // frees it however many times it was acquired.
            val wl = wakeLock ?: (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calvavel:playback")
                .apply { setReferenceCounted(false) }.also { wakeLock = it }
            val wi = wifiLock ?: (ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "calvavel:playback")
                .apply { setReferenceCounted(false) }.also { wifiLock = it }
            // The wake lock's held state stands for both locks, which are always acquired and
            // released together.
            if (!wl.isHeld) {
                wl.acquire()
                wi.acquire()
                Log.i(TAG, "media: wake + wifi lock acquired")
            }
        } else {
            val wl = wakeLock
            if (wl != null && wl.isHeld) {
                wl.release()
                val wi = wifiLock
                if (wi != null && wi.isHeld) wi.release()
                Log.i(TAG, "media: wake + wifi lock released")
            }
        }
    }

    // --- teardown -----------------------------------------------------------------

    fun release() {
        onActive(false, "", 0)
        session.release()
        PlaybackService.onTaskRemovedHook = null
    }

    companion object {
        const val TAG = "ahd"
        /**
         * Notification buttons send broadcasts with this action and a CMD value in the "cmd"
         * extra; the CA ids name the session's custom actions.
         */
        const val ACTION = "club.calvavel.android.MEDIA"
        const val CMD_PLAY = "play"
        const val CMD_PAUSE = "pause"
        const val CMD_TOGGLE = "toggle"
        const val CMD_NEXT = "next"
        const val CMD_FWD10 = "fwd10"
        const val CMD_BACK10 = "back10"
        private const val CA_FWD10 = "fwd10"
        private const val CA_BACK10 = "back10"

        /** Volume percent while ducked. */
        const val DUCK_PERCENT = 30
    }
}
