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
package com.valberix.drive

import android.app.Service
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.IdentityHashMap
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/*
 * This file is one part of the DriveForegroundService class. It covers audio
 * start, pause, resume, release and the reporting that goes with them. Members
 * declared in other parts that this part uses:
 *
 *   private fun getAudioWarmup(): NativeAudioWarmup
 *   private fun attachBufferingDiagnostics(player: MediaPlayer)
 *   private fun reportDiag(event: String)
 *   fun allowPreparedStart(key: String): Boolean
 *   fun startWithWarmup(player: MediaPlayer, key: String)
 *   private fun publishAutoState()
 *   private fun finishAutoPart(key: String)
 *   private fun failAutoPart(key: String)
 *   private fun advanceAutoContract()
 *   fun noteAutoBlocked(s: String, d: Double? = null)
 *   private fun releasePreload()
 *   private fun requestAudioFocus(): Boolean
 *   private fun abandonAudioFocus()
 *   private fun cancelDelayedFocusRelease()
 *   private fun scheduleDelayedFocusRelease()
 *   fun updateMediaSessionState(state: Int)
 *   fun updateNotification()
 *   fun logTiming(key: String, event: String)
 *   class ContractEvent
 */
class DriveForegroundService : Service() {

    /**
     * The only active player; callbacks compare against it by identity so that events from a
     * released or replaced player do not change service state.
     */
    internal var mediaPlayer: MediaPlayer? = null
    private var currentFile: File? = null
    private var currentKey: String? = null
    private var currentTitle: String = ""
    /**
     * Elapsed-realtime of the current clip's first start, or 0 when no clip has started; zero
     * makes the next start count as a first start rather than a resume.
     */
    internal var playStartRealtimeMs: Long = 0L
    /**
     * Player duration read at first start, -1 when unknown or unreadable.
     */
    internal var expectedDurationMs: Int = -1
    /**
     * Counts transient focus pauses of the current clip; it is reset on the clip's first start and
     * printed in the play_done diagnostic.
     */
    internal var focusPauseCountThisClip: Int = 0
    /**
     * Elapsed-realtime of the last start, resume or completion, read by startDelayFor.
     */
    internal var lastAudioActivityMs: Long = 0L
    private var keepAliveDeviceRate: Int? = null
    /**
     * Set on completion and cleared by playFresh; a completed clip is never resumed and is not
     * reported as stopped when released.
     */
    private var playbackCompleted = false
    internal var focusInterrupted = false
    private var pausedByFocusLoss = false
    /**
     * Incremented for every playback event and sent as native_id, so events carry a strictly
     * increasing number.
     */
    private var playbackSequence = 0L
    /**
     * Receives event payloads only while no listener is set.
     */
    private val playbackBuffer = ArrayDeque<String>()

    private var autoPose: NativePlaybackPolicy.Pose? = null
    @Volatile internal var userPaused = false
    /**
     * Per-key policy data read when a clip's started event is built; both resume paths remove the
     * entries for the resumed key.
     */
    internal val playVisibility = linkedMapOf<String, NativePlaybackPolicy.Visibility>()
    internal val playNamedRegion = linkedMapOf<String, NativePlaybackPolicy.NamedRegion>()
    internal val playBg = linkedMapOf<String, NativePlaybackPolicy.Event>()
    internal val playPhysio = linkedMapOf<String, NativePlaybackPolicy.PhysioStart>()
    private val decoderProgress = NativePlaybackPolicy.DecoderProgress()
    /**
     * Keeps the most recent 512 event payloads whether or not a listener is present.
     */
    private val playbackBacklog = ArrayDeque<String>()

    private val tripPlaceHistory = NativePlaybackPolicy.TripPlaceHistory()
    private var contractKey: String? = null
    private var contractPart = 0
    private var contractPlaying: ContractEvent? = null

    private var diagnosticRequestKey: String? = null
    private var diagnosticRequestAt = 0L
    private var diagnosticPreparedAt = 0L
    private var diagnosticPreviousCompletedAt = 0L
    private val audioDiagnostics = NativeAudioDiagnostics()
    /**
     * Warmup prefix per player, keyed by object identity; filled in playFresh and removed in
     * releasePlayer.
     */
    private val warmupPrefixes = IdentityHashMap<MediaPlayer, Int>()

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var audioManager: AudioManager
    @Volatile internal var isPlayingNow = false
    @Volatile private var focusHeld = false

    interface Listener {
        fun onAutoProgress(json: String)
        fun onAutoPlayed(key: String)
        fun onAudioPlayback(json: String)
        fun onNativeDiag(event: String)
        fun onAudioEnded(key: String)
        fun onAudioError(key: String, msg: String)
        fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long)
    }

    private var listener: Listener? = null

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
            warmupPrefixes[player] = getAudioWarmup().prefixMs(bytes)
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
            Log.e("DriveForegroundSvc", "음성 재생 실패")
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
                "DriveForegroundSvc",
                "resumeAudio() 호출됐지만 재생할 MediaPlayer가 없음(조용한 실패 방지 로그)"
            )
            // With nothing to resume, control passes to the auto contract.
            advanceAutoContract()
            return
        }
        // A completed player is not restarted; a new play is needed.
        if (playbackCompleted) {
            Log.w(
                "DriveForegroundSvc",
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

    private fun reportAudioState(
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
            .put("native_id", (++playbackSequence))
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
        val recentlyPlayed = SystemClock.elapsedRealtime() - lastAudioActivityMs < 1_500L
        return if (focusHeld && recentlyPlayed) 0L else 300L
    }
}
