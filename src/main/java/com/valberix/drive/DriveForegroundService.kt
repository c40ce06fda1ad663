package com.valberix.drive

import android.app.Service
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import org.json.JSONObject
import java.io.File
import java.util.IdentityHashMap
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * Bound service that hands its own instance to in-process clients through LocalBinder and reports
 * to at most one Listener. Diagnostic polls and the keep-alive watchdog are Runnables on
 * mainHandler, while focusHandler runs posted work on the separate focusThread.
 */
class DriveForegroundService : Service() {

    companion object {
        private const val TAG = "DriveForegroundSvc"
        private const val CHANNEL_ID = "tour_guide_drive"
        private const val NOTIFICATION_ID = 42
        private const val START_DELAY_MS = 300L
        private const val ACTION_TOGGLE_PLAY_PAUSE = "com.valberix.drive.action.TOGGLE_PLAY_PAUSE"
        private const val KEEPALIVE_RESTART_MAX = 3
        // Period of the keep-alive liveness check.
        private const val KEEPALIVE_WATCHDOG_MS = 30_000L
        // Audio attribute usages whose focus requests this service must yield to.
        private val MUST_YIELD_USAGES = setOf(2, 3, 4, 6, 16, 12, 11)
        private const val REGRAB_WINDOW_MS = 10_000L  // 10s
        private const val REGRAB_MAX = 3
        private const val REGRAB_RECHECK_MS = 400L
        private const val FOCUS_IDLE_RELEASE_MS = 8_000L
        private const val AUTO_IDLE_MS = 20_000L
        private const val AUTO_QUEUE_MAX = 5
        private const val AUTO_RADIUS_M = 120.0
        private const val WARM_SKIP_WINDOW_MS = 1500L

        /**
         * Volatile, so a write made on one thread is seen by reads on any thread; the private
         * setter keeps all writes inside this class.
         */
        @Volatile
        var isRunning = false
            private set
    }

