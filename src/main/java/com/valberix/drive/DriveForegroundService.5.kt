package com.valberix.drive

import android.app.Service
import com.valberix.drive.NativePlaybackPolicy.Bg
import com.valberix.drive.NativePlaybackPolicy.Event
import com.valberix.drive.NativePlaybackPolicy.ListMember
import com.valberix.drive.NativePlaybackPolicy.NamedRegion
import com.valberix.drive.NativePlaybackPolicy.PhysioStart
import com.valberix.drive.NativePlaybackPolicy.Point
import com.valberix.drive.NativePlaybackPolicy.Sample
import com.valberix.drive.NativePlaybackPolicy.TripPlaceHistory
import org.json.JSONArray
import org.json.JSONObject

class DriveForegroundService : Service() {
    /**
     * Generation of the current auto configuration; configureAuto resets all per-generation
     * contract state whenever a payload with a line carries a different value.
     */
    var autoGen = 0
    private var autoContext: JSONObject? = null
    private val autoQueue = ArrayList<AutoClip>()
    private var contractEndedAt = 0L
    private var contractInterrupted: String? = null
    private var contractInterruptedAt = 0L
    private var contractKey: String? = null
    private var contractOwned = false
    private var contractPlaying: ContractEvent? = null
    private var recentBundleAt = 0L
    /**
     * Queued contract events keyed by event key, kept in insertion order; entries whose key
     * appears in a later "played" list are dropped.
     */
    private val contractQueue = LinkedHashMap<String, ContractEvent>()
    /**
     * Kept across generation changes: configureAuto merges place lists into it but never clears
     * it.
     */
    private val tripPlaceHistory = TripPlaceHistory()
    /**
     * Maps an event key to the clip key and part it was claimed with; claimAuto fills it and a
     * generation change clears it.
     */
    private val contractClaims = LinkedHashMap<String, Pair<String, Int>>()
    /**
     * Snapshot per clip key from claimAuto; unlike the claims, a generation change does not clear
     * it.
     */
    private val contractClipMeta = LinkedHashMap<String, JSONObject>()
    private var contractPart = 0
    private var contractLastScope = ""
    private var contractLastCategory = ""
    private var recentBundleMembers: Set<String> = emptySet()
    private var contractLine: List<Sample> = emptyList()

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
                while_driving = "bg_actual_start",
                time_window = "district",
                distance_along = 0.0,
                seconds = listOf(value.getDouble("seconds")),
                rings = rings(value.getJSONArray("rings")),
                bg = Bg(
                    (0 until cellsJson.length()).map { index -> cellsJson.getString(index) }.toSet(),
                    grid.getDouble("cell_m"),
                    projection.getDouble("longitude_m_per_degree"),
                    projection.getDouble("latitude_m_per_degree"),
                    start.getDouble("exit_s"),
                ),
                plan_speed = value.optDouble("plan_speed", 11.0),
            )
        } catch (e: Exception) {
            Event(
                while_driving = "invalid_bg_start",
                time_window = "district",
                distance_along = 0.0,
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
}
