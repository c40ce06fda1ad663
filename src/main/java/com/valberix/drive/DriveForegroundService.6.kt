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
package com.valberix.drive

import android.app.Service
import android.os.Handler
import android.os.Looper
import java.util.LinkedHashMap
import kotlin.collections.List
import kotlin.collections.toList
import kotlin.collections.toSet
import kotlin.ranges.until
import org.json.JSONArray
import org.json.JSONObject

class DriveForegroundService : Service() {
    /**
     * Of these callbacks, the code shown calls only onAutoProgress, which receives the JSON text
     * built by publishAutoState.
     */
    interface Listener {
        fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long)
        fun onAudioEnded(key: String)
        fun onAudioError(key: String, msg: String)
        fun onAutoPlayed(key: String)
        fun onNativeDiag(event: String)
        fun onAudioPlayback(json: String)
        fun onAutoProgress(json: String)
    }

    private var autoContext: JSONObject? = null
    private var autoPose: NativePlaybackPolicy.Pose? = null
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
     * False when playback was attached through a claim or adopt_key; failAutoPart acts only when
     * this is true, and finishStory is called only when it is true.
     */
    private var contractOwned = false
    private var contractPlaying: ContractEvent? = null
    private var currentKey: String? = null
    @JvmField var focusInterrupted = false
    private var listener: Listener? = null
    /**
     * Set by failAutoPart; while it is true, claims and adopt hints no longer attach the playing
     * key to an event.
     */
    private var playbackCompleted = false
    @Volatile @JvmField var userPaused = false
    private val playbackBacklog = ArrayDeque<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioDiagnostics = NativeAudioDiagnostics()
    /**
     * addAutoPart drops any message whose gen differs, and clip-metadata keys include this value.
     */
    @JvmField var autoGen = 0
    /**
     * Insertion-ordered and limited by addAutoPart to 16 events and 12 MiB of base64 text in
     * total.
     */
    private val contractQueue = LinkedHashMap<String, ContractEvent>()
    private val tripPlaceHistory = NativePlaybackPolicy.TripPlaceHistory()
    /**
     * Maps an event key to a pair of the playing key and the part index, read by addAutoPart when
     * the event is built or extended.
     */
    private val contractClaims = LinkedHashMap<String, Pair<String, Int>>()
    private val contractClipMeta = LinkedHashMap<String, JSONObject>()
    private var contractPart = 0
    private var contractLastScope: String? = null
    private var contractLastCategory: String? = null
    private var contractLine: List<NativePlaybackPolicy.Sample> = emptyList()
    @Volatile private var contractSnapshot: String? = null

    /**
     * Checks run in order: a message from another generation is dropped. Next, the base64 lengths
     * of all stored parts plus the new clip must stay within 12,582,912 characters, so 12,000,000
     * stored plus 600,000 new is refused as buffer_limit. A seventeenth distinct key is refused as
     * event_limit, while more parts for queued keys pass. The event is parsed only on its key's
     * first part, and max_parts trims seconds, so five part_sec with max_parts 3 give three. A
     * claim lifts the cursor to the claimed part, or past it once that playback completed, and
     * attaches unowned playback while it runs.
     */
    fun addAutoPart(json: String) { val o = JSONObject(json); if (o.getInt("gen") != autoGen) return; val b64 = o.getJSONObject("clip").getString("b64"); if (contractQueue.map { it.value.parts.values.sumOf { p -> p.b64.length.toLong() } }.sum() + b64.length > 12*1024*1024) { noteAutoBlocked("buffer_limit"); return }; if (contractQueue.size >= 16&&!contractQueue.containsKey(o.getJSONObject("event").getString("key"))){noteAutoBlocked("event_limit");return}; val e = o.getJSONObject("event"); val key = e.getString("key"); val ev = contractQueue.getOrPut(key) { val arr = e.getJSONArray("part_sec"); val secs = (0 until arr.length()).map { arr.optDouble(it, 0.0) }; val row = if (e.has("max_parts")&&!e.isNull("max_parts")) minOf(e.getInt("max_parts"), secs.size) else secs.size; val window = e.optJSONArray("narration_road_window"); val bg = e.optJSONObject("bg_start")?.let { b -> val g = b.getJSONObject("grid"); val pr = g.getJSONObject("projection"); val a = b.getJSONArray("cells"); NativePlaybackPolicy.Bg(cells = (0 until a.length()).map { a.getString(it) }.toSet(), cellM = g.getDouble("cell_m"), lonMPerDeg = pr.getDouble("longitude_m_per_degree"), latMPerDeg = pr.getDouble("latitude_m_per_degree"), exitS = b.getDouble("exit_s")) }; ContractEvent(e, NativePlaybackPolicy.Cursor(NativePlaybackPolicy.Event(key=key, kind=e.getString("kind"), s=e.optDouble("s", 0.0), seconds=secs.take(maxOf(0, row)), scope=e.optString("narration_scope", ""), category=e.optString("category", ""), continuous=e.optBoolean("narration_continuous"), entry=e.optBoolean("entry"), anchored=e.optBoolean("anchored"), rings=rings(e.optJSONArray("rings")), strict=e.optBoolean("strict_region"), window=window?.let { Pair(it.getDouble(0), it.getDouble(1)) }, bg=bg, anchor=pointOrNull(e, "lat", "lon"), aimPoint=pointOrNull(e, "side_lat", "side_lon"), aimSide=e.optString("aim_side", ""), aimProjection=numberOrNull(e, "aim_dist_m"), staleM=numberOrNull(e, "stale_m"), staleS=numberOrNull(e, "stale_s"), entryBoundaryS=numberOrNull(e, "entry_boundary_s"), planSpeed=e.optDouble("plan_speed", 11.0), headParts=e.optInt("head_parts"), minRunSeconds=e.optDouble("min_run_s", 0.0), priority=e.optInt("prio", 3), staleHeadSeconds=e.optDouble("head_switch_s", 30.0), previewRings=rings(e.optJSONArray("preview_rings")), sideAlts=e.optJSONArray("side_alts")?.let { a -> (0 until a.length()).map { i -> a.getString(i) }.toSet() }.orEmpty(), altitudeM=e.optDouble("z", 0.0), altitudeOpenSlots=e.optJSONArray("part_open")?.let { a -> (0 until a.length()).filter { i -> a.optBoolean(i) }.toSet() }.orEmpty(), finalVisibility=visibility(e.optJSONObject("final_visibility")), namedRegion=namedRegion(e.optJSONObject("named_region")), boundaryTransition=e.optBoolean("boundary_transition"), members=listMembers(e.optJSONArray("list_members")), linePoints=contractLine, crossS=numberOrNull(e, "cross_s"), crossLateM=numberOrNull(e, "cross_late_m"), repeatableGreeting=e.optBoolean("repeatable_greeting"), boundaryGreeting=e.optBoolean("boundary_greeting"), layer=e.optString("layer", ""), totalParts=secs.size, overviewFullParts=e.optInt("overview_full_parts"), rsId=e.optString("rs_id", ""), rsStartMarginM=numberOrNull(e, "rs_start_margin"), rsYield=e.optJSONArray("rs_yield")?.let { a -> (0 until a.length()).map { i -> a.getString(i) }.toSet() }.orEmpty()), o.optInt("next", 0), numberOrNull(e, "due_at")?.toLong())) }; val claim = contractClaims[key]; if (claim != null) { ev.cursor.next = maxOf(ev.cursor.next, claim.second); if (claim.first == currentKey && !playbackCompleted) { contractPlaying = ev; contractPart = claim.second; contractKey = claim.first; contractOwned = false } else if (claim.first == currentKey && playbackCompleted) { ev.cursor.next = maxOf(ev.cursor.next, claim.second + 1) } }; val clip = o.getJSONObject("clip")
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
        contractSnapshot = obj.toString(); listener?.onAutoProgress(contractSnapshot!!) }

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
}
