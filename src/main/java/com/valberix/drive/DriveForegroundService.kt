package com.valberix.drive

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.valberix.drive.NativePlaybackPolicy.Bg
import com.valberix.drive.NativePlaybackPolicy.Event
import com.valberix.drive.NativePlaybackPolicy.ListMember
import com.valberix.drive.NativePlaybackPolicy.NamedRegion
import com.valberix.drive.NativePlaybackPolicy.PhysioStart
import com.valberix.drive.NativePlaybackPolicy.Point
import com.valberix.drive.NativePlaybackPolicy.Sample
import com.valberix.drive.NativePlaybackPolicy.TripPlaceHistory
import java.io.File
import java.io.FileOutputStream
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bound service that hands its own instance to in-process clients through LocalBinder and reports
 * to at most one Listener. Diagnostic polls and the keep-alive watchdog are Runnables on
 * mainHandler, while focusHandler runs posted work on the separate focusThread.
 */
class DriveForegroundService : Service() {

    companion object {
        private const val TAG = "DriveForegroundSvc"
        const val CHANNEL_ID = "tour_guide_drive"
        const val NOTIFICATION_ID = 42
        private const val START_DELAY_MS = 300L
        const val ACTION_TOGGLE_PLAY_PAUSE = "com.valberix.drive.action.TOGGLE_PLAY_PAUSE"
        private const val KEEPALIVE_RESTART_MAX = 3
        // Period of the keep-alive liveness check.
        private const val KEEPALIVE_WATCHDOG_MS = 30_000L
        // Foreign playback usages that a regrabbed focus must give way to.
        private val MUST_YIELD_USAGES = setOf(
            AudioAttributes.USAGE_VOICE_COMMUNICATION,
            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING,
            AudioAttributes.USAGE_ALARM,
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
            AudioAttributes.USAGE_ASSISTANT,
            AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
            AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
        )
        private const val REGRAB_WINDOW_MS = 10_000L  // 10s
        private const val REGRAB_MAX = 3
        private const val REGRAB_RECHECK_MS = 400L
        private const val FOCUS_IDLE_RELEASE_MS = 8_000L
        private const val AUTO_IDLE_MS = 20_000L
        private const val AUTO_QUEUE_MAX = 5
        private const val AUTO_RADIUS_M = 120.0
        private const val WARM_SKIP_WINDOW_MS = 1500L

        /**
         * Written only by onCreate and onDestroy; volatile so that isRunning() sees the latest value
         * from any thread without binding.
         */
        @Volatile
        private var isRunning: Boolean = false

        fun isRunning(): Boolean = isRunning

        /** Runs a delayed start when its runnable fires; DelayedStartAction re-checks the player. */
        internal fun runDelayedStart(
            service: DriveForegroundService, player: MediaPlayer, ticket: Int?, startedGeneration: Int,
            key: Ref.ObjectRef<*>, text: Ref.ObjectRef<*>, point: String,
        ) = DelayedStartAction(service, player, key.element as String, text.element as String)()
    }

