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
package com.valberix.drive

import android.app.Service
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

class DriveForegroundService : Service() {

    @Volatile
    internal var isPlayingNow: Boolean = false

    /** Set while the user has paused playback; auto-play stays blocked. */
    @Volatile
    internal var userPaused: Boolean = false

    /**
     * While true, auto-play holds off unless focusLostForGood() is also true, so only a loss that
     * is not lasting blocks it.
     */
    internal var focusInterrupted: Boolean = false

    interface Listener {
        fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long)
        fun onAudioEnded(key: String)
        fun onAudioError(key: String, msg: String)
        fun onAudioPlayback(json: String)
        fun onAutoPlayed(key: String)
        fun onAutoProgress(json: String)
        fun onNativeDiag(event: String)
    }

    private var listener: Listener? = null
    private var currentKey: String? = null
    private var contractPlaying: ContractEvent? = null
    private var contractPart = 0
    private var contractOwned = false
    private var playbackCompleted = false
    /**
     * advanceAutoContract refuses to start anything once this holds 500 entries.
     */
    private val playbackBacklog = ArrayDeque<String>()

    private val mainHandler = Handler(Looper.getMainLooper())
    /** Clips queued for auto-on-arrival playback, at most five per generation. */
    private val autoQueue = ArrayList<AutoClip>()
    /**
     * addAutoClip adopts any different value and empties autoQueue, refreshFreeWindow reparses
     * only when it changes, and it is embedded in every contractKey.
     */
    internal var autoGen = 0

    private val contractQueue = LinkedHashMap<String, ContractEvent>()
    /** Trip places already started; they block repeating their contract events. */
    private val tripPlaceHistory = NativePlaybackPolicy.TripPlaceHistory()
    private var contractEndedAt = 0L
    private var contractInterrupted: String? = null
    private var contractInterruptedAt = 0L
    private var recentBundleMembers: Set<String>? = null
    private var recentBundleAt = 0L
    private var contractLine: List<NativePlaybackPolicy.Sample>? = null
    private var autoPose: NativePlaybackPolicy.Pose? = null
    private var autoPoseAt = 0L
    private var contractKey: String? = null
    private var lastJsAliveMs = 0L
    private var contractLastScope: String? = null
    private var contractLastCategory: String? = null
    private var autoContext: JSONObject? = null
    /**
     * Starts at -1 so the first refresh always parses, since autoGen begins at 0.
     */
    private var freeWindowGen = -1
    private var freeNowS: Double? = null
    private var freeClearM: Double? = null
    private var autoGapStartMs = 0L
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
        if (lastJsAliveMs == 0L || SystemClock.elapsedRealtime() - lastJsAliveMs < 20_000L) return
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
                // Only key, kind, s, scope, entry and rs_yield are read; points stay empty and
                // missing fields take the optX defaults.
                NativePlaybackPolicy.Event(
                    key = item.optString("key"), kind = item.optString("kind"),
                    s = item.optDouble("s"), points = emptyList(),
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
            val girdMs = (now - (cursor.dueAt ?: now)) / 1000.0
            // Since && binds tighter than ||, part -1 is used for an entry event past
            // entrySwitchS, or whenever the pose lies inside a preview ring.
            if (ev.entry && girdMs > ev.entrySwitchS || ev.previewRings.isNotEmpty() &&
                NativePlaybackPolicy.inside(pose.point, ev.previewRings)) {
                writePart = -1; part = event.parts[writePart] ?: run {
                    noteAutoBlocked("missing_alt_head"); return
                }
            }
            // Side correction applies only to POIs whose stored side is left or right.
            val nativeSide = if (ev.kind == "poi" && ev.side in listOf("left","right"))
                NativePlaybackPolicy.side(ev, pose) else null
            if (nativeSide != null && nativeSide != ev.side) {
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
        if (autoQueue.size >= 5) return             // queue holds at most five clips
        // A radius of zero or below becomes 120.
        autoQueue += AutoClip(
            key, mime, b64, title, lat, lon,
            if (radiusM > 0) radiusM else 120.0
        )
        // Coordinates are formatted to four decimals using the default locale.
        listener?.onNativeDiag(
            "auto_queue:${autoQueue.size}:$key:${"%.4f".format(lat)},${"%.4f".format(lon)}"
        )
    }
}