    /**
     * Every callback sends plain strings or numbers, many of them JSON text, so the receiver needs
     * no service types to handle them.
     */
    interface Listener {
        fun onAudioPlayback(json: String)
        fun onAudioEnded(key: String)
        fun onAudioError(key: String, msg: String)
        fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long)
        fun onNativeDiag(event: String)
        fun onAutoPlayed(key: String)
        fun onAutoProgress(json: String)
    }

    /**
     * Returning the outer instance lets a client that binds in the same process call the service's
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: DriveForegroundService get() = this@DriveForegroundService
    }

    private val binder = LocalBinder()

    var listener: Listener? = null
        set(value) {
            field = value
            // Replay buffered diagnostics and pending playback events to the new listener.
            if (value != null) {
                // The diagnostic buffer is read without removing anything, so every later listener
                // also receives all of these events again.
                for (event in diagBuffer) value.onNativeDiag(event)
                // Pending playback events are drained with removeFirst, so each one reaches
                // exactly one listener, in the order it was queued.
                while (playbackBuffer.isNotEmpty()) value.onAudioPlayback(playbackBuffer.removeFirst())
            }
        }

    // Diagnostic events kept for replay to a newly attached listener.
    private val diagBuffer = ArrayDeque<String>()
    private val playbackBuffer = ArrayDeque<String>()
    private val playbackBacklog = ArrayDeque<String>()

    @Volatile
    private var audioFocusRequest: AudioFocusRequest? = null
    private lateinit var audioManager: AudioManager
    private var contractEndedAt = 0L
    private var contractInterrupted: String? = null
    private var contractInterruptedAt = 0L
    private var contractKey: String? = null
    private var contractOwned = false
    private var contractPlaying: ContractEvent? = null
    private var currentFile: File? = null
    private var currentKey: String? = null
    private var currentTitle = ""
    private var diagnosticFocusChange = 0
    private var diagnosticPreparedAt = 0L
    private var diagnosticPreviousCompletedAt = 0L
    private var diagnosticRequestAt = 0L
    private var diagnosticRequestKey: String? = null
    private var diagnosticSessionState = 0
    @Volatile
    private var focusHeld = false
    internal var focusInterrupted = false
    internal var focusPauseCountThisClip = 0
    @Volatile
    internal var isPlayingNow = false
    private var keepAliveDeviceRate: Int? = null
    private var keepAliveRestarts = 0
    internal var lastAudioActivityMs = 0L
    private var lastJsAliveMs = 0L
    internal var mediaPlayer: MediaPlayer? = null
    private var mediaSession: MediaSessionCompat? = null
    private var pausedByFocusLoss = false
    internal var playStartRealtimeMs = 0L
    private var playbackCompleted = false
    private var playbackSequence = 0L
    private var preloadFile: File? = null
    private var preloadPlayer: MediaPlayer? = null
    private var preloadPrepared = false
    private var preloadUrl: String? = null
    private var promoteB64: String? = null
    private var promoteKey: String? = null
    private var promoteMime: String? = null
    private var promoteTitle = ""
    private var promoteWhenPrepared = false
    @Volatile
    internal var userPaused = false
    private var wakeLock: PowerManager.WakeLock? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    /**
     * The thread is started when the service object is built, so focusHandler can be created from
     * its looper on the next line; work posted there runs in order, off the main thread.
     */
    private val focusThread = HandlerThread("focus-regrab").apply { start() }
    private val focusHandler = Handler(focusThread.looper)
    private val regrabTimes = ArrayDeque<Long>()
    /**
     * Both diagnostic polls and the watchdog are scheduled here, so they never run at the same
     * time as each other or as other main-thread work.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val silentKeepAlive = SilentKeepAlive()
    /**
     * The asset is read only on first use of audioWarmup; if opening or reading it throws, the
     * warmup is built with an empty array rather than failing.
     */
    private val audioWarmup: NativeAudioWarmup by lazy {
        val audio = try {
            assets.open("lead_noise_reference.mp3").use { it.readBytes() }
        } catch (_: Exception) {
            ByteArray(0)
        }
        NativeAudioWarmup(audio)
    }
    /**
     * Keys are compared by reference, so two different MediaPlayer objects never share an entry,
     * whatever their equals returns.
     */
    private val warmupPrefixes = IdentityHashMap<MediaPlayer, Int>()
    /**
     * A fresh random id is made for each service instance.
     */
    private val audioDiagnostics = NativeAudioDiagnostics(UUID.randomUUID().toString())
    private val decoderProgress = NativePlaybackPolicy.DecoderProgress()
    /**
     * Runs every 250 ms while diagnostics are enabled and reports a decoder state only when
     * observe returns one. It counts as playing only if isPlayingNow is set and the clip is not
     * user-paused, focus-interrupted or completed.
     */
    private val decoderDiagnosticPoll = object : Runnable {
        override fun run() {
            // Returning before postDelayed is what ends the loop once diagnostics are turned off.
            if (!audioDiagnostics.enabled) return
            val player = mediaPlayer
            try {
                val playing = isPlayingNow && !userPaused && !focusInterrupted && !playbackCompleted
                // With no player the position counts as 0.
                val positionMs = player?.currentPosition ?: 0
                val elapsedMs = SystemClock.elapsedRealtime()
                decoderProgress.observe(elapsedMs, positionMs, playing)?.let { state ->
                    val key = currentKey ?: "none"
                    val wallClockMs = System.currentTimeMillis()
                    val playerPlaying = player?.isPlaying
                    val focus = diagnosticFocusChange
                    reportDiag(
                        "$state:key=$key:position=${positionMs}ms:elapsed=${elapsedMs}ms" +
                            ":timestamp=${wallClockMs}ms:player_playing=$playerPlaying:focus=$focus"
                    )
                }
            } catch (_: Exception) {
                // Any failure while reading the player, such as currentPosition throwing, clears
                // the progress history so later samples start fresh.
                decoderProgress.reset()
            }
            // The repost sits outside the try, so a thrown exception never stops the polling loop.
            mainHandler.postDelayed(this, 250L)
        }
    }
    /**
     * Once-a-second sample of volumes, routes and focus state, stopped by the same enabled check
     * as the decoder poll.
     */
    private val audioDiagnosticPoll = object : Runnable {
        override fun run() {
            if (!audioDiagnostics.enabled) return
            sampleAudioDiagnostics()
            mainHandler.postDelayed(this, 1_000L)
        }
    }
    // Installed package versionName/versionCode, resolved once.
    private val appVersion: String by lazy {
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            "${pi.versionName}/${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()}"
        } catch (_: Exception) { "unknown" }
    }

    /**
     * Only reports a dead keep-alive; it restarts nothing and always reschedules itself.
     */
    private val keepAliveWatchdog = object : Runnable {
        override fun run() {
            if (!silentKeepAlive.isAlive()) reportDiag("keepalive_dead:watchdog")
            mainHandler.postDelayed(this, KEEPALIVE_WATCHDOG_MS)
        }
    }

    /**
     * Insertion-ordered maps, so iterating them gives entries in the order they were first added.
     */
    internal val playVisibility = LinkedHashMap<String, NativePlaybackPolicy.Visibility>()
    internal val playNamedRegion = LinkedHashMap<String, NativePlaybackPolicy.NamedRegion>()
    internal val playBg = LinkedHashMap<String, NativePlaybackPolicy.Event>()
    private val playList = LinkedHashMap<String, NativePlaybackPolicy.Event>()
    internal val playPhysio = LinkedHashMap<String, NativePlaybackPolicy.PhysioStart>()

    private var autoPose: NativePlaybackPolicy.Pose? = null
    private var autoPoseAt = 0L
    private var autoGapStartMs = 0L

    private val autoQueue = ArrayList<AutoClip>()
    private var freeNowS: Double? = null
    private var freeClearM: Double? = null
    private var freeWindowGen: Int = Int.MIN_VALUE
    private var autoContext: JSONObject? = null
    internal var autoGen = -1
    private val autoBlockCounts = LinkedHashMap<String, Int>()
    private var autoBlockClosestM = Double.MAX_VALUE

    private val contractQueue = LinkedHashMap<String, ContractEvent>()
    private var contractPart = -1
    private val tripPlaceHistory = NativePlaybackPolicy.TripPlaceHistory()
    private val contractClaims = LinkedHashMap<String, Pair<String, Int>>()
    private val contractClipMeta = LinkedHashMap<String, JSONObject>()
    private var contractLastCategory = ""
    private var contractLastScope = ""
    private var recentBundleMembers = emptySet<String>()
    private var recentBundleAt = 0L
    private var contractLine: List<NativePlaybackPolicy.Sample> = emptyList()
    /**
     * Volatile, so a thread reading the snapshot sees the latest whole string; it starts as an
     * empty JSON object.
     */
    @Volatile
    private var contractSnapshot = "{}"
    internal var expectedDurationMs = -1

    // Gives up audio focus unless playback is active.
    private val releaseFocusRunnable = Runnable {
        // isPlayingNow is checked when the runnable runs, not when it was posted, so playback that
        // resumed in the meantime keeps focus.
        if (!isPlayingNow) abandonAudioFocus()
    }

    /**
     * Does nothing when setEnabled returns false. Otherwise both polls are removed before any
     * repost, so enabling again never leaves two copies of either loop running, and the decoder
     * history is reset so the first new sample is not compared with old readings.
     */
    private fun configureAudioDiagnostics(enabled: Boolean) {
        if (!audioDiagnostics.setEnabled(enabled)) return
        mainHandler.removeCallbacks(audioDiagnosticPoll)
        mainHandler.removeCallbacks(decoderDiagnosticPoll)
        decoderProgress.reset()
        if (enabled) mainHandler.post(audioDiagnosticPoll)
        if (enabled) mainHandler.post(decoderDiagnosticPoll)
    }

    /**
     * Only buffering start and end events from the current player are logged; events from any
     * other player, such as one that was replaced, are ignored.
     */
    private fun attachBufferingDiagnostics(player: MediaPlayer) {
        player.setOnInfoListener { mp, what, extra ->
            if (audioDiagnostics.enabled && mediaPlayer === mp &&
                (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            ) {
                val key = currentKey ?: "none"
                // currentPosition can throw in some player states, so -1 marks a position that
                // could not be read.
                val positionMs = try { mp.currentPosition } catch (_: Exception) { -1 }
                reportDiag(
                    "media_buffering:key=$key:info=$what:extra=$extra:position=${positionMs}ms" +
                        ":elapsed=${SystemClock.elapsedRealtime()}ms:timestamp=${System.currentTimeMillis()}ms"
                )
            }
            // Returning false reports the info event as not handled by this listener.
            false
        }
    }

    /**
     * Each read is wrapped on its own, so one failing call yields "unknown" for that field instead
     * of dropping the whole sample. The reason defaults to "poll" for the once-a-second loop.
     */
    private fun sampleAudioDiagnostics(reason: String = "poll") {
        if (!audioDiagnostics.enabled) return
        // A linked map keeps the streams in this fixed order, so the volumes are always listed the
        // same way.
        val streams = linkedMapOf(
            "MUSIC" to AudioManager.STREAM_MUSIC,
            "VOICE_CALL" to AudioManager.STREAM_VOICE_CALL,
            "SYSTEM" to AudioManager.STREAM_SYSTEM,
            "RING" to AudioManager.STREAM_RING,
            "NOTIFICATION" to AudioManager.STREAM_NOTIFICATION,
            "ALARM" to AudioManager.STREAM_ALARM,
            "DTMF" to AudioManager.STREAM_DTMF,
            "ACCESSIBILITY" to AudioManager.STREAM_ACCESSIBILITY
        )
        val volumes = streams.mapValues { (_, stream) ->
            try {
                "${audioManager.getStreamVolume(stream)}/${audioManager.getStreamMaxVolume(stream)}" +
                    "/mute=${audioManager.isStreamMute(stream)}"
            } catch (_: Exception) {
                "unknown"
            }
        }
        val playerRoute: Int? = try {
            // routedDevice is read only on API 28 and later; older devices, or having no player,
            // give null and are reported as "unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mediaPlayer?.routedDevice?.type else null
        } catch (_: Exception) {
            null
        }
        val keepAliveRoute: Int? = try {
            silentKeepAlive.routedDeviceType()
        } catch (_: Exception) {
            null
        }
        val fixedVolume = try { audioManager.isVolumeFixed.toString() } catch (_: Exception) { "unknown" }
        val audioMode = try { audioManager.mode.toString() } catch (_: Exception) { "unknown" }
        // Active playback configurations counted per audio usage.
        val playbackConfigs = try {
            // Example: three active configurations with usages 1, 1 and 12 give "1=2,12=1".
            audioManager.activePlaybackConfigurations
                .groupingBy { it.audioAttributes.usage }
                .eachCount()
                .entries
                .joinToString(",") { "${it.key}=${it.value}" }
        } catch (_: Exception) {
            "unknown"
        }
        // When no playback configurations are active, the empty joined string is reported as
        // "none".
        val state = "playing=$isPlayingNow:user_paused=$userPaused:focus_held=$focusHeld:app_ver=$appVersion" +
            ":playback_configs=${playbackConfigs.ifEmpty { "none" }}:focus_interrupted=$focusInterrupted" +
            ":focus_change=$diagnosticFocusChange:session_state=$diagnosticSessionState" +
            ":player_route=${playerRoute ?: "unknown"}:keepalive_route=${keepAliveRoute ?: "unknown"}" +
            ":fixed_volume=$fixedVolume:audio_mode=$audioMode"
        // publishAutoState runs only when observe returns true for this sample.
        if (audioDiagnostics.observe(System.currentTimeMillis(), volumes, state, reason)) {
            publishAutoState()
        }
    }
}