    // 서비스와 액티비티 간 브리지
    /**
     * Every callback sends plain strings or numbers, many of them JSON text, so the receiver needs
     * no service types to handle them.
     * Callbacks toward the bound client; onLocation is called on every fix.
     */
    interface Listener {
        fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long)
        fun onAudioEnded(key: String)
        fun onAudioError(key: String, msg: String)
        /** 재생/일시정지 상태 변화. */
        fun onAudioPlayback(json: String)
        /** 네이티브 진단 이벤트. */
        fun onNativeDiag(event: String)
        /** 자동재생 진행 상태(JSON). */
        fun onAutoProgress(json: String)
        /** 자동재생이 실제로 재생을 시작했을 때 넘긴다. */
        fun onAutoPlayed(key: String)
    }

    /**
     * Returning the outer instance lets a client that binds in the same process call the service's
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DriveForegroundService = this@DriveForegroundService
    }

    private val binder = LocalBinder()

    /**
     * May be null; every callback is made through a safe call, so events are dropped while nothing
     * is attached.
     */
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
    // 최근 진단 이벤트 10건만 보관.
    private val diagBuffer = ArrayDeque<String>()
    /**
     * Receives event payloads only while no listener is set.
     */
    private val playbackBuffer = ArrayDeque<String>()
    /**
     * Keeps the most recent 512 event payloads whether or not a listener is present.
     * Each entry is a JSON object string carrying a "native_id". acknowledgePlayback removes
     * entries by that number.
     * advanceAutoContract refuses to start anything once this holds 500 entries.
     */
    private val playbackBacklog = ArrayDeque<String>()

    /**
     * Replaced on every request, including a regrab on the focus thread; abandonAudioFocus hands
     * this same object back to the AudioManager.
     */
    @Volatile
    private var audioFocusRequest: AudioFocusRequest? = null
    private lateinit var audioManager: AudioManager
    /**
     * Wall-clock milliseconds of the last finished part; it is published as ended_at.
     */
    private var contractEndedAt = 0L
    private var contractInterrupted: String? = null
    private var contractInterruptedAt = 0L
    /**
     * Key of the clip now playing; finishAutoPart and failAutoPart ignore every other key, and
     * both clear this field.
     */
    private var contractKey: String? = null
    /**
     * Contract state used by playAudio and allowPreparedStart: a key inherits the contract event's
     * gates only when it equals contractKey, contractOwned is set and contractPart is 0.
     * False when playback was attached through a claim or adopt_key; failAutoPart acts only when
     * this is true, and finishStory is called only when it is true.
     */
    private var contractOwned = false
    private var contractPlaying: ContractEvent? = null
    private var currentFile: File? = null
    private var currentKey: String? = null
    private var currentTitle = ""
    private var diagnosticFocusChange = 0
    private var diagnosticPreparedAt = 0L
    private var diagnosticPreviousCompletedAt = 0L
    private var diagnosticRequestAt = 0L
    /**
     * Timing marks are set only while audioDiagnostics.enabled is true; the prepared time is reset
     * to 0 on each new request.
     * promoteAndStart stamps diagnosticPreparedAt only when diagnostics are enabled and the
     * promoted key equals this key.
     */
    private var diagnosticRequestKey: String? = null
    private var diagnosticSessionState = 0
    /**
     * True from a granted request until an abandon. requestAudioFocus returns early while it is
     * set, so a regrab clears it first.
     */
    @Volatile
    private var focusHeld = false
    /**
     * While true, auto-play holds off unless focusLostForGood() is also true, so only a loss that
     * is not lasting blocks it.
     * Set by any focus loss and cleared by a gain, or by newPlaybackBlock once focus is no longer
     * held.
     */
    internal var focusInterrupted = false
    /**
     * Counts transient focus pauses of the current clip; it is reset on the clip's first start and
     * printed in the play_done diagnostic.
     */
    internal var focusPauseCountThisClip = 0
    /**
     * Volatile because the toggle action in onStartCommand reads it to choose between pause and
     * resume, and buildNotification reads it to pick the toggle icon and label.
     */
    @Volatile
    internal var isPlayingNow = false
    /**
     * Null when the property is missing, not numeric, or the read throws. For example, "48000"
     * becomes 48000 and "" becomes null.
     */
    private var keepAliveDeviceRate: Int? = null
    /**
     * Caps keep-alive restarts at 3.
     */
    private var keepAliveRestarts = 0
    /**
     * Elapsed-realtime of the last start, resume or completion, read by startDelayFor.
     */
    internal var lastAudioActivityMs = 0L
    private var lastJsAliveMs = 0L
    /**
     * The only active player; callbacks compare against it by identity so that events from a
     * released or replaced player do not change service state.
     */
    internal var mediaPlayer: MediaPlayer? = null
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Only this flag lets a later focus gain resume playback, so a permanent loss clears it.
     */
    private var pausedByFocusLoss = false
    /**
     * Elapsed-realtime of the current clip's first start, or 0 when no clip has started; zero
     * makes the next start count as a first start rather than a resume, and a nonzero value makes
     * a replacement or an error report the clip as stopped.
     */
    internal var playStartRealtimeMs = 0L
    /**
     * Set on completion and cleared by playFresh; a completed clip is never resumed and is not
     * reported as stopped when released.
     * Set by failAutoPart; while it is true, claims and adopt hints no longer attach the playing
     * key to an event.
     */
    private var playbackCompleted = false
    /**
     * Incremented for every playback event and sent as native_id, so events carry a strictly
     * increasing number.
     */
    private var playbackSequence = 0L
    private var preloadFile: File? = null
    private var preloadPlayer: MediaPlayer? = null
    private var preloadPrepared = false
    private var preloadUrl: String? = null
    private var promoteB64: String? = null
    private var promoteKey: String? = null
    private var promoteMime: String? = null
    private var promoteTitle = ""
    /**
     * When a preload with a matching url exists but is not yet prepared, playAudio records the
     * request in these promote fields and starts nothing; the prepared listener then promotes
     * promoteKey.
     */
    private var promoteWhenPrepared = false
    /**
     * Set while the user has paused playback; auto-play stays blocked.
     */
    @Volatile
    internal var userPaused = false
    private var wakeLock: PowerManager.WakeLock? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    /**
     * The thread is started when the service object is built, so focusHandler can be created from
     * its looper on the next line; work posted there runs in order, off the main thread. It is
     * quit with quitSafely in onDestroy.
     */
    private val focusThread = HandlerThread("focus-regrab").apply { start() }
    // Focus callbacks arrive on a dedicated thread so a permanent loss can be regrabbed quickly.
    private val focusHandler = Handler(focusThread.looper)
    /**
     * Realtime stamps of recent regrabs, guarded by its own lock because it is touched on the
     * focus thread.
     */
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
     * Warmup prefix per player, keyed by object identity, so two different MediaPlayer objects never
     * share an entry, whatever their equals returns. It is filled in playFresh and preloadAudio, and
     * every path that releases a player removes its entry. A player with no entry gets a prefix of
     * 0, which leaves no warm-up polling.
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

    // 30초마다 무음 유지 재생이 살아 있는지 확인한다.
    /**
     * Only reports a dead keep-alive; it restarts nothing and always reschedules itself.
     * Checks the keep-alive first, then re-posts itself, so it repeats until onDestroy clears
     * mainHandler; reportDiag restarts a keep-alive reported dead.
     */
    private val keepAliveWatchdog = object : Runnable {
        override fun run() {
            if (!silentKeepAlive.isAlive) reportDiag("keepalive_dead:watchdog")
            mainHandler.postDelayed(this, KEEPALIVE_WATCHDOG_MS)
        }
    }

    /**
     * Insertion-ordered maps, so iterating them gives entries in the order they were first added.
     * Start gates keyed by audio key. playAudio clears all five maps on every call, so they only
     * hold gates for the most recent request.
     * Per-key policy data read when a clip's started event is built; both resume paths remove the
     * entries for the resumed key.
     * Per-key playback data; promoteAndStart removes a key from all four maps once that clip
     * starts.
     */
    internal val playVisibility = LinkedHashMap<String, NativePlaybackPolicy.Visibility>()
    internal val playNamedRegion = LinkedHashMap<String, NativePlaybackPolicy.NamedRegion>()
    internal val playBg = LinkedHashMap<String, NativePlaybackPolicy.Event>()
    private val playList = LinkedHashMap<String, NativePlaybackPolicy.Event>()
    // visibility_start 안내 전용: 실제 재생 시작을 현재 자동차 위치와 원문 재검증한다.
    internal val playPhysio = LinkedHashMap<String, NativePlaybackPolicy.PhysioStart>()

    /**
     * Most recent pose and its elapsedRealtime stamp. A pose counts as fresh for at most 15 000
     * ms.
     * Last projected pose. Its heading and s are passed to the next projection as fallbacks, and
     * null means no fix has been projected yet.
     */
    private var autoPose: NativePlaybackPolicy.Pose? = null
    /**
     * Monotonic time from elapsedRealtime, unaffected by wall-clock changes.
     */
    private var autoPoseAt = 0L
    private var autoGapStartMs = 0L

    /**
     * Clips queued for auto-on-arrival playback, at most five per generation.
     */
    private val autoQueue = ArrayList<AutoClip>()
    private var freeNowS: Double? = null
    private var freeClearM: Double? = null
    /**
     * Starts below every generation so the first refresh always parses.
     */
    private var freeWindowGen: Int = Int.MIN_VALUE
    private var autoContext: JSONObject? = null
    /**
     * Generation of the current auto configuration; configureAuto resets all per-generation
     * contract state whenever a payload with a line carries a different value.
     * addAutoPart drops any message whose gen differs, and clip-metadata keys include this value.
     * addAutoClip adopts any different value and empties autoQueue, refreshFreeWindow reparses
     * only when it changes, and it is embedded in every contractKey.
     */
    internal var autoGen = -1
    /**
     * Count per block reason since the last heartbeat; insertion order keeps first-seen reasons
     * first in the report.
     */
    private val autoBlockCounts = LinkedHashMap<String, Int>()
    /**
     * MAX_VALUE means no distance was seen, and the report then omits closest_min.
     */
    private var autoBlockClosestM = Double.MAX_VALUE

    /**
     * Queued contract events keyed by event key, kept in insertion order; entries whose key
     * appears in a later "played" list are dropped.
     * Insertion-ordered and limited by addAutoPart to 16 events and 12 MiB of base64 text in
     * total.
     * Iterated in insertion order on every fix to stamp due times.
     */
    private val contractQueue = LinkedHashMap<String, ContractEvent>()
    private var contractPart = -1  // 현재 재생/준비 중인 파트 인덱스.
    /**
     * Kept across generation changes: configureAuto merges place lists into it but never clears
     * it.
     * Trip places already started; they block repeating their contract events.
     */
    private val tripPlaceHistory = NativePlaybackPolicy.TripPlaceHistory()
    /**
     * Maps an event key to the clip key and part it was claimed with. claimAuto fills it, addAutoPart
     * reads it when the event is built or extended, allowPreparedStart removes every entry whose
     * key is blocked, and a generation change clears it. Insertion order is kept, so restoreState
     * emits the claims in the order they were added.
     */
    private val contractClaims = LinkedHashMap<String, Pair<String, Int>>()
    /**
     * Snapshot per clip key from claimAuto; unlike the claims, a generation change does not clear
     * it.
     */
    private val contractClipMeta = LinkedHashMap<String, JSONObject>()
    private var contractLastCategory = ""
    private var contractLastScope = ""
    private var recentBundleMembers = emptySet<String>()
    private var recentBundleAt = 0L
    /**
     * Samples that poses are projected onto; an empty line is passed to project unchanged.
     */
    private var contractLine: List<NativePlaybackPolicy.Sample> = emptyList()
    /**
     * Volatile, so a thread reading the snapshot sees the latest whole string; it starts as an
     * empty JSON object.
     */
    @Volatile
    private var contractSnapshot = "{}"
    /**
     * Player duration read at first start, -1 when unknown or unreadable.
     */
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

    /*
     * Keeps a drive session alive and plays guide audio while it runs. onCreate takes a partial wake
     * lock, starts a silent keep-alive player and a 30-second watchdog for it, and onStartCommand puts
     * the service in the foreground and starts location updates. playAudio stores per-key start gates
     * in the play* maps, then allowPreparedStart checks them against the latest pose before reusing a
     * preloaded player or starting fresh playback. Diagnostic events from any thread are posted to the
     * main looper, kept in a ten-line buffer and forwarded to the listener. onDestroy cancels pending
     * main-thread work first, then releases every resource that onCreate took.
     */
    /**
     * 주행 중 유지되는 포그라운드 서비스.
     *
     * 두 가지 역할을 동시에 한다:
     *  1) 주행 GPS 수집 — FusedLocationProvider로 위치를 모아 리스너로 넘김.
     *  2) 오디오 재생 — base64로 받은 오디오를 MediaPlayer로 재생.
     */

    override fun onCreate() {
        super.onCreate()
        // Set before any setup step, so isRunning is already true if a later step throws.
        isRunning = true
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setupMediaSession()
        createNotificationChannel()
        acquireWakeLock()
        reportDiag("app_version:" + appVersion)
        // audioManager must be assigned above before this read.
        keepAliveDeviceRate = try {
            audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()
        } catch (e: Exception) {
            Log.w(TAG, "기기 출력 레이트를 못 읽었습니다(${e.message}) — 파일 레이트로 대신")
            null
        }
        startKeepAlive()
        scheduleKeepAliveWatchdog()
    }

    private fun acquireWakeLock() {
        try {
            val lock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TourGuide:DriveKeepAwake")
            // Not reference-counted, so one release frees it no matter how often it was acquired.
            // It is taken without a timeout and held until onDestroy.
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
            Log.i(TAG, "PARTIAL_WAKE_LOCK 확보")
        } catch (e: Exception) {
            // A failure is logged and the service keeps running without the lock.
            Log.w(TAG, "웨이크락 확보 실패(${e.message}) — 화면꺼짐/Doze 보호 없이 진행")
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) {
            Log.w(TAG, "웨이크락 반납 실패: ${e.message}")
        }
        wakeLock = null
    }

    private fun startKeepAlive() {
        // Passes the device rate, which may be null, and sends every keep-alive event through
        // reportDiag.
        silentKeepAlive.start(keepAliveDeviceRate) { event -> reportDiag(event) }
    }

    private fun reportDiag(event: String) {
        // Posting to the main looper lets callers on any thread use this; the buffer and the
        // listener are only touched on the main thread.
        mainHandler.post {
            val record = audioDiagnostics.recordDiagnostic(System.currentTimeMillis(), event)
            // With a diagnostic record the line is prefixed with its id and time, for example
            // "diagnostic_record:7:1000:x". Without one it is the raw event.
            val line = if (record != null) "diagnostic_record:${record.id}:${record.atMs}:$event" else event
            diagBuffer.addLast(line)
            while (diagBuffer.size > 10) diagBuffer.removeFirst()
            listener?.onNativeDiag(line)
            if (record != null) publishAutoState()
            // A reported death triggers a restart right away instead of waiting up to 30 s for the
            // watchdog.
            if (event.startsWith("keepalive_dead")) maybeRestartKeepAlive()
        }
    }

    // 무음 유지 재생이 죽었으면 최대 3번까지 다시 띄운다.
    private fun maybeRestartKeepAlive() {
        if (silentKeepAlive.isAlive) return
        // After three restarts, every later call, including each watchdog tick, reports gaveup
        // again and restarts nothing.
        if (keepAliveRestarts >= KEEPALIVE_RESTART_MAX) {
            reportDiag("keepalive_restart_gaveup")
            return
        }
        keepAliveRestarts++
        reportDiag("keepalive_restarting:$keepAliveRestarts")
        // The dead instance is stopped before starting again.
        silentKeepAlive.stop()
        startKeepAlive()
    }

    private fun scheduleKeepAliveWatchdog() {
        mainHandler.postDelayed(keepAliveWatchdog, KEEPALIVE_WATCHDOG_MS)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_TOGGLE_PLAY_PAUSE) {
            // A null intent, as can arrive after a sticky restart, skips the toggle through the
            // safe call.
            if (isPlayingNow) pauseAudio() else resumeAudio()
        }
        // On Q and above the notification declares both location and media-playback types.
        // startForeground runs on every start command with NOTIFICATION_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        startLocationUpdates()
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        configureAudioDiagnostics(false)
        // Removing all callbacks first stops the watchdog and any queued diagnostics from
        // restarting the keep-alive after it is stopped below.
        mainHandler.removeCallbacksAndMessages(null)
        silentKeepAlive.stop()
        releaseWakeLock()
        stopLocationUpdates()
        releasePlayer()
        releasePreload()
        // The current audio file is deleted if it still exists.
        currentFile?.let { if (it.exists()) it.delete() }
        currentFile = null
        abandonAudioFocus()
        focusThread.quitSafely()
        mediaSession.isActive = false
        mediaSession.release()
        super.onDestroy()
    }

    internal fun allowPreparedStart(key: String): Boolean {
        // The physio gate is checked first, and its key skips all other gates. A pose older than
        // 15 000 ms, or with a negative age, is passed as null. An empty reason means playback may
        // start.
        playPhysio[key]?.let { start ->
            val poseAge = SystemClock.elapsedRealtime() - autoPoseAt
            val pose = autoPose.takeIf { poseAge in 0..15_000 }
            val reason = NativePlaybackPolicy.physioStartReason(start, pose, System.currentTimeMillis())
            if (reason.isEmpty()) return true
            playPhysio.remove(key)
            isPlayingNow = false
            playbackCompleted = true
            noteAutoBlocked(reason)
            listener?.onAudioError(key, reason)
            return false
        }
        val playbackVisibility = playVisibility[key]
        val playbackNamedRegion = playNamedRegion[key]
        val playbackBg = playBg[key]
        val playbackList = playList[key]
        // No gates for this key means no check; playback always proceeds.
        if (playbackVisibility == null && playbackNamedRegion == null && playbackBg == null && playbackList == null) return true
        val pose = autoPose
        val freshPose = pose != null && SystemClock.elapsedRealtime() - autoPoseAt <= 15_000
        // 앞쪽에 POI 회전이 있으면 재생을 보류한다.
        if (playbackList != null && freshPose && pose != null && NativePlaybackPolicy.upcomingPoiTurn(playbackList, pose)) {
            playbackCompleted = true
            isPlayingNow = false
            if (contractOwned && contractKey == key) {
                contractKey = null; publishAutoState()
            }
            noteAutoBlocked("POI_turn_ahead_hold")
            listener?.onAudioError(key, "POI_turn_ahead_hold"); return false
        }
        // Every gate present must pass, and any gate requires a fresh pose, so a stale pose blocks
        // playback.
        val ok = freshPose && pose != null && (playbackVisibility == null || NativePlaybackPolicy.visibilityAllows(playbackVisibility, pose.point, pose)) &&
            (playbackNamedRegion == null || NativePlaybackPolicy.namedRegionAllows(playbackNamedRegion, pose.point)) &&
            (playbackList == null || NativePlaybackPolicy.listDirectionAllows(playbackList, pose)) &&
            (playbackBg == null || NativePlaybackPolicy.eligible(NativePlaybackPolicy.Cursor(playbackBg), pose, SystemClock.elapsedRealtime()))
        if (ok) return true
        // Reasons are chosen in this order: BG, named region, list direction, visibility, then the
        // fallback. For example, a 20 s old pose with only a named-region gate that still contains
        // its point gets the fallback reason.
        val reason = if (playbackBg != null && (pose == null || !freshPose || !NativePlaybackPolicy.eligible(NativePlaybackPolicy.Cursor(playbackBg), pose, SystemClock.elapsedRealtime())))
            "BG_start_not_eligible"
        else if (playbackNamedRegion != null && (pose == null || !NativePlaybackPolicy.namedRegionAllows(playbackNamedRegion, pose.point)))
            "named_region_ambiguous_or_outside"
        else if (playbackList != null && (pose == null || !NativePlaybackPolicy.listDirectionAllows(playbackList, pose)))
            "list_direction_changed"
        else if (playbackVisibility != null && pose != null)
            NativePlaybackPolicy.visibilityBlockReason(playbackVisibility, pose)
        else "facility_not_visible_from_current_position"
        // The blocked key's gates are dropped, so replaying it needs another playAudio call.
        playVisibility.remove(key); playNamedRegion.remove(key); playBg.remove(key); playList.remove(key)
        isPlayingNow = false; playbackCompleted = true; noteAutoBlocked(reason)
        // 첫 BG 시작이 재생 직전 재검증에서 자격을 잃으면 같은 part를 실패로 기록하지 않고 claim만 비운다.
        if (reason == "BG_start_not_eligible") {
            val cp = contractPlaying
            // Applies only to a first part that never played: next is 0 and lastPartAt is 0. The
            // row is marked not failed and its start time is cleared.
            if (cp != null && contractKey == key && cp.cursor.next == 0 && cp.cursor.lastPartAt == 0L) {
                cp.row.put("failed", false); cp.cursor.startedAt = null; contractKey = null
            }
            contractClaims.entries.removeAll { it.value.first == key }
            publishAutoState(); listener?.onAudioError(key, reason); return false
        }
        // Any other block reason marks the automatic part as failed.
        failAutoPart(key); listener?.onAudioError(key, reason); return false
    }

    fun playAudio(
        key: String, mime: String, b64: String, title: String,
        url: String? = null,
        visibilityJson: JSONObject? = null, visibilityStart: Boolean = false,
        namedJson: JSONObject? = null,
        bgJson: JSONObject? = null,
        listJson: JSONArray? = null,
        turnJson: JSONObject? = null,
        physioJson: JSONObject? = null,
    ) {
        if (audioDiagnostics.enabled) { diagnosticRequestKey = key; diagnosticRequestAt = SystemClock.elapsedRealtime(); diagnosticPreparedAt = 0L }
        // A non-null reason from newPlaybackBlock aborts the request and is reported as an error.
        newPlaybackBlock()?.let { listener?.onAudioError(key, it); return }
        playVisibility.clear(); playNamedRegion.clear(); playBg.clear(); playList.clear(); playPhysio.clear()
        // The physio gate is built only for visibility-start requests that carry physio data.
        if (visibilityStart && physioJson != null) playPhysio[key] = physioStart(physioJson)
        val playbackVisibility = if (visibilityStart) {
            visibility(visibilityJson)
        } else {
            // Without visibilityStart, the gates are inherited from the contract event, but only
            // for the owned contract key's first part.
            if (contractOwned && contractKey == key && contractPart == 0) contractPlaying?.cursor?.event?.finalVisibility else null
        }
        playbackVisibility?.let { playVisibility[key] = it }
        val playbackNamedRegion = if (visibilityStart) namedRegion(namedJson) else if (contractOwned && contractKey == key && contractPart == 0)
            contractPlaying?.cursor?.event?.namedRegion else null
        playbackNamedRegion?.let { playNamedRegion[key] = it }
        val playbackBg = if (visibilityStart) {
            bgStartEvent(bgJson)
        } else {
            if (contractOwned && contractKey == key && contractPart == 0) contractPlaying?.cursor?.event?.takeIf { it.bg != null } else null
        }
        playbackBg?.let { playBg[key] = it }
        val chain = if (visibilityStart) turnJson?.optJSONArray("line") else null
        // Each element is [a, b, c]. a and b become a Point and c is the sample's third value. Any
        // malformed element makes the whole list empty.
        val yaws = if (chain == null) emptyList() else try {
            (0 until chain.length()).map { i -> val a = chain.getJSONArray(i); NativePlaybackPolicy.Sample(NativePlaybackPolicy.Point(a.getDouble(0),a.getDouble(1)),a.getDouble(2)) }
        } catch (_: Exception) { emptyList() }
        // Defaults to "list" only when turnJson is null. A turnJson without a kind yields an empty
        // string from optString.
        val turn = turnJson?.optString("kind") ?: "list"
        val playbackList = when {
            // A visibility start with list members or turn samples builds a synthetic
            // "actual_start" event, which reuses the visibility gate.
            visibilityStart && (listJson != null || yaws.isNotEmpty()) -> NativePlaybackPolicy.Event(
                "actual_start", turn, 0.0, listOf(1.0),
                finalVisibility = playbackVisibility,
                listMembers = listJson?.let(::listMembers) ?: emptyList(), turnSamples = yaws)
            contractOwned && contractKey == key && contractPart == 0 ->
                contractPlaying?.cursor?.event?.takeIf { it.kind in listOf("poi", "list") }
            else -> null
        }
        playbackList?.let { playList[key] = it }
        // Gates are checked before any player is touched, so a blocked request leaves the preload
        // in place.
        if (!allowPreparedStart(key)) return
        if (url != null && url == preloadUrl && preloadPlayer != null) {
            // A prepared preload is promoted immediately. Otherwise the request is stored in the
            // promote fields.
            if (preloadPrepared) { logTiming(key, "promote_hit"); promoteAndStart(key, title) } else {
                promoteWhenPrepared = true; promoteKey = key; promoteTitle = title
                promoteMime = mime; promoteB64 = b64
            }
            return
        }
        // A preload for a different url is released before fresh playback.
        if (preloadPlayer != null) releasePreload()
        playFresh(key, mime, b64, title)
    }

    /*
     * Plays base64-encoded audio clips through one MediaPlayer at a time and turns every start, pause,
     * resume, stop and completion into a JSON playback event. playFresh writes the decoded bytes to a
     * cache file, requests audio focus and prepares a player asynchronously. The prepared callback
     * starts it, possibly after a short delay, and the completion and error callbacks tear down state
     * and hand control to the auto-contract logic. A user pause drops focus and a transient focus loss
     * keeps it, and both resume paths check userPaused and focusInterrupted before restarting. All
     * transitions share mediaPlayer, currentKey, playbackCompleted and playStartRealtimeMs, and
     * reportAudioState relies on them to tell a first start from a resume.
     */

    /** Writes the decoded clip to the cache and starts a new player for it. */
    private fun playFresh(key: String, mime: String, b64: String, title: String) {
        try {
            // Releasing first reports a stop for an unfinished clip and clears currentKey, so the
            // old player cannot act on the new clip.
            releasePlayer()
            // The previous clip's file is deleted only after its player has been released.
            currentFile?.let { if (it.exists()) it.delete() }
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val ext = if (mime.contains("ogg")) {
                "ogg"
            } else if (mime.contains("mpeg") || mime.contains("mp3")) {
                "mp3"
            } else {
                "audio"
            }
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore; for example, key "a/b c" with mime audio/mpeg gives
            // tour_native_audio_a_b_c.mp3.
            val safeKey = Regex("[^A-Za-z0-9_-]").replace(key, "_")
            val file = File(cacheDir, "tour_native_audio_$safeKey.$ext")
            FileOutputStream(file).use { it.write(bytes) }
            currentFile = file
            cancelDelayedFocusRelease()
            // On denial nothing plays and currentKey stays null, although the file has already
            // been written.
            if (!requestAudioFocus()) {
                listener?.onAudioError(key, "audio_focus_denied")
                return
            }
            logTiming(key, "focus_acquired")
            currentKey = key
            currentTitle = title
            playbackCompleted = false
            val player = MediaPlayer()
            attachBufferingDiagnostics(player)
            warmupPrefixes[player] = audioWarmup.prefixMs(bytes)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.setOnPreparedListener { preparedPlayer ->
                if (audioDiagnostics.enabled && diagnosticRequestKey == key) {
                    diagnosticPreparedAt = SystemClock.elapsedRealtime()
                }
                // This can run immediately or later from the main handler, so it re-checks that
                // this player is still current and that no pause or focus interruption happened in
                // between.
                fun doStart() {
                    if (mediaPlayer !== preparedPlayer) return
                    if (userPaused || focusInterrupted) return
                    if (!allowPreparedStart(key)) return
                    // True unless playStartRealtimeMs already holds a start time for this clip.
                    val firstStart = playStartRealtimeMs <= 0L
                    startWithWarmup(preparedPlayer, key)
                    recordResumedStart(preparedPlayer, firstStart, "prepared")
                    isPlayingNow = true
                    logTiming(key, "started")
                    updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
                    updateNotification()
                }
                // The delay is 300 ms unless focus is still held and audio was active within the
                // last 1.5 s.
                val delay = startDelayFor()
                if (delay > 0L) {
                    mainHandler.postDelayed({ doStart() }, delay)
                } else {
                    doStart()
                }
            }
            player.setOnCompletionListener { completedPlayer ->
                reportAudioState("completed", key, completedPlayer)
                // The completed state is reported even for a replaced player, but only the current
                // player changes service state.
                if (mediaPlayer !== completedPlayer) return@setOnCompletionListener
                isPlayingNow = false
                playbackCompleted = true
                lastAudioActivityMs = SystemClock.elapsedRealtime()
                logTiming(key, "on_completion")
                // This must run before anything resets playStartRealtimeMs, since it measures from
                // that timestamp.
                reportPlayDuration(key)
                // Focus is released later rather than now so a following clip can reuse it;
                // finishStory can drop it sooner.
                scheduleDelayedFocusRelease()
                updateMediaSessionState(PlaybackStateCompat.STATE_STOPPED)
                updateNotification()
                listener?.onAudioEnded(key)
                finishAutoPart(key)
            }
            player.setOnErrorListener { failedPlayer, what, extra ->
                val current = mediaPlayer
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                if (current !== failedPlayer) return@setOnErrorListener true
                // A stop is reported only if the clip had actually started.
                if (playStartRealtimeMs > 0L) {
                    reportAudioState("stopped", key, current, "media_error")
                }
                playStartRealtimeMs = 0L
                isPlayingNow = false
                abandonAudioFocus()
                updateMediaSessionState(PlaybackStateCompat.STATE_ERROR)
                updateNotification()
                listener?.onAudioError(key, "media_error($what,$extra)")
                failAutoPart(key)
                true
            }
            // prepareAsync returns at once, and the prepared listener performs the start.
            player.prepareAsync()
            mediaPlayer = player
        } catch (e: Exception) {
            Log.e(TAG, "음성 재생 실패")
            listener?.onAudioError(key, "exception:${e.message}")
        }
    }

    /**
     * Reports a stop for a started, unfinished clip, drops the preloaded player and focus, and
     * leaves the session stopped.
     */
    fun stopAudio() {
        releasePlayer("stop_requested")
        releasePreload()
        abandonAudioFocus()
        isPlayingNow = false
        updateMediaSessionState(PlaybackStateCompat.STATE_STOPPED)
        updateNotification()
    }

    /**
     * Focus is dropped early only when the named clip is the current one and has finished;
     * otherwise the call does nothing and the delayed release stays in charge.
     */
    fun finishStory(key: String) {
        if (key == currentKey && playbackCompleted && !isPlayingNow) {
            abandonAudioFocus()
        }
    }

    fun pauseAudio() {
        // userPaused is set even when there is no player, so a later prepared callback will not
        // start playback until resumeAudio clears it.
        userPaused = true
        pausedByFocusLoss = false
        publishAutoState()
        val mp = mediaPlayer ?: return
        if (mp.isPlaying) {
            mp.pause()
            currentKey?.let { reportAudioState("paused", it, mp, "user_pause") }
            isPlayingNow = false
            // A user pause gives up focus, so resumeAudio must request it again.
            abandonAudioFocus()
            updateMediaSessionState(PlaybackStateCompat.STATE_PAUSED)
            updateNotification()
        }
    }

    /** Pauses on a transient focus loss while keeping the focus request. */
    private fun pauseForFocus() {
        // Unlike pauseAudio, this leaves userPaused and focus alone, so resumeAfterFocus can
        // restart the clip.
        val mp = mediaPlayer ?: return
        if (mp.isPlaying) {
            mp.pause()
            currentKey?.let { reportAudioState("paused", it, mp, "audio_focus_loss") }
            isPlayingNow = false
            focusPauseCountThisClip++
            updateMediaSessionState(PlaybackStateCompat.STATE_PAUSED)
            updateNotification()
        }
    }

    private fun resumeAfterFocus() {
        // A manual pause or an interrupted focus blocks resuming on focus gain.
        if (userPaused || focusInterrupted) return

        val mp = mediaPlayer ?: return
        // A completed clip stays stopped; only a paused, unfinished one restarts.
        if (!playbackCompleted && !mp.isPlaying) {
            val pausedKey = currentKey
            if (pausedKey != null) {
                // allowPreparedStart can veto the restart, which leaves the clip paused.
                if (!allowPreparedStart(pausedKey)) return
            }
            val firstStart = playStartRealtimeMs <= 0L
            startWithWarmup(mp, currentKey ?: "")
            // The policy entries are dropped before recordResumedStart runs, so a started event
            // emitted by this resume carries no exposure list.
            currentKey?.let {
                playVisibility.remove(it)
                playNamedRegion.remove(it)
                playBg.remove(it)
                playPhysio.remove(it)
            }
            recordResumedStart(mp, firstStart, "audio_focus_gain")
            isPlayingNow = true
            updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
            updateNotification()
        }
    }

    fun resumeAudio() {
        // Clearing userPaused first lets a pending prepared start go ahead even if the steps below
        // return early.
        userPaused = false
        // After an interruption, focus has to be requested again before anything else.
        if (focusInterrupted) {
            if (!requestAudioFocus()) return
            focusInterrupted = false
        }
        publishAutoState()
        val mp = mediaPlayer
        if (mp == null) {
            Log.w(
                TAG,
                "resumeAudio() 호출됐지만 재생할 MediaPlayer가 없음(조용한 실패 방지 로그)"
            )
            // With nothing to resume, control passes to the auto contract.
            advanceAutoContract()
            return
        }
        // A completed player is not restarted; a new play is needed.
        if (playbackCompleted) {
            Log.w(
                TAG,
                "resumeAudio() 무시 — 이전 재생이 이미 끝남(재생하려면 새 play 필요)"
            )
            advanceAutoContract()
            return
        }
        // A user pause abandoned focus, so it is requested again here; if focus is denied or the
        // player is already playing, nothing changes.
        if (!mp.isPlaying && requestAudioFocus()) {
            val pausedKey = currentKey
            if (pausedKey != null) {
                if (!allowPreparedStart(pausedKey)) return
            }
            val firstStart = playStartRealtimeMs <= 0L
            startWithWarmup(mp, currentKey ?: "")
            val resumedKey = currentKey
            if (resumedKey != null) {
                playVisibility.remove(resumedKey)
                playNamedRegion.remove(resumedKey)
                playBg.remove(resumedKey)
                playPhysio.remove(resumedKey)
            }
            recordResumedStart(mp, firstStart, "user_resume")
            isPlayingNow = true
            updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
            updateNotification()
        }
    }

    /** Records the timing of a start or resume and reports it as "started" or "resumed". */
    private fun recordResumedStart(mp: MediaPlayer, firstStart: Boolean, reason: String) {
        lastAudioActivityMs = SystemClock.elapsedRealtime()
        // Only a first start fixes the clip's start time, expected duration and pause count; a
        // resume just refreshes lastAudioActivityMs.
        if (firstStart) {
            playStartRealtimeMs = lastAudioActivityMs
            expectedDurationMs = try {
                mp.duration
            } catch (e: Exception) {
                -1
            }
            focusPauseCountThisClip = 0
        }
        currentKey?.let {
            reportAudioState(if (firstStart) "started" else "resumed", it, mp, reason)
        }
    }

    /**
     * Logs real against expected play time; for example, a start at 10000 ms and completion at
     * 25000 ms gives actual=15000ms. It then clears the start time so the next start counts as a
     * first start.
     */
    private fun reportPlayDuration(key: String) {
        if (playStartRealtimeMs <= 0L) return
        val actual = SystemClock.elapsedRealtime() - playStartRealtimeMs
        // Volume reads fall back to -1 on failure, and a null keepAliveDeviceRate prints as 0.
        val vol = try {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            -1
        }
        val volMax = try {
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            -1
        }
        reportDiag(
            "play_done:$key:actual=${actual}ms:expect=${expectedDurationMs}ms:" +
                "focus_pause=$focusPauseCountThisClip:vol=$vol/$volMax:rate=${keepAliveDeviceRate ?: 0}"
        )
        playStartRealtimeMs = 0L
    }

    internal fun reportAudioState(
        state: String,
        key: String,
        player: MediaPlayer?,
        reason: String = ""
    ) {
        // For the contract clip, the first started event stamps the cursor's start time only once
        // and records the place in the trip history.
        if (key == contractKey && state == "started") {
            contractPlaying?.let {
                if (it.cursor.startedAt == null) it.cursor.startedAt = System.currentTimeMillis()
                tripPlaceHistory.started(it.cursor.event)
                if (contractOwned) listener?.onAutoPlayed(key)
            }
        }
        if (key == contractKey && state == "completed") {
            contractPlaying?.let {
                // For example, with three seconds entries lastIndex is 2, so only completing part
                // 2 is recorded.
                if (contractPart == it.cursor.event.seconds.lastIndex) {
                    // Only completion of the last part is recorded as completed.
                    tripPlaceHistory.started(it.cursor.event, completed = true)
                }
            }
        }
        // The decoder summary is emitted before the reset below clears its samples.
        if (
            audioDiagnostics.enabled &&
            state in listOf("paused", "stopped", "completed") &&
            decoderProgress.samples > 0
        ) {
            reportDiag(
                "decoder_observation:$key:ending=$state:" +
                        "samples=${decoderProgress.samples}:" +
                        "max_sample_gap=${decoderProgress.maxSampleGapMs}ms:" +
                        "max_stationary=${decoderProgress.maxStationaryMs}ms:" +
                        "elapsed=${SystemClock.elapsedRealtime()}ms:" +
                        "timestamp=${System.currentTimeMillis()}ms"
            )
        }
        // Each listed transition starts a fresh decoder observation window.
        if (state in listOf("started", "resumed", "paused", "stopped", "completed")) {
            decoderProgress.reset()
        }
        if (audioDiagnostics.enabled && state == "completed") {
            diagnosticPreviousCompletedAt = SystemClock.elapsedRealtime()
        }
        // Each delta falls back to -1 when a reference time is missing; for example, a request at
        // 5000 ms and a start at 5400 ms gives request_to_start=400ms.
        if (audioDiagnostics.enabled && state == "started") {
            val now = SystemClock.elapsedRealtime()
            val request = if (diagnosticRequestKey == key) diagnosticRequestAt else 0L
            val previous = diagnosticPreviousCompletedAt
            reportDiag(
                "audio_queue_timing:$key:elapsed=${now}ms:timestamp=${System.currentTimeMillis()}ms:" +
                    "request=${request}ms:prepared=${diagnosticPreparedAt}ms:" +
                    "previous_completed=${previous}ms:" +
                    "request_to_start=${if (request > 0) now - request else -1L}ms:" +
                    "completed_to_request=${if (previous > 0 && request > 0) request - previous else -1L}ms:" +
                    "completed_to_start=${if (previous > 0) now - previous else -1L}ms"
            )
        }
        // Position and duration become JSON null when there is no player or when reading them
        // throws.
        val position = player?.let {
            try {
                it.currentPosition
            } catch (e: Exception) {
                null
            }
        }
        val duration = player?.let {
            try {
                it.duration
            } catch (e: Exception) {
                null
            }
        }
        val event = JSONObject()
            .put("state", state)
            .put("key", key)
            .put("native_id", ++playbackSequence)
            .put("position_ms", position ?: JSONObject.NULL)
            .put("duration_ms", duration ?: JSONObject.NULL)
            .put("timestamp_ms", System.currentTimeMillis())
            .put("elapsed_realtime_ms", SystemClock.elapsedRealtime())
            .put("reason", reason)

        // At playback start, add the exposure of each visibility target from the latest pose.
        if (state == "started") {
            val currentPose = autoPose
            val observations = JSONArray()
            if (currentPose != null) {
                for (target in playVisibility[key]?.targets.orEmpty()) {
                    // Targets without exposure data are skipped.
                    val exposure = target.exposure ?: continue
                    val decision = NativePlaybackPolicy.exposureDecision(
                        exposure,
                        currentPose.point,
                        currentPose.speed,
                        currentPose.heading,
                    )
                    observations.put(
                        JSONObject()
                            .put("target_id", target.id)
                            .put("current", decision.current ?: JSONObject.NULL)
                            .put("future", decision.future ?: JSONObject.NULL)
                            .put("reason", decision.reason)
                    )
                }
            }
            // The exposure key is added only when at least one target produced a decision.
            if (observations.length() > 0) event.put("exposure", observations)
        }

        // Every event goes to the bounded backlog; without a listener it is also buffered.
        val payload = event.toString()
        playbackBacklog.addLast(payload)
        // On the 513th entry the oldest payload is dropped and the limit is reported as a block.
        if (playbackBacklog.size > 512) {
            playbackBacklog.removeFirst()
            noteAutoBlocked("playback_backlog_limit")
        }
        // onAudioPlayback returns Unit, so the buffer is used only when listener is null.
        listener?.onAudioPlayback(payload) ?: playbackBuffer.addLast(payload)
    }

    private fun releasePlayer(reason: String = "replaced") {
        // A stop is reported only for a clip that started and did not complete.
        if (!playbackCompleted && playStartRealtimeMs > 0L) {
            currentKey?.let { reportAudioState("stopped", it, mediaPlayer, reason) }
        }
        playStartRealtimeMs = 0L
        mediaPlayer?.let {
            warmupPrefixes.remove(it)
            try {
                // isPlaying and stop can throw in some player states, so they are guarded; release
                // always runs.
                if (it.isPlaying) it.stop()
            } catch (e: Exception) {}
            it.release()
        }
        mediaPlayer = null
        // With currentKey cleared, pause and resume reports have no key to use until playFresh
        // sets a new one.
        currentKey = null
    }

    // No start delay while focus is still held and audio played within the last 1.5 s.
    private fun startDelayFor(): Long {
        // For example, with focus held and the last activity 1000 ms ago the delay is 0; at 2000
        // ms ago, or without focus, it is 300.
        val recentlyPlayed = SystemClock.elapsedRealtime() - lastAudioActivityMs < WARM_SKIP_WINDOW_MS
        return if (focusHeld && recentlyPlayed) 0L else START_DELAY_MS
    }

    /*
     * Starts media players behind a muted warm-up prefix, assembles restore-state JSON, and parses
     * visibility and named-region JSON into NativePlaybackPolicy types. startWithWarmup sets the
     * volume from NativeAudioWarmup.mutePrefix, then re-polls on the main looper until the position
     * passes the prefix. The polling stops once mediaPlayer no longer refers to the same player
     * object. acknowledgePlayback writes usage into autoContext and trims playbackBacklog, and
     * restoreState later reads that same autoContext. The parsers turn any parse failure into an empty
     * fallback object instead of throwing.
     */

    internal fun startWithWarmup(player: MediaPlayer, key: String) {
        // Length of the player's muted warm-up prefix in milliseconds.
        val prefixMs = warmupPrefixes[player] ?: 0
        val currentRoute = silentKeepAlive.routedDeviceType()
        // currentPosition can throw in some player states, so the position falls back to 0 here.
        val position = runCatching { player.currentPosition }.getOrDefault(0)
        val mute = NativeAudioWarmup.mutePrefix(currentRoute, position, prefixMs)
        // The volume is set before start() so that a muted prefix is silent from the very first
        // sample.
        player.setVolume(if (mute) 0f else 1f, if (mute) 0f else 1f)
        player.start()
        var lastRoute: Int? = null
        var lastMute: Boolean? = null
        // Re-checks the route and mute state until the warm-up prefix has played.
        fun update() {
            // Uses an identity check: once another player replaces mediaPlayer, this loop ends
            // without rescheduling.
            if (mediaPlayer !== player) return
            try {
                // A paused or stopped player ends the loop, and the volume keeps its last value.
                if (!player.isPlaying) return
                // routedDevice needs API 28. On older systems, and whenever no device is reported,
                // the route from the keep-alive is used.
                val now = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) player.routedDevice?.type else null
                val route = now ?: currentRoute
                val position = player.currentPosition
                val mute = NativeAudioWarmup.mutePrefix(route, position, prefixMs)
                player.setVolume(if (mute) 0f else 1f, if (mute) 0f else 1f)
                // Diagnostics are reported only when the route or mute state changes, not on every
                // tick.
                if (route != lastRoute || mute != lastMute) {
                    reportDiag("audio_route:$key:device=${now ?: 0}:predicted=${currentRoute ?: 0}:prefix=${prefixMs}ms:position=${position}ms:muted=$mute:auto=unknown")
                    lastRoute = route
                    lastMute = mute
                }
                // Re-polls after at most 12 ms. For example, with a prefix of 300 and a position
                // of 295 the delay is 5 ms, and with a position of 100 it is 12 ms.
                if (position < prefixMs) mainHandler.postDelayed(::update, minOf(12L, (prefixMs - position).toLong()))
            } catch (_: Exception) {
                // Any failure makes the player audible again and ends the loop, so playback is
                // never left muted.
                runCatching { player.setVolume(1f, 1f) }
                reportDiag("audio_route_error:$key:prefix=${prefixMs}ms:restore=audible")
            }
        }
        update()
    }

    fun autoState(): String? = contractSnapshot
    fun acknowledgePlayback(id: Long, usage: String) {
        // A blank usage is ignored, and with no autoContext nothing is stored. Malformed usage
        // JSON throws out of this method before the backlog is trimmed.
        if (usage.isNotBlank()) autoContext?.put("usage", JSONObject(usage))
        // Every entry is a playback event, matched by the native_id it was sent with.
        playbackBacklog.removeAll(AcknowledgePlaybackMatcher(id))
    }
    fun restoreState(): String {
        // Empty when autoContext is null or has no "restore" key, and the restore field is then an
        // empty string.
        val restore = autoContext?.optString("restore", "").orEmpty()
        // The saved restore object is updated in place: the live idx, curS, played and
        // region_start_after values from autoContext overwrite its stored fields.
        val state = if (restore.isNotEmpty()) JSONObject(restore).apply {
            autoContext?.let { context ->
                put("idx", context.optInt("idx"))
                put("curS", context.optDouble("curS"))
                put("played", context.optJSONArray("played"))
                put("region_start_after", context.optLong("region_start_after", 0L))
            }
            put("trip_places", JSONArray(tripPlaceHistory.places.toList()))
        }.toString() else ""
        val claims = JSONArray()
        contractClaims.forEach { (eventKey, claim) -> claims.put(JSONObject().put("event_key", eventKey).put("key", claim.first).put("part", claim.second)) }
        // In org.json, putting a null value removes the key, so a missing usage leaves "usage" out
        // of the result.
        return JSONObject().put("restore", state).put("state", JSONObject(contractSnapshot)).put("clip_meta", JSONObject(contractClipMeta)).put("usage", autoContext?.optJSONObject("usage")).put("claims", claims).toString()
    }
    /**
     * Each ring is an array of two-number arrays, read as Points in index order. A null input
     * gives no rings.
     */
    private fun rings(value: JSONArray?): List<List<NativePlaybackPolicy.Point>> = if (value == null) emptyList() else List(value.length()) { index ->
        val ring = value.getJSONArray(index)
        List(ring.length()) { pointIndex -> ring.getJSONArray(pointIndex).let { point -> NativePlaybackPolicy.Point(point.getDouble(0), point.getDouble(1)) } }
    }
    /**
     * A null input returns null. Malformed input instead returns a Visibility whose grid has a NaN
     * first coordinate and which has no targets.
     */
    private fun visibility(value: JSONObject?): NativePlaybackPolicy.Visibility? {
        if (value == null) return null
        return runCatching {
            val g = value.getJSONObject("grid")
            val grid = NativePlaybackPolicy.VisibilityGrid(g.getDouble("lat0"), g.getDouble("lon0"), g.getDouble("mx"), g.getDouble("my"), g.getDouble("cell_m"), g.getLong("ncol"))
            val targets = value.getJSONArray("targets").let { array -> List(array.length()) { index ->
                val target = array.getJSONObject(index)
                val raw = target.getJSONArray("cells")
                val water = target.optString("kind") == "water"
                val distance = target.optString("kind") == "distance"
                // A "distance" target is also treated as ground, so it gets the ground handling
                // for points and limits.
                val ground = target.optString("kind") == "ground" || distance
                val route = target.optJSONArray("exposure_route")
                // The exposure is built only when exact_exposure is present. Its passed_policy
                // values are read from the outer object, not from the target.
                val exposure = target.optJSONObject("exact_exposure")?.let { block ->
                    val projection = block.getJSONObject("projection")
                    val rows = block.getJSONArray("rows")
                    NativePlaybackPolicy.Exposure(
                        projection.getDouble("lat0"), projection.getDouble("lon0"), projection.getDouble("mx"), projection.getDouble("my"),
                        block.getDouble("match_radius_m"), block.getDouble("sample_step_max_m"), block.getDouble("min_duration_s"),
                        List(rows.length()) { row -> rows.getJSONArray(row).let { fields -> Triple(fields.getDouble(0), fields.getDouble(1), fields.getInt(2)) } },
                        if (route == null) emptyList() else List(route.length()) { row -> route.getJSONArray(row).let { fields -> NativePlaybackPolicy.Sample(NativePlaybackPolicy.Point(fields.getDouble(0), fields.getDouble(1)), 0.0, fields.getDouble(2)) } },
                        rings(target.getJSONArray("roofs")),
                        value.optJSONObject("passed_policy")?.getDouble("angle_deg"),
                        value.optJSONObject("passed_policy")?.getDouble("distance_m")
                    )
                }
                // Water targets skip both the extent and the roofs, so those keys may be missing
                // for them.
                val extentArray = if (water) null else target.getJSONArray("extent")
                val points = if (ground) target.optJSONArray("points") else null
                // Each cell entry maps its first element to its second. When a cell is repeated,
                // the later entry wins.
                val mapping = buildMap { for (j in 0 until raw.length()) { val e = raw.getJSONArray(j); put(e.getLong(0), e.getInt(1)) } }
                val roofRings = if (water) emptyList() else rings(target.getJSONArray("roofs"))
                // Water targets get (0.0, 0.0). A ground target with an empty extent array gets
                // null.
                val extent = if (water) 0.0 to 0.0 else extentArray!!.let { if (ground && it.length() == 0) null else it.getDouble(0) to it.getDouble(1) }
                val limit = if (water) target.getDouble("limit_m") else null
                // Centroids exist only for water targets. Entries with fewer than four elements
                // are dropped, and elements 2 and 3 become the point.
                val centroids = if (!water) emptyMap() else List(raw.length()) { j ->
                    val entry = raw.getJSONArray(j)
                    if (entry.length() >= 4) entry.getLong(0) to NativePlaybackPolicy.Point(entry.getDouble(2), entry.getDouble(3)) else null
                }.filterNotNull().toMap()
                // limit_m is required for ground targets. If it is missing, the whole Visibility
                // falls back to the empty result.
                val pointLimit = if (ground) target.getDouble("limit_m") else null
                NativePlaybackPolicy.VisibilityTarget(
                    mapping, roofRings, extent, limit, centroids, pointLimit,
                    if (points == null) emptyList() else List(points.length()) { j -> points.getJSONArray(j).let { p -> NativePlaybackPolicy.Point(p.getDouble(0), p.getDouble(1)) } },
                    target.optString("id", ""), distance, exposure,
                    target.optDouble("range_floor_m", 0.0),
                    target.optDouble("exact_range_floor_m", 0.0),
                    target.optJSONArray("roof_side_centers")?.let { sides ->
                        List(sides.length()) { side ->
                            runCatching { sides.getJSONArray(side).takeIf { it.length() == 2 }?.let {
                                // A side that lacks exactly two numeric elements becomes a null
                                // entry in the list; it is kept, not removed.
                                runCatching { NativePlaybackPolicy.Point(it.getDouble(0), it.getDouble(1)) }.getOrNull()
                            } }.getOrNull()
                        }
                    } ?: emptyList()
                )
            } }
            // A throw from any single target discards all targets, not just the bad one.
            NativePlaybackPolicy.Visibility(grid, targets, value.getDouble("max_width_m"), value.getDouble("far_m"), value.getDouble("hidden_m"))
        }.getOrElse { NativePlaybackPolicy.Visibility(NativePlaybackPolicy.VisibilityGrid(Double.NaN, 0.0, 0.0, 0.0, 0.0, 0), emptyList()) }
    }

    /**
     * A null input returns null, because the let block never runs. Malformed input returns a
     * region with no rings and no exclusions.
     */
    private fun namedRegion(value: JSONObject?): NativePlaybackPolicy.NamedRegion? = runCatching {
        value?.let { region ->
            val exclude = region.getJSONArray("exclude")
            NativePlaybackPolicy.NamedRegion(rings(region.getJSONArray("rings")), List(exclude.length()) { index -> rings(exclude.getJSONObject(index).getJSONArray("rings")) })
        }
    }.getOrDefault(NativePlaybackPolicy.NamedRegion(emptyList(), emptyList()))


    /**
     * Any missing field, or a null region that makes the !! throw, yields a fallback with a NaN
     * window, overview_ready false and not_before Long.MAX_VALUE.
     */
    private fun physioStart(value: JSONObject): PhysioStart {
        return try {
            val window = value.getJSONArray("window")
            PhysioStart(
                namedRegion(value.getJSONObject("region"))!!,
                Pair(window.getDouble(0), window.getDouble(1)),
                value.getBoolean("overview_ready"),
                value.getLong("not_before"),
            )
        } catch (e: Exception) {
            PhysioStart(
                NamedRegion(emptyList(), emptyList()),
                Pair(Double.NaN, Double.NaN),
                false,
                Long.MAX_VALUE,
            )
        }
    }

    /**
     * Missing side, target_id or key default to empty strings, but one malformed row or coordinate
     * replaces the whole list with a single NaN point marked "ahead".
     */
    private fun listMembers(value: JSONArray?): List<ListMember> {
        if (value == null) return emptyList()
        return try {
            (0 until value.length()).map { index ->
                val row = value.getJSONObject(index)
                ListMember(
                    Point(row.getDouble("lat"), row.getDouble("lon")),
                    row.optString("side", ""),
                    row.optString("target_id", ""),
                    row.optString("key", ""),
                )
            }
        } catch (e: Exception) {
            listOf(ListMember(Point(Double.NaN, Double.NaN), "ahead"))
        }
    }

    /**
     * plan_speed defaults to 11.0 when absent; any other missing field gives an "invalid_bg_start"
     * event with 20 seconds, no cells and a 100 cell size.
     */
    private fun bgStartEvent(value: JSONObject?): Event? {
        if (value == null) return null
        return try {
            val start = value.getJSONObject("start")
            val grid = start.getJSONObject("grid")
            val projection = grid.getJSONObject("projection")
            val cellsJson = start.getJSONArray("cells")
            Event(
                key = "bg_actual_start",
                kind = "district",
                s = 0.0,
                seconds = listOf(value.getDouble("seconds")),
                rings = rings(value.getJSONArray("rings")),
                bg = Bg(
                    (0 until cellsJson.length()).map { index -> cellsJson.getString(index) }.toSet(),
                    grid.getDouble("cell_m"),
                    projection.getDouble("longitude_m_per_degree"),
                    projection.getDouble("latitude_m_per_degree"),
                    start.getDouble("exit_s"),
                ),
                planSpeed = value.optDouble("plan_speed", 11.0),
            )
        } catch (e: Exception) {
            Event(
                key = "invalid_bg_start",
                kind = "district",
                s = 0.0,
                seconds = listOf(20.0),
                bg = Bg(emptySet(), 100.0, 1.0, 1.0, 0.0),
            )
        }
    }

    /**
     * Payloads without a line only update diagnostics, so autoGen changes only together with a new
     * line.
     */
    fun configureAuto(json: String) {
        val incoming = JSONObject(json)
        val gen = incoming.getInt("gen")
        // Without a line, only the audio diagnostics flag of the current generation is applied.
        if (!incoming.has("line")) {
            // A diagnostics update for any other generation is ignored.
            if (gen == autoGen && incoming.has("audio_diagnostics")) {
                val diagnostics = incoming.optBoolean("audio_diagnostics", false)
                autoContext?.put("audio_diagnostics", diagnostics)
                configureAudioDiagnostics(diagnostics)
                publishAutoState()
            }
            return
        }
        // A new generation discards queues, claims, the playing contract and the recent bundle, so
        // nothing from the old line can resume.
        if (gen != autoGen) {
            autoGen = gen
            contractQueue.clear()
            contractClaims.clear()
            autoQueue.clear()
            contractPlaying = null
            contractKey = null
            contractInterrupted = null
            contractOwned = false
            contractEndedAt = 0L
            contractLastScope = ""
            contractLastCategory = ""
            contractInterruptedAt = 0L
            recentBundleMembers = emptySet()
            recentBundleAt = 0L
        } else {
            // Within the same generation, restore and last_key carry over from the previous
            // context when the new payload leaves them out.
            if (!incoming.has("restore")) incoming.put("restore", autoContext?.optString("restore", ""))
            if (!incoming.has("last_key")) incoming.put("last_key", autoContext?.optString("last_key", ""))
        }
        autoContext = incoming
        // Both trip_places and completed_history are merged into the same history.
        incoming.optJSONArray("trip_places")?.let { places ->
            tripPlaceHistory.merge((0 until places.length()).map { index -> places.getString(index) })
        }
        incoming.optJSONArray("completed_history")?.let { places ->
            tripPlaceHistory.merge((0 until places.length()).map { index -> places.getString(index) })
        }
        // recentBundleMembers is replaced only when the array is present; otherwise the earlier
        // set stays.
        incoming.optJSONArray("recent_bundle_members")?.let { members ->
            recentBundleMembers = (0 until members.length()).map { index -> members.getString(index) }.toSet()
        }
        if (incoming.has("recent_bundle_at")) {
            recentBundleAt = incoming.optLong("recent_bundle_at", 0L)
        }
        configureAudioDiagnostics(incoming.optBoolean("audio_diagnostics", false))
        incoming.optJSONArray("played")?.let { played ->
            val told = (0 until played.length()).map { played.getString(it) }.toSet()
            // Drop queued contracts that have already been played.
            contractQueue.entries.removeAll { it.key in told }
        }
        val line = incoming.getJSONArray("line")
        // Each entry is [first coordinate, second coordinate, third value, optional fourth]; for
        // [1.0, 2.0, 30.0] the fourth is null.
        contractLine = (0 until line.length()).map { index ->
            val point = line.getJSONArray(index)
            Sample(Point(point.getDouble(0), point.getDouble(1)), point.getDouble(2), if (point.length() > 3) point.getDouble(3) else null)
        }
        // ended_at never moves backwards within a generation: with 5000 stored and 3000 incoming
        // it stays 5000, but after a reset the incoming value is taken.
        contractEndedAt = maxOf(contractEndedAt, incoming.optLong("ended_at", contractEndedAt))
        // Absent last_scope or last_category keep the previous values, which a reset has set to
        // empty.
        contractLastScope = incoming.optString("last_scope", contractLastScope)
        contractLastCategory = incoming.optString("last_category", contractLastCategory)
        publishAutoState()
    }

    fun claimAuto(json: String) {
        val value = JSONObject(json)
        val eventKey = value.getString("event_key")
        val key = value.getString("key")
        val part = value.getInt("part")
        // The claim is recorded even when no event with this key is queued.
        contractClaims[eventKey] = Pair(key, part)
        value.optJSONObject("snapshot")?.also { contractClipMeta[key] = it }
        // A queued event becomes the playing contract but stays in the queue, with failed cleared
        // and its cursor raised to at least this part: next 3 and part 1 keep 3.
        contractQueue[eventKey]?.let { offer ->
            offer.row.put("failed", false)
            offer.cursor.next = maxOf(offer.cursor.next, part)
            contractPlaying = offer
            contractPart = part
            contractKey = key
            // A claim always leaves the contract marked as not owned.
            contractOwned = false
        }
    }

    /*
     * Gathers auto-play narration clips into per-event queues keyed by event key, tracks which event
     * part is playing, and publishes a JSON snapshot of that state to a registered listener.
     * addAutoPart parses incoming clip JSON and creates or reuses a ContractEvent with its policy
     * cursor. It then applies any recorded claim or adopt hint so that a key already playing is
     * attached to its event. finishAutoPart advances the cursor when a part ends, records scope and
     * interruption state, and posts the next advance to the main looper, while failAutoPart marks
     * owned playback as failed. Every change ends in publishAutoState, which caches the snapshot
     * string before handing it to the listener.
     */

    /**
     * Checks run in order: a message from another generation is dropped. Next, the base64 lengths
     * of all stored parts plus the new clip must stay within 12,582,912 characters, so 12,000,000
     * stored plus 600,000 new is refused as buffer_limit. A seventeenth distinct key is refused as
     * event_limit, while more parts for queued keys pass. The event is parsed only on its key's
     * first part, and max_parts trims seconds, so five part_sec with max_parts 3 give three. A
     * claim lifts the cursor to the claimed part, or past it once that playback completed, and
     * attaches unowned playback while it runs.
     */
    fun addAutoPart(json: String) { val o = JSONObject(json); if (o.getInt("gen") != autoGen) return; val b64 = o.getJSONObject("clip").getString("b64"); if (contractQueue.map { it.value.parts.values.sumOf { p -> p.b64.length.toLong() } }.sum() + b64.length > 12*1024*1024) { noteAutoBlocked("buffer_limit"); return }; if (contractQueue.size >= 16&&!contractQueue.containsKey(o.getJSONObject("event").getString("key"))){noteAutoBlocked("event_limit");return}; val e = o.getJSONObject("event"); val key = e.getString("key"); val ev = contractQueue.getOrPut(key) { val arr = e.getJSONArray("part_sec"); val secs = (0 until arr.length()).map { arr.optDouble(it, 0.0) }; val row = if (e.has("max_parts")&&!e.isNull("max_parts")) minOf(e.getInt("max_parts"), secs.size) else secs.size; val window = e.optJSONArray("narration_road_window"); val bg = e.optJSONObject("bg_start")?.let { b -> val g = b.getJSONObject("grid"); val pr = g.getJSONObject("projection"); val a = b.getJSONArray("cells"); NativePlaybackPolicy.Bg(cells = (0 until a.length()).map { a.getString(it) }.toSet(), cellM = g.getDouble("cell_m"), lonMPerDeg = pr.getDouble("longitude_m_per_degree"), latMPerDeg = pr.getDouble("latitude_m_per_degree"), exitS = b.getDouble("exit_s")) }; ContractEvent(e, NativePlaybackPolicy.Cursor(NativePlaybackPolicy.Event(key=key, kind=e.getString("kind"), s=e.optDouble("s", 0.0), seconds=secs.take(maxOf(0, row)), scope=e.optString("narration_scope", ""), category=e.optString("category", ""), continuous=e.optBoolean("narration_continuous"), entry=e.optBoolean("entry"), anchored=e.optBoolean("anchored"), rings=rings(e.optJSONArray("rings")), strict=e.optBoolean("strict_region"), window=window?.let { Pair(it.getDouble(0), it.getDouble(1)) }, bg=bg, anchor=pointOrNull(e, "lat", "lon"), aimPoint=pointOrNull(e, "side_lat", "side_lon"), aimSide=e.optString("aim_side", ""), aimProjection=numberOrNull(e, "aim_dist_m"), staleM=numberOrNull(e, "stale_m"), staleS=numberOrNull(e, "stale_s"), entryBoundaryS=numberOrNull(e, "entry_boundary_s"), planSpeed=e.optDouble("plan_speed", 11.0), headParts=e.optInt("head_parts"), minRunSeconds=e.optDouble("min_run_s", 0.0), priority=e.optInt("prio", 3), staleHeadSeconds=e.optDouble("head_switch_s", 30.0), previewRings=rings(e.optJSONArray("preview_rings")), sideAlts=e.optJSONArray("side_alts")?.let { a -> (0 until a.length()).map { i -> a.getString(i) }.toSet() }.orEmpty(), altitudeM=e.optDouble("z", 0.0), altitudeOpenSlots=e.optJSONArray("part_open")?.let { a -> (0 until a.length()).filter { i -> a.optBoolean(i) }.toSet() }.orEmpty(), finalVisibility=visibility(e.optJSONObject("final_visibility")), namedRegion=namedRegion(e.optJSONObject("named_region")), boundaryTransition=e.optBoolean("boundary_transition"), listMembers=listMembers(e.optJSONArray("list_members")), linePoints=contractLine, crossS=numberOrNull(e, "cross_s"), crossLateM=numberOrNull(e, "cross_late_m"), repeatableGreeting=e.optBoolean("repeatable_greeting"), boundaryGreeting=e.optBoolean("boundary_greeting"), layer=e.optString("layer", ""), totalParts=secs.size, overviewFullParts=e.optInt("overview_full_parts"), rsId=e.optString("rs_id", ""), rsStartMarginM=numberOrNull(e, "rs_start_margin"), rsYieldKeys=e.optJSONArray("rs_yield")?.let { a -> (0 until a.length()).map { i -> a.getString(i) }.toSet() }.orEmpty()), o.optInt("next", 0), numberOrNull(e, "due_at")?.toLong())) }; val claim = contractClaims[key]; if (claim != null) { ev.cursor.next = maxOf(ev.cursor.next, claim.second); if (claim.first == currentKey && !playbackCompleted) { contractPlaying = ev; contractPart = claim.second; contractKey = claim.first; contractOwned = false } else if (claim.first == currentKey && playbackCompleted) { ev.cursor.next = maxOf(ev.cursor.next, claim.second + 1) } }; val clip = o.getJSONObject("clip")
            // Snapshot metadata is keyed by generation, key and part index, and the oldest entries
            // beyond 512 are dropped. The clip is stored under its index, replacing any earlier
            // clip at that index. An adopt_key equal to the playing key, while playback is not
            // completed, attaches this event as the unowned player at adopt_part and keeps the
            // cursor from falling behind that part.
            o.optJSONObject("snapshot")?.let { contractClipMeta["auto${autoGen}_${key}_p${o.getInt("index")}"] = it }; while (contractClipMeta.size > 512) { contractClipMeta.remove(contractClipMeta.keys.first()) }; ev.parts[o.getInt("index")] = ContractAudio(clip.getString("mime"), clip.getString("b64"), clip.optString("url")); val adoptKey = o.optString("adopt_key"); if (adoptKey.isNotBlank() && adoptKey == currentKey && !playbackCompleted) { contractPlaying = ev; contractPart = o.optInt("adopt_part"); contractKey = adoptKey; contractOwned = false; ev.cursor.next = maxOf(ev.cursor.next, contractPart) }; publishAutoState() }

    /**
     * An absent key and a JSON null both give null; otherwise getDouble throws if the value cannot
     * be read as a number.
     */
    private fun numberOrNull(obj: JSONObject, name: String): Double? = if (obj.isNull(name) || !obj.has(name)) null else obj.getDouble(name)

    /**
     * A point is built only when both coordinates are present and non-null; if either is missing,
     * the result is null.
     */
    private fun pointOrNull(obj: JSONObject, latName: String, lonName: String): NativePlaybackPolicy.Point? = numberOrNull(obj, latName)?.let { lat -> numberOrNull(obj, lonName)?.let { lon -> NativePlaybackPolicy.Point(lat, lon) } }

    /** Builds the auto-play state snapshot and hands it to the listener. */
    private fun publishAutoState() { val obj = JSONObject().put("gen", autoGen).put("paused", userPaused).put("focus_paused", focusInterrupted).put("ended_at", contractEndedAt).put("last_scope", contractLastScope).put("last_category", contractLastCategory); obj.put("trip_places", JSONArray(tripPlaceHistory.places.toList())); run { val arr = JSONArray(); contractQueue.forEach { (k, ev) -> arr.put(JSONObject().put("key", k).put("next", ev.cursor.next).put("completed", ev.cursor.completed).put("started_at", ev.cursor.startedAt).put("autonomous", ev.row.optBoolean("native_owned"))) }; obj.put("events", arr) }; obj.put("buffer_bytes", contractQueue.map { it.value.parts.values.sumOf { p -> p.b64.length.toLong() } }.sum()); obj.put("playback", JSONArray(playbackBacklog.joinToString(",", "[", "]"))); obj.put("audio_diagnostics", JSONArray(audioDiagnostics.events().map { JSONObject().put("id", it.id).put("at_ms", it.atMs).put("event", it.event) })); obj.put("audio_diagnostics_dropped", audioDiagnostics.dropped); autoPose?.let { obj.put("pose", JSONObject().put("lat", it.point.lat).put("lon", it.point.lon).put("s", it.s)) }; contractKey?.let { obj.put("active", JSONObject().put("event_key", contractPlaying?.cursor?.event?.key).put("key", it).put("part", contractPart).put("autonomous", contractOwned)) }
        // buffer_bytes counts base64 characters, not decoded bytes, and playback joins the backlog
        // strings inside brackets, so each entry must itself be valid JSON. The cached field and
        // the listener receive the same text.
        contractSnapshot = obj.toString(); listener?.onAutoProgress(contractSnapshot) }

    /**
     * Returns with no effect when no event is attached or when the ended key is not the playing
     * one, so a late end for an earlier clip cannot move the cursor.
     */
    private fun finishAutoPart(key: String) { val ev = contractPlaying ?: return; if (key != contractKey) return
        // next only moves forward: finishing part 2 while next is already 4 leaves it at 4. The
        // played clip is removed to free buffer space.
        ev.cursor.next = maxOf(ev.cursor.next, contractPart + 1); ev.parts.remove(contractPart)
        ev.cursor.lastPartAt = System.currentTimeMillis()
        // Completion is measured against the trimmed seconds list: with three entries, finishing
        // part 2 sets next to 3 and completed to true.
        ev.cursor.completed = ev.cursor.next >= ev.cursor.event.seconds.size
        if (contractOwned && ev.cursor.completed) finishStory(key)
        contractEndedAt = System.currentTimeMillis()
        autoContext?.put("last_key", ev.cursor.event.key)
        // Entry events, and events without a scope, leave the last scope and category unchanged.
        ev.cursor.event.let { event -> if (event.scope.isNotEmpty() && !event.entry) { contractLastScope = event.scope; contractLastCategory = event.category } }
        // An unfinished event is recorded as interrupted, together with the current time;
        // completing the event clears both.
        contractInterrupted = if (ev.cursor.completed) null else ev.cursor.event.key
        contractInterruptedAt = if (ev.cursor.completed) 0L else System.currentTimeMillis()
        // The next advance is posted with a 1 ms delay instead of being called directly, so it
        // runs only after this method and its publish have returned.
        contractKey = null; publishAutoState(); mainHandler.postDelayed({ advanceAutoContract() }, 1L) }

    /**
     * Only owned playback of the current key is marked failed. Setting playbackCompleted stops
     * later claims and adopt hints from reattaching the playing key.
     */
    private fun failAutoPart(key: String) { if (key != contractKey || !contractOwned) return; contractPlaying?.row?.put("failed", true); contractKey = null; playbackCompleted = true; noteAutoBlocked("native_part_error_not_completed")
        publishAutoState() }

    /*
     * Runs native auto-play of queued tour audio when the JavaScript side goes quiet, and keeps a
     * small per-generation queue of arrival clips. advanceAutoContract reads the latest pose, the
     * JS-supplied autoContext and contractQueue, filters and ranks candidates through
     * NativePlaybackPolicy, then claims ownership of the chosen event and hands one part to playAudio.
     * Every early exit records a reason through noteAutoBlocked. noteJsAlive, called on each JS
     * heartbeat, reports that tally as a diagnostic, clears it and restarts the 20-second silence
     * clock that gates native play. addAutoClip empties its queue whenever a new generation number
     * arrives, and that number also limits the free-window parse to once per generation.
     */

    /**
     * Both values stay null unless the plan has both keys; a missing or unparsable restore text
     * throws, lands in the catch and is tallied as free_window_unknown.
     */
    private fun refreshFreeWindow() {
        if (freeWindowGen == autoGen) return
        freeWindowGen = autoGen
        freeNowS = null
        freeClearM = null
        try {
            val plan = JSONObject(autoContext?.optString("restore", "") ?: "").optJSONObject("plan")
            if (plan != null && plan.has("free_now_s") && plan.has("free_clear_m")) {
                freeNowS = plan.getDouble("free_now_s")
                freeClearM = plan.getDouble("free_clear_m")
            }
        } catch (e: Exception) { noteAutoBlocked("free_window_unknown") }
    }

    private fun advanceAutoContract() {
        // Stay quiet while the user or a lasting focus loss has paused playback.
        if (userPaused || focusInterrupted && !focusLostForGood()) {
            noteAutoBlocked(if (userPaused) "user_pause" else "focus_pause")
            return
        }
        // Because && binds tighter than ||, a live isPlayingNow always blocks; otherwise a current
        // key blocks only while its playback is not completed and focus is not lost for good.
        if (isPlayingNow || currentKey != null && !playbackCompleted && !focusLostForGood()) {
            noteAutoBlocked("playing")
            return
        }
        // Native auto-play only takes over once JS has been silent for 20 s.
        if (lastJsAliveMs == 0L || SystemClock.elapsedRealtime() - lastJsAliveMs < AUTO_IDLE_MS) return
        val pose = autoPose ?: run { noteAutoBlocked("missing_position"); return }
        // A pose older than 15 s on the elapsed-realtime clock is not used for choosing.
        if (SystemClock.elapsedRealtime() - autoPoseAt > 15_000L) { noteAutoBlocked("stale_position"); return }
        // Wall-clock time, because the hold, due and end times compared below use that clock,
        // unlike the elapsed-realtime checks above.
        val now = System.currentTimeMillis()
        // Refresh each candidate's planned speed ahead from the current pose.
        for (state in contractQueue.values) state.cursor.event = state.cursor.event.copy(
            planAheadSecs = NativePlaybackPolicy.planSpeedAhead(
                contractLine, pose.s, state.cursor.event.bg?.exitS ?: state.cursor.event.s,
                (autoContext?.optDouble("plan_kmh", 40.0) ?: 40.0) / 3.6)
        )
        // Respect the start hold set by JS.
        if (now < autoContext?.optLong("hold_until") ?: 0L) {
            noteAutoBlocked("start_hold")
            return
        }

        if (playbackBacklog.size >= 500) { noteAutoBlocked("playback_backlog_full"); return }
        // Candidates need every remaining part in memory and must not repeat a started trip place.
        val available = contractQueue.values.filter {
            // A failed row, an already started trip place, or any unloaded part from cursor.next
            // to the last index excludes the event; an event with no remaining parts passes all()
            // vacuously.
            !it.row.optBoolean("failed") && !tripPlaceHistory.blocks(it.cursor) &&
                (it.cursor.next until it.cursor.event.seconds.size).all { part -> part in it.parts }
        }
        if (available.isEmpty()) {
            // The reason reported for an empty list prefers the trip-place block if any queued
            // event hit it.
            val placeHeard = contractQueue.values.any { tripPlaceHistory.blocks(it.cursor) }
            noteAutoBlocked(if (placeHeard) "trip_place_already_started" else "missing_parts")
            return
        }
        // Pressure events supplied by JS in the auto context.
        val pressure = autoContext?.optJSONArray("pressure")?.let { value ->
            (0 until value.length()).map { index ->
                val item = value.getJSONObject(index)
                // Only key, kind, s, scope, entry and rs_yield are read; linePoints stay empty and
                // missing fields take the optX defaults.
                NativePlaybackPolicy.Event(
                    key = item.optString("key"), kind = item.optString("kind"),
                    s = item.optDouble("s"), linePoints = emptyList(),
                    scope = item.optString("scope", ""), entry = item.optBoolean("entry"),
                    rsYieldKeys = item.optJSONArray("rs_yield")?.let { rs ->
                        (0 until rs.length()).map(rs::getString).toSet()
                    } ?: emptySet()
                )
            }
        } ?: emptyList()
        refreshFreeWindow()
        // Speed ahead covers the next metre of line from the pose; plan_kmh (default 40) is
        // divided by 3.6 for m/s, so 36 km/h gives 10 m/s.
        val free = NativePlaybackPolicy.freeClearRoom(freeNowS, freeClearM, pose,
            NativePlaybackPolicy.planSpeedAhead(
                contractLine, pose.s, pose.s + 1,
                (autoContext?.optDouble("plan_kmh", 40.0) ?: 40.0) / 3.6
            )
        )
        // Returns the cursor to play or null, weighing the last scope, category, end time,
        // interruption, recent bundle and free room.
        val cursor = NativePlaybackPolicy.choose(
            available.map(ContractEvent::cursor), pose, now,
            contractLastScope, contractLastCategory, contractEndedAt, contractInterrupted,
            autoContext?.optString("last_key", "") ?: "", pressure,
            autoContext?.optLong("region_start_after", 0L) ?: 0L, contractInterruptedAt,
            recentBundleMembers, recentBundleAt, free)
        if (cursor == null) {
            for (candidate in available) {
                // Each blocked candidate adds one tally; an empty reason is recorded as
                // quiet_or_POI_pressure.
                val reason = NativePlaybackPolicy.blockReason(
                    candidate.cursor, pose, now, contractLastScope,
                    autoContext?.optLong("region_start_after", 0L) ?: 0L
                ).ifEmpty { "quiet_or_POI_pressure" }
                noteAutoBlocked(reason)
            }
            // Retry once the earliest gap or startup hold among eligible candidates has passed.
            val nextAt = available.asSequence().filter {
                NativePlaybackPolicy.eligible(it.cursor, pose, now)
            }.map {
                val gap = NativePlaybackPolicy.gapMs(it.cursor.event, contractLastScope, contractLastCategory)
                // Wait is the later of gap end and region start, minus now; e.g. ended at 10_000,
                // gap 5_000, no hold, now 12_000 gives 3_000 ms.
                maxOf(contractEndedAt + gap,
                if (NativePlaybackPolicy.startupRegionHeld(it.cursor.event, now, autoContext?.optLong("region_start_after", 0L) ?: 0L))
                    autoContext?.optLong("region_start_after", 0L) ?: 0L else 0L) - now
            }.filter { it > 0L }.minOrNull()
            // With no positive wait among eligible candidates, no retry is posted.
            if (nextAt != null) mainHandler.postDelayed({ advanceAutoContract() }, nextAt)
            return
        }
        // Matches by identity against the cursor object choose returned.
        val event = available.first { it.cursor === cursor }
        val ev = cursor.event
        // Returns without a tally if that part is missing.
        var part = event.parts[cursor.next] ?: return
        var writePart = cursor.next
        // On a first part, switch to the alternate head or the side-corrected intro when they apply.
        if (cursor.next == 0) {
            // Seconds since the cursor became due, 0 when dueAt is null; due 12_500 ms ago gives
            // 12.5.
            val overdueSeconds = (now - (cursor.dueAt ?: now)) / 1000.0
            // Since && binds tighter than ||, part -1 is used for an entry event past
            // staleHeadSeconds, or whenever the pose lies inside a preview ring.
            if (ev.entry && overdueSeconds > ev.staleHeadSeconds || ev.previewRings.isNotEmpty() &&
                NativePlaybackPolicy.inside(pose.point, ev.previewRings)) {
                writePart = -1; part = event.parts[writePart] ?: run {
                    noteAutoBlocked("missing_alt_head"); return
                }
            }
            // Side correction applies only to POIs whose stored side is left or right.
            val nativeSide = if (ev.kind == "poi" && ev.aimSide in listOf("left","right"))
                NativePlaybackPolicy.side(ev, pose) else null
            if (nativeSide != null && nativeSide != ev.aimSide) {
                // Runs after the head choice, so a side mismatch replaces even the alternate head
                // with part -10 for left or -11 for right.
                writePart = if (nativeSide == "left") -10 else -11
                part = event.parts[writePart] ?: run {
                    noteAutoBlocked("missing_side_alt"); return
                }
            }
        }
        contractPlaying = event
        // Records cursor.next even when an alternate part index went into the key.
        contractPart = cursor.next
        contractOwned = true
        event.row.put("native_owned", true)
        // With autoGen 3, key x and writePart -1 this gives auto3_x_p-1.
        contractKey = "auto${autoGen}_${ev.key}_p${writePart}"
        // Publish the new ownership before playback starts.
        publishAutoState()
        playAudio(contractKey!!, part.mime, part.b64, event.row.optString("label"), part.url)
    }

    /** Tallies why auto-play was blocked until the next JS heartbeat reports the gap. */
    private fun noteAutoBlocked(reason: String, closestM: Double? = null) {
        // The first reason after a reset starts the gap clock.
        if (autoBlockCounts.isEmpty()) autoGapStartMs = SystemClock.elapsedRealtime()
        autoBlockCounts[reason] = (autoBlockCounts[reason] ?: 0) + 1
        if (closestM != null && closestM < autoBlockClosestM) autoBlockClosestM = closestM
    }

    /** Called on each JS heartbeat; reports and resets the blocked-reason tally. */
    fun noteJsAlive() {
        publishAutoState()
        if (autoBlockCounts.isNotEmpty()) {
            // Whole seconds, truncated by Long division.
            val seconds = (SystemClock.elapsedRealtime()-autoGapStartMs)/1000
            val reasons = autoBlockCounts.entries.joinToString(",") { "${it.key}=${it.value}" }
            val distance = if (autoBlockClosestM < Double.MAX_VALUE) ":closest_min=${autoBlockClosestM.toInt()}m" else ""
            // e.g. auto_gap:blocked=42s:playing=3,stale_position=1:closest_min=85m.
            reportDiag("auto_gap:blocked=${seconds}s:$reasons$distance")
            autoBlockCounts.clear()
            autoBlockClosestM = Double.MAX_VALUE
            autoGapStartMs = 0L
        }
        // Set last so the 20-second silence wait in advanceAutoContract restarts from this
        // heartbeat.
        lastJsAliveMs = SystemClock.elapsedRealtime()
    }

    // ── auto-on-arrival ──

    fun addAutoClip(
        gen: Int, key: String, mime: String, b64: String, title: String,
        lat: Double, lon: Double, radiusM: Double
    ) {
        // Any different gen, higher or lower, discards the clips queued so far.
        if (gen != autoGen) { autoGen = gen; autoQueue.clear() }
        if (autoQueue.any { it.key == key }) return // already queued
        if (autoQueue.size >= AUTO_QUEUE_MAX) return             // queue holds at most five clips
        // A radius of zero or below becomes 120.
        autoQueue += AutoClip(
            key, mime, b64, title, lat, lon,
            if (radiusM > 0) radiusM else AUTO_RADIUS_M
        )
        // Coordinates are formatted to four decimals using the default locale.
        listener?.onNativeDiag(
            "auto_queue:${autoQueue.size}:$key:${"%.4f".format(lat)},${"%.4f".format(lon)}"
        )
    }

    /*
     * Plays narration clips for a driving tour from a service. It writes base64 audio into a cache
     * file and prepares it in a MediaPlayer in advance, then promotes that prepared player to current
     * playback under transient audio focus. The preload and promote steps share the preload and
     * promote fields: preloadUrl marks which preload is live, and the promote fields queue a start for
     * when preparation ends, falling back to playFresh if preparation fails. Focus callbacks run on a
     * dedicated thread, where a permanent loss during playback is regrabbed at a limited rate;
     * everything else is forwarded to the main thread. That thread pauses and resumes playback and
     * keeps the interruption flags that newPlaybackBlock reads. After a clip completes, focus is
     * released eight seconds later unless a new start cancels the release.
     */

    /**
     * Removes every entry for the key, duplicates included; an absent key leaves the queue
     * unchanged.
     */
    fun dropFromAutoQueue(key: String) {
        autoQueue.removeAll { it.key == key }
    }

    /**
     * Without a condition contract, nothing is noted until the script has reported itself alive at
     * least once and has then been silent for 20 seconds. A zero lastJsAliveMs never triggers the
     * note.
     */
    private fun maybeAutoPlay(lat: Double, lon: Double) {
        if (autoContext != null) {
            advanceAutoContract()
        } else if (lastJsAliveMs > 0L && SystemClock.elapsedRealtime() - lastJsAliveMs >= AUTO_IDLE_MS) {
            noteAutoBlocked("legacy_missing_condition_contract")
        }
    }

    // Haversine distance; 1.2742E7 is the Earth's diameter in meters.
    private fun distMeters(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        // Example: points 0.001 degrees of latitude apart give dLat ≈ 1.745e-5 rad, a ≈ 7.6e-11,
        // and an angle ≈ 8.73e-6, times the diameter ≈ 111 m.
        val dLat = Math.toRadians(la2 - la1)
        val dLon = Math.toRadians(lo2 - lo1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 1.2742E07
    }

    fun preloadAudio(url: String, mime: String, b64: String) {
        // A repeat request for the same URL keeps the live player, even if it is still preparing.
        if (url == preloadUrl && preloadPlayer != null) return
        try {
            releasePreload()
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // Examples: "audio/ogg" gives ogg, "audio/mpeg" gives mp3, and any other type gives
            // the generic extension.
            val ext = if (mime.contains("ogg")) "ogg"
            else if (mime.contains("mpeg") || mime.contains("mp3")) "mp3"
            else "audio"
            // The file name comes from the URL's hash, so each new preload overwrites the previous
            // cache file of the same URL.
            val tag = "preload_" + Math.abs(url.hashCode())
            val file = File(cacheDir, "tour_native_audio_$tag.$ext")
            FileOutputStream(file).use { it.write(bytes) }
            preloadFile = file
            preloadUrl = url
            preloadPrepared = false
            val player = MediaPlayer()
            attachBufferingDiagnostics(player)
            warmupPrefixes[player] = audioWarmup.prefixMs(bytes)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.setOnPreparedListener {
                // A later preload has replaced this one, so this stale callback is ignored.
                if (preloadUrl != url) return@setOnPreparedListener
                preloadPrepared = true
                if (promoteWhenPrepared) {
                    promoteWhenPrepared = false
                    val pk = promoteKey ?: return@setOnPreparedListener
                    promoteAndStart(pk, promoteTitle)
                }
            }
            player.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "앞선딩 준비 실패: $what/$extra")
                if (preloadUrl == url) {
                    // These are copied first because releasePreload clears the promote fields.
                    val wasPromote = promoteWhenPrepared
                    val pk = promoteKey
                    val pm = promoteMime
                    val pb = promoteB64
                    val pt = promoteTitle
                    releasePreload()
                    // A pending promotion falls back to decoding the clip from scratch.
                    if (wasPromote && pk != null && pm != null && pb != null) {
                        playFresh(pk, pm, pb, pt)
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call a
                // completion listener.
                true
            }
            // The player is stored only after prepareAsync succeeds; the prepared callback checks
            // preloadUrl, not this field.
            player.prepareAsync()
            preloadPlayer = player
        } catch (e: Exception) {
            Log.w(TAG, "앞선딩 실패")
            releasePreload()
        }
    }

    /**
     * Resets the preload and any queued promotion, then deletes the cache file; promoteTitle is
     * left as it is.
     */
    private fun releasePreload() {
        preloadPlayer?.let {
            warmupPrefixes.remove(it)
            try { it.release() } catch (e: Exception) { }
        }
        preloadPlayer = null
        preloadPrepared = false
        preloadUrl = null
        promoteWhenPrepared = false
        promoteKey = null
        promoteMime = null
        promoteB64 = null
        preloadFile?.let { if (it.exists()) it.delete() }
        preloadFile = null
    }

    /**
     * Takes ownership of the preload player and empties every preload field before asking for
     * focus, so a refusal leaves no preload and leaves the current clip untouched.
     */
    private fun promoteAndStart(key: String, title: String) {
        val pf = preloadPlayer ?: return
        if (audioDiagnostics.enabled && diagnosticRequestKey == key) diagnosticPreparedAt = SystemClock.elapsedRealtime()
        val pFile = preloadFile
        preloadPlayer = null
        preloadFile = null
        preloadUrl = null
        preloadPrepared = false
        promoteWhenPrepared = false
        promoteKey = null
        promoteMime = null
        promoteB64 = null
        // Stops a pending delayed release from abandoning focus under the new clip.
        cancelDelayedFocusRelease()

        if (!requestAudioFocus()) {
            warmupPrefixes.remove(pf)
            try { pf.release() } catch (e: Exception) { }
            pFile?.let { if (it.exists()) it.delete() }
            listener?.onAudioError(key, "audio_focus_denied")
            return
        }
        logTiming(key, "focus_acquired")
        val prevMp = mediaPlayer
        val prevFile = currentFile
        // The outgoing clip is reported as replaced only if it had started and had not completed.
        if (!playbackCompleted && playStartRealtimeMs > 0) currentKey?.let { reportAudioState("stopped", it, prevMp, reason = "replaced") }
        playStartRealtimeMs = 0L
        mediaPlayer = pf
        currentFile = pFile
        currentKey = key
        currentTitle = title
        playbackCompleted = false
        // The completion is reported for any player, but state changes only if this player is
        // still current; the focus release is deferred eight seconds.
        pf.setOnCompletionListener {
            reportAudioState("completed", key, pf)
            if (mediaPlayer !== pf) return@setOnCompletionListener
            isPlayingNow = false
            playbackCompleted = true
            lastAudioActivityMs = SystemClock.elapsedRealtime()
            logTiming(key, "on_completion")
            reportPlayDuration(key)
            scheduleDelayedFocusRelease()
            updateMediaSessionState(PlaybackStateCompat.STATE_STOPPED)
            updateNotification()
            listener?.onAudioEnded(key)
            finishAutoPart(key)
        }
        // Ignores errors from a player that has been replaced. A current-player error drops focus
        // right away, unlike completion.
        pf.setOnErrorListener { _, what, extra ->
            if (mediaPlayer !== pf) return@setOnErrorListener true
            if (playStartRealtimeMs > 0) reportAudioState("stopped", key, pf, reason = "media_error")
            playStartRealtimeMs = 0
            isPlayingNow = false
            abandonAudioFocus()
            updateMediaSessionState(PlaybackStateCompat.STATE_ERROR)
            updateNotification()
            listener?.onAudioError(key, "media_error($what,$extra)")
            failAutoPart(key)
            true
        }
        // When start is disallowed, the promoted player is kept current but not started.
        if (!allowPreparedStart(key)) {
            // The promoted player stays current; only the replaced one is released.
            prevMp?.let { warmupPrefixes.remove(it) }
            prevMp?.let { try { it.release() } catch (e: Exception) { } }
            if (prevFile != null && prevFile != pFile && prevFile.exists()) prevFile.delete()
            return
        }
        try {
            startWithWarmup(pf, key)
            playVisibility.remove(key)
            playNamedRegion.remove(key)
            playBg.remove(key); playPhysio.remove(key)
            isPlayingNow = true
            val now = SystemClock.elapsedRealtime()
            lastAudioActivityMs = now
            playStartRealtimeMs = now
            // duration can throw in a bad player state; -1 then marks the length as unknown.
            expectedDurationMs = try { pf.duration } catch (e: Exception) { -1 }

            // The per-clip count of focus pauses starts over with each clip.
            focusPauseCountThisClip = 0
            reportAudioState("started", key, pf)
            logTiming(key, "start_preloaded")
            updateMediaSessionMetadata(title)
            updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
            updateNotification()
        } catch (e: Exception) {
            Log.e(TAG, "준비된 음성 재생 실패")
            listener?.onAudioError(key, "promote_start_failed:${e.message}")
        }
        // The previous player is stopped only after the new one has started.
        try { if (prevMp != null && prevMp.isPlaying) prevMp.stop() } catch (e: Exception) { }
        prevMp?.let { warmupPrefixes.remove(it) }
        prevMp?.let { try { it.release() } catch (e: Exception) { } }
        // The old file is kept when it is the same file the new player uses.
        if (prevFile != null && prevFile != pFile && prevFile.exists()) prevFile.delete()
    }

    private fun requestAudioFocus(): Boolean {
        if (focusHeld) return true
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        // With willPauseWhenDucked set, the system sends duck losses to the listener instead of
        // ducking itself, and handleFocusChange pauses on them.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener({ onFocusChangeFast(it) }, focusHandler)
            .build()
        audioFocusRequest = request
        val result = audioManager.requestAudioFocus(request)
        // Only GRANTED counts as held; any other result leaves focusHeld false and the caller
        // refuses to play.
        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        // This can run on the focus thread during a regrab, so sampling is routed to the main
        // thread.
        sampleOnMain("focus_request_$result")
        return focusHeld
    }

    // Runs on the focus thread; a permanent loss during playback is regrabbed before the main thread sees it.
    private fun onFocusChangeFast(change: Int) {
        val start = SystemClock.elapsedRealtime()
        // Only a permanent loss tries a regrab; ms measures how long the regrab took on this
        // thread.
        if (change == AudioManager.AUDIOFOCUS_LOSS && regrabOnPermanentLoss()) {
            val ms = SystemClock.elapsedRealtime() - start
            mainHandler.post {
                diagnosticFocusChange = change
                reportDiag("focus_regrab:ok:ms=$ms:key=${currentKey ?: "none"}")
                sampleAudioDiagnostics("focus_regrab")
                // Checked at once and again 400 ms later, to catch foreign audio that begins after
                // the regrab.
                undoRegrabIfForeignGuidance()
                mainHandler.postDelayed({ undoRegrabIfForeignGuidance() }, REGRAB_RECHECK_MS)
            }
            return
        }
        mainHandler.post { handleFocusChange(change) }
    }

    /**
     * A regrab needs active, non-user-paused playback, no call-related mode and room under the
     * rate limit; each refusal is reported with its reason.
     */
    private fun regrabOnPermanentLoss(): Boolean {
        if (!isPlayingNow || userPaused) return false
        val mode = try { audioManager.mode } catch (e: Exception) { 0 }
        if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION ||
            mode == AudioManager.MODE_RINGTONE || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mode == AudioManager.MODE_CALL_SCREENING)
        ) {
            reportDiag("focus_regrab:skip=call_mode$mode")
            return false
        }
        val now = SystemClock.elapsedRealtime()
        // At most three regrabs within any ten seconds.
        synchronized(regrabTimes) {
            // Example: regrabs at 0 s, 3 s and 9 s block one at 9.5 s; at 11 s the 0 s stamp is
            // dropped, leaving two, so it is allowed.
            while (regrabTimes.isNotEmpty() && now - regrabTimes.first() > REGRAB_WINDOW_MS) regrabTimes.removeFirst()
            if (regrabTimes.size >= REGRAB_MAX) {
                reportDiag("focus_regrab:skip=limit${regrabTimes.size}")
                return false
            }
            regrabTimes.addLast(now)
        }
        // Cleared so requestAudioFocus issues a fresh request instead of returning early.
        focusHeld = false
        val granted = requestAudioFocus()
        if (!granted) reportDiag("focus_regrab:skip=request_refused")
        return granted
    }

    /**
     * Finds the first active playback whose usage must be yielded to and handles it as a permanent
     * loss, which pauses, abandons focus and reports the error. A query that throws undoes
     * nothing.
     */
    private fun undoRegrabIfForeignGuidance() {
        if (!isPlayingNow) return
        val usage = try {
            audioManager.activePlaybackConfigurations
                .map { it.audioAttributes.usage }
                .firstOrNull { it in MUST_YIELD_USAGES }
        } catch (e: Exception) { null }
        if (usage != null) {
            reportDiag("focus_regrab:undo=usage$usage")
            handleFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        }
    }

    /**
     * Sampling always happens on the main thread, directly when already there.
     */
    private fun sampleOnMain(reason: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sampleAudioDiagnostics(reason)
        } else {
            mainHandler.post { sampleAudioDiagnostics(reason) }
        }
    }

    private fun handleFocusChange(change: Int) {
        diagnosticFocusChange = change
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                focusInterrupted = true
                // Example: playing, then a transient loss, sets the flag; a second transient loss
                // while paused keeps it through the OR; a user pause forces it false.
                pausedByFocusLoss = !userPaused && (pausedByFocusLoss || isPlayingNow)
                pauseForFocus()
                publishAutoState()
            }
            // A permanent loss never resumes on its own: the resume flag is cleared and focus is
            // abandoned. The key is read before these steps.
            AudioManager.AUDIOFOCUS_LOSS -> {
                focusInterrupted = true
                pausedByFocusLoss = false
                val key = currentKey
                pauseForFocus()
                abandonAudioFocus()
                publishAutoState()
                if (key != null) listener?.onAudioError(key, "audio_focus_lost")
            }
            // A gain resumes only a pause that a transient loss caused.
            AudioManager.AUDIOFOCUS_GAIN -> {
                focusInterrupted = false
                publishAutoState()
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false
                    resumeAfterFocus()
                }
            }
        }
        sampleAudioDiagnostics("focus_callback")
    }

    /**
     * True after a permanent loss, since abandoning clears focusHeld; a transient loss keeps
     * focusHeld, so it stays false.
     */
    private fun focusLostForGood(): Boolean = focusInterrupted && !focusHeld

    /**
     * Returns the reason a new clip may not start, or null. After a permanent loss the flags are
     * rearmed and null is returned; a transient loss still blocks with "audio_focus_transient".
     */
    private fun newPlaybackBlock(): String? {
        if (userPaused) return "playback_paused"
        if (focusLostForGood()) {
            focusInterrupted = false
            pausedByFocusLoss = false
            sampleAudioDiagnostics("focus_rearm")
            publishAutoState()
        }
        return if (focusInterrupted) "audio_focus_transient" else null
    }

    /**
     * Always cancels the pending delayed release, even when no focus is held; repeated calls do
     * nothing more.
     */
    private fun abandonAudioFocus() {
        cancelDelayedFocusRelease()
        if (!focusHeld) return
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusHeld = false
        sampleAudioDiagnostics("focus_release")
    }

    private fun cancelDelayedFocusRelease() {
        mainHandler.removeCallbacks(releaseFocusRunnable)
    }

    /**
     * Restarts the eight-second window, so only the latest completion's release can fire.
     */
    private fun scheduleDelayedFocusRelease() {
        cancelDelayedFocusRelease()
        mainHandler.postDelayed(releaseFocusRunnable, FOCUS_IDLE_RELEASE_MS)
    }

    /*
     * Runs a foreground driving-guide service that owns a media session, a media-style notification
     * with one play/pause action, and a fused location subscription. Each location fix is projected
     * onto contractLine through NativePlaybackPolicy. The resulting pose marks queued contract events
     * as due, and the fix then goes to the listener and the auto-play check. Transport callbacks and
     * the notification's toggle intent both lead back into this service. setupMediaSession must run
     * before any notification or session update, because mediaSession is lateinit.
     */

    /**
     * Play, pause and stop from external controllers call resumeAudio, pauseAudio and stopAudio.
     * The session is activated and stored so that the notification can use its token.
     */
    private fun setupMediaSession() {
        val compat = MediaSessionCompat(this, "TourGuideSession")
        compat.setPlaybackToLocal(AudioManager.STREAM_MUSIC)
        compat.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { resumeAudio() }
            override fun onPause() { pauseAudio() }
            override fun onStop() { stopAudio() }
        })
        compat.isActive = true
        mediaSession = compat
    }

    internal fun updateMediaSessionMetadata(title: String) {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "투어 가이드")
            .build()
        mediaSession.setMetadata(metadata)
    }

    /**
     * All four transport actions are advertised whatever the state, with an unknown position and
     * speed 1.0. A diagnostic sample tagged session_state is then taken.
     */
    internal fun updateMediaSessionState(state: Int) {
        diagnosticSessionState = state
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP)
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .build()
        mediaSession.setPlaybackState(playbackState)
        sampleAudioDiagnostics(reason = "session_state")
    }

    // ── 알림 ──
    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "투어 가이드 주행", NotificationManager.IMPORTANCE_LOW)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
     * FLAG_IMMUTABLE is added on Android 12 and later, where a mutability flag is required.
     */
    private fun togglePendingIntent(): PendingIntent {
        val intent = Intent(this, DriveForegroundService::class.java).apply { action = ACTION_TOGGLE_PLAY_PAUSE }
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0))
    }

    private fun buildNotification(): Notification {
        val title = if (currentTitle.isNotEmpty()) currentTitle else "주행 안내 대기 중"
        val icon = if (isPlayingNow) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val text = if (isPlayingNow) "일시정지" else "재생"

        val toggleAction = NotificationCompat.Action(icon, text, togglePendingIntent())

        // The small icon is always the play glyph, and only the action shows state. Compact view
        // index 0 is the single toggle action.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("투어 가이드")
            .setContentText(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(toggleAction)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0))
            .build()
    }

    /**
     * Reposting under the same NOTIFICATION_ID replaces the shown notification, and
     * setOnlyAlertOnce keeps updates silent.
     */
    internal fun updateNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification())
    }

    // ── 위치 (PRIORITY_HIGH_ACCURACY + 1초 업데이트) ──
    private fun startLocationUpdates() {
        // At most one callback is registered. A repeat call returns early, so stopLocationUpdates
        // must run first before registering again.
        if (locationCallback != null) {
            Log.d(TAG, "위치 업데이트 이미 등록됨 — 재등록 건너뜀")
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "ACCESS_FINE_LOCATION 없음 — 위치 업데이트를 건너뜀")
            return
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // The fix bearing is used only when speed is absent or at least 2.0 m/s. For
                // example, at 1.5 m/s the previous pose heading is kept, while at 3.0 m/s the fix
                // bearing is used.
                autoPose = NativePlaybackPolicy.project(
                    NativePlaybackPolicy.Point(loc.latitude, loc.longitude),
                    contractLine,
                    if (loc.hasSpeed()) loc.speed.toDouble() else 0.0,
                    if (loc.hasBearing() && (!loc.hasSpeed() || loc.speed >= 2.0f)) loc.bearing.toDouble() else autoPose?.heading,
                    autoPose?.s
                )
                autoPoseAt = SystemClock.elapsedRealtime()

                val currentPose = autoPose
                if (currentPose != null) {
                    for (event in contractQueue.values) {
                        // An event is due once pose s reaches entryBoundaryS, or s when it is
                        // null. For example, event s 120 and pose s 125 stamps dueAt with
                        // wall-clock time. Only a null dueAt is stamped, so the first crossing is
                        // kept.
                        if (event.cursor.dueAt == null &&
                            currentPose.s >= (event.cursor.event.entryBoundaryS ?: event.cursor.event.s)) {
                            event.cursor.dueAt = System.currentTimeMillis()
                        }
                    }
                }

                // Missing speed or bearing is sent as 0f, so receivers cannot tell an absent value
                // from zero.
                listener?.onLocation(loc.latitude, loc.longitude, loc.accuracy, if (loc.hasSpeed()) loc.speed else 0f, if (loc.hasBearing()) loc.bearing else 0f, loc.time)
                // 자동 재생 판단
                maybeAutoPlay(loc.latitude, loc.longitude)
            }
        }
        // Callbacks arrive on the main looper, so the pose and queue updates run on the main
        // thread.
        fusedLocationClient.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        // Clearing the reference lets startLocationUpdates register again.
        locationCallback = null
    }

    // Timing logs are not recorded.
    internal fun logTiming(key: String, event: String) {}

    internal data class ContractAudio(
        val mime: String,
        val b64: String,
        val url: String
    )

    /**
     * Pairs a JSON row with its playback cursor, whose dueAt the location callback sets; parts
     * holds audio under Int keys.
     */
    internal data class ContractEvent(
        val row: JSONObject,
        val cursor: NativePlaybackPolicy.Cursor,
        val parts: MutableMap<Int, ContractAudio> = mutableMapOf()
    )

    internal data class AutoClip(
        val key: String,
        val mime: String,
        val b64: String,
        val title: String,
        val lat: Double,
        val lon: Double,
        val radiusM: Double
    )
}
