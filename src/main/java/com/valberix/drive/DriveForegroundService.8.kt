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
package com.valberix.drive

import android.app.Service
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import kotlin.collections.ArrayDeque
import org.json.JSONObject

class DriveForegroundService : Service() {

    companion object {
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
    }

    /**
     * Replaced on every request, including a regrab on the focus thread; abandonAudioFocus hands
     * this same object back to the AudioManager.
     */
    @Volatile private var audioFocusRequest: AudioFocusRequest? = null
    private lateinit var audioManager: AudioManager
    private var autoContext: JSONObject? = null
    private var currentFile: File? = null
    private var currentKey: String? = null
    private var diagnosticFocusChange = 0
    private var diagnosticPreparedAt = 0L
    /**
     * promoteAndStart stamps diagnosticPreparedAt only when diagnostics are enabled and the
     * promoted key equals this key.
     */
    private var diagnosticRequestKey: String? = null
    /**
     * True from a granted request until an abandon. requestAudioFocus returns early while it is
     * set, so a regrab clears it first.
     */
    @Volatile private var focusHeld = false
    /**
     * Set by any focus loss and cleared by a gain, or by newPlaybackBlock once focus is no longer
     * held.
     */
    internal var focusInterrupted = false
    internal var focusPauseCountThisClip = 0
    @Volatile internal var isPlayingNow = false
    internal var lastAudioActivityMs = 0L
    private var lastJsAliveMs = 0L
    private var listener: Listener? = null
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Only this flag lets a later focus gain resume playback, so a permanent loss clears it.
     */
    private var pausedByFocusLoss = false
    /**
     * Zero means no clip has started; a nonzero value makes a replacement or an error report the
     * clip as stopped.
     */
    internal var playStartRealtimeMs = 0L
    private var playbackCompleted = false
    private var preloadFile: File? = null
    private var preloadPlayer: MediaPlayer? = null
    private var preloadPrepared = false
    private var preloadUrl: String? = null
    private var promoteB64: String? = null
    private var promoteKey: String? = null
    private var promoteMime: String? = null
    /**
     * Set when a start was asked for before the preload finished preparing; the prepared listener
     * then promotes promoteKey.
     */
    private var promoteWhenPrepared = false
    @Volatile internal var userPaused = false
    private var currentTitle = ""
    /**
     * Left at -1 when the player cannot report a duration.
     */
    internal var expectedDurationMs = -1
    private var promoteTitle = ""
    // Focus callbacks arrive on a dedicated thread so a permanent loss can be regrabbed quickly.
    private val focusHandler = Handler(HandlerThread("DriveFocus").apply { start() }.looper)
    /**
     * Realtime stamps of recent regrabs, guarded by its own lock because it is touched on the
     * focus thread.
     */
    private val regrabTimes = ArrayDeque<Long>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by player identity; every path that releases a player removes its entry.
     */
    private val warmupPrefixes = IdentityHashMap<MediaPlayer, Int>()
    private val audioDiagnostics = NativeAudioDiagnostics()
    /**
     * Per-key playback data; promoteAndStart removes a key from all four maps once that clip
     * starts.
     */
    internal val playVisibility = LinkedHashMap<String, NativePlaybackPolicy.Visibility>()
    internal val playNamedRegion = LinkedHashMap<String, NativePlaybackPolicy.NamedRegion>()
    internal val playBg = LinkedHashMap<String, NativePlaybackPolicy.Event>()
    internal val playPhysio = LinkedHashMap<String, NativePlaybackPolicy.PhysioStart>()
    private val autoQueue = ArrayList<AutoClip>()
    private val releaseFocusRunnable = Runnable { abandonAudioFocus() }

    interface Listener {
        fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long)
        fun onAudioEnded(key: String)
        fun onAudioError(key: String, msg: String)
        fun onAudioPlayback(json: String)
        fun onAutoPlayed(key: String)
        fun onAutoProgress(json: String)
        fun onNativeDiag(event: String)
    }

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
        } else if (lastJsAliveMs > 0L && SystemClock.elapsedRealtime() - lastJsAliveMs >= 20000L) {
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
                Log.w("DriveForegroundSvc", "앞선딩 준비 실패: $what/$extra")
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
            Log.w("DriveForegroundSvc", "앞선딩 실패")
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
            updateMediaSessionState(PlaybackState.STATE_STOPPED)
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
            updateMediaSessionState(PlaybackState.STATE_ERROR)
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
            updateMediaSessionState(PlaybackState.STATE_PLAYING)
            updateNotification()
        } catch (e: Exception) {
            Log.e("DriveForegroundSvc", "준비된 음성 재생 실패")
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
                mainHandler.postDelayed({ undoRegrabIfForeignGuidance() }, 400L)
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
        // Mode 4 is call screening.
        if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION ||
            mode == AudioManager.MODE_RINGTONE || (Build.VERSION.SDK_INT >= 29 && mode == 4)
        ) {
            reportDiag("focus_regrab:skip=call_mode$mode")
            return false
        }
        val now = SystemClock.elapsedRealtime()
        // At most three regrabs within any ten seconds.
        synchronized(regrabTimes) {
            // Example: regrabs at 0 s, 3 s and 9 s block one at 9.5 s; at 11 s the 0 s stamp is
            // dropped, leaving two, so it is allowed.
            while (regrabTimes.isNotEmpty() && now - regrabTimes.first() > 10000L) regrabTimes.removeFirst()
            if (regrabTimes.size >= 3) {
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
        mainHandler.postDelayed(releaseFocusRunnable, 8000L)
    }
}
