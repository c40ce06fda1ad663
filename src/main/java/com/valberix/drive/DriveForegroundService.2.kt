/*
 * Keeps a drive session alive and plays guide audio while it runs. onCreate takes a partial wake
 * lock, starts a silent keep-alive player and a 30-second watchdog for it, and onStartCommand puts
 * the service in the foreground and starts location updates. playAudio stores per-key start gates
 * in the play* maps, then allowPreparedStart checks them against the latest pose before reusing a
 * preloaded player or starting fresh playback. Diagnostic events from any thread are posted to the
 * main looper, kept in a ten-line buffer and forwarded to the listener. onDestroy cancels pending
 * main-thread work first, then releases every resource that onCreate took.
 */
package com.valberix.drive

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 주행 중 유지되는 포그라운드 서비스.
 *
 * 두 가지 역할을 동시에 한다:
 *  1) 주행 GPS 수집 — FusedLocationProvider로 위치를 모아 리스너로 넘김.
 *  2) 오디오 재생 — base64로 받은 오디오를 MediaPlayer로 재생.
 */
class DriveForegroundService : Service() {

    // 서비스와 액티비티 간 브리지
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

    companion object {
        /**
         * Written only by onCreate and onDestroy; volatile so other threads see the current value
         * without binding.
         */
        @Volatile
        var isRunning = false
            private set
    }

    /**
     * May be null; every callback is made through a safe call, so events are dropped while nothing
     * is attached.
     */
    var listener: Listener? = null

    private lateinit var audioManager: AudioManager
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var wakeLock: PowerManager.WakeLock? = null
    private var currentFile: File? = null

    /**
     * Contract state used by playAudio and allowPreparedStart: a key inherits the contract event's
     * gates only when it equals contractKey, contractOwned is set and contractPart is 0.
     */
    private var contractOwned = false
    private var contractKey: String? = null
    private var contractPlaying: ContractEvent? = null
    private var contractPart = 0  // 현재 재생/준비 중인 파트 인덱스.
    /**
     * Insertion-ordered; allowPreparedStart removes every entry whose pair's first value equals
     * the blocked key.
     */
    private val contractClaims = LinkedHashMap<String, Pair<String, Int>>()

    private var preloadPlayer: MediaPlayer? = null
    private var preloadUrl: String? = null
    private var preloadPrepared = false
    /**
     * When a preload with a matching url exists but is not yet prepared, playAudio records the
     * request in these promote fields and starts nothing.
     */
    private var promoteWhenPrepared = false
    private var promoteKey: String? = null
    private var promoteTitle = ""
    private var promoteMime: String? = null
    private var promoteB64: String? = null
    private val binder = LocalBinder()
    private lateinit var mediaSession: MediaSessionCompat

    /**
     * Started as soon as the service is constructed and quit with quitSafely in onDestroy.
     */
    private val focusThread = HandlerThread("DriveAudioFocus").apply { start() }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val silentKeepAlive = SilentKeepAlive()
    private val audioDiagnostics = NativeAudioDiagnostics()

    // 30초마다 무음 유지 재생이 살아 있는지 확인한다.
    private val keepAliveWatchdog = object : Runnable {
        override fun run() {
            // Checks the keep-alive first, then re-posts itself, so it repeats until onDestroy
            // clears mainHandler.
            maybeRestartKeepAlive()
            scheduleKeepAliveWatchdog()
        }
    }

    /**
     * Timing marks are set only while audioDiagnostics.enabled is true; the prepared time is reset
     * to 0 on each new request.
     */
    private var diagnosticRequestKey: String? = null
    private var diagnosticRequestAt = 0L
    private var diagnosticPreparedAt = 0L

    // 최근 진단 이벤트 10건만 보관.
    private val diagBuffer = ArrayDeque<String>()

    /**
     * Start gates keyed by audio key. playAudio clears all five maps on every call, so they only
     * hold gates for the most recent request.
     */
    private val playVisibility = LinkedHashMap<String, NativePlaybackPolicy.Visibility>()
    private val playNamedRegion = LinkedHashMap<String, NativePlaybackPolicy.NamedRegion>()
    private val playBg = LinkedHashMap<String, NativePlaybackPolicy.Event>()
    private val playList = LinkedHashMap<String, NativePlaybackPolicy.Event>()
    // visibility_start 안내 전용: 실제 재생 시작을 현재 자동차 위치와 원문 재검증한다.
    private val playPhysio = LinkedHashMap<String, NativePlaybackPolicy.PhysioStart>()

    /**
     * Most recent pose and its elapsedRealtime stamp. A pose counts as fresh for at most 15 000
     * ms.
     */
    private var autoPose: NativePlaybackPolicy.Pose? = null
    private var autoPoseAt = 0L

    /**
     * Null when the property is missing, not numeric, or the read throws. For example, "48000"
     * becomes 48000 and "" becomes null.
     */
    private var keepAliveDeviceRate: Int? = null
    /**
     * Caps keep-alive restarts at 3.
     */
    private var keepAliveRestarts = 0
    private var playbackCompleted = false

    /**
     * Volatile because the toggle action in onStartCommand reads it to choose between pause and
     * resume.
     */
    @Volatile
    internal var isPlayingNow = false

    override fun onCreate() {
        super.onCreate()
        // Set before any setup step, so isRunning is already true if a later step throws.
        isRunning = true
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setupMediaSession()
        createNotificationChannel()
        acquireWakeLock()
        reportDiag("app_version:" + getAppVersion())
        // audioManager must be assigned above before this read.
        keepAliveDeviceRate = try {
            audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()
        } catch (e: Exception) {
            Log.w("DriveForegroundSvc", "기기 출력 레이트를 못 읽었습니다(${e.message}) — 파일 레이트로 대신")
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
            Log.i("DriveForegroundSvc", "PARTIAL_WAKE_LOCK 확보")
        } catch (e: Exception) {
            // A failure is logged and the service keeps running without the lock.
            Log.w("DriveForegroundSvc", "웨이크락 확보 실패(${e.message}) — 화면꺼짐/Doze 보호 없이 진행")
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) {
            Log.w("DriveForegroundSvc", "웨이크락 반납 실패: ${e.message}")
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
        if (keepAliveRestarts >= 3) {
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
        mainHandler.postDelayed(keepAliveWatchdog, 30_000L)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.valberix.drive.action.TOGGLE_PLAY_PAUSE") {
            // A null intent, as can arrive after a sticky restart, skips the toggle through the
            // safe call.
            if (isPlayingNow) pauseAudio() else resumeAudio()
        }
        // On Q and above the notification declares both location and media-playback types.
        // startForeground runs on every start command with id 42.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                42, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(42, buildNotification())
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
            if (contractOwned && contractKey == key && contractPart == 0) contractPlaying?.cursor?.event?.let { it.visibility } else null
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
                visibility = playbackVisibility,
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

}
