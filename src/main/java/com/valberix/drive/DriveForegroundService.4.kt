/*
 * Starts media players behind a muted warm-up prefix, assembles restore-state JSON, and parses
 * visibility and named-region JSON into NativePlaybackPolicy types. startWithWarmup sets the
 * volume from NativeAudioWarmup.mutePrefix, then re-polls on the main looper until the position
 * passes the prefix. The polling stops once mediaPlayer no longer refers to the same player
 * object. acknowledgePlayback writes usage into autoContext and trims playbackBacklog, and
 * restoreState later reads that same autoContext. The parsers turn any parse failure into an empty
 * fallback object instead of throwing.
 */
package com.valberix.drive

import android.app.Service
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the DriveForegroundService class: the warm-up routing
// logic for media players, the acknowledgement and restore of playback state,
// and the parsing of visibility and named-region data from JSON.
// Members used here and declared elsewhere in the class:
//   @Volatile private var isRunning: Boolean (companion)
//   private fun reportDiag(event: String)
class DriveForegroundService : Service() {
    companion object {
        fun isRunning(): Boolean = isRunning
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    internal var mediaPlayer: MediaPlayer? = null
    private val silentKeepAlive = SilentKeepAlive()
    /**
     * Keyed by object identity, so two players that are equal but distinct never share an entry. A
     * player with no entry gets a prefix of 0, which leaves no warm-up polling.
     */
    private val warmupPrefixes = IdentityHashMap<MediaPlayer, Int>()
    private val tripPlaceHistory = NativePlaybackPolicy.TripPlaceHistory()
    /**
     * Maps an event key to a (key, part) pair. Insertion order is kept, so restoreState emits the
     * claims in the order they were added.
     */
    private val contractClaims = LinkedHashMap<String, Pair<String, Int>>()
    private val contractClipMeta = LinkedHashMap<String, JSONObject>()
    private var autoContext: JSONObject? = null
    /**
     * Each entry is a JSON object string carrying an "id". acknowledgePlayback removes entries by
     * that id.
     */
    private val playbackBacklog = ArrayDeque<String>()
    @Volatile private var contractSnapshot: String? = null

    internal fun startWithWarmup(player: MediaPlayer, key: String) {
        // Despite its name, this value is compared with the playback position in milliseconds and
        // reported as the prefix length.
        val predictedRoute = warmupPrefixes[player] ?: 0
        val currentRoute = silentKeepAlive.routedDeviceType()
        // currentPosition can throw in some player states, so the position falls back to 0 here.
        val position = runCatching { player.currentPosition }.getOrDefault(0)
        val mute = NativeAudioWarmup.mutePrefix(currentRoute, position, predictedRoute)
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
                val now = if (Build.VERSION.SDK_INT >= 28) player.routedDevice?.type else null
                val route = now ?: currentRoute
                val position = player.currentPosition
                val mute = NativeAudioWarmup.mutePrefix(route, position, predictedRoute)
                player.setVolume(if (mute) 0f else 1f, if (mute) 0f else 1f)
                // Diagnostics are reported only when the route or mute state changes, not on every
                // tick.
                if (route != lastRoute || mute != lastMute) {
                    reportDiag("audio_route:$key:device=${now ?: 0}:predicted=${currentRoute ?: 0}:prefix=${predictedRoute}ms:position=${position}ms:muted=$mute:auto=unknown")
                    lastRoute = route
                    lastMute = mute
                }
                // Re-polls after at most 12 ms. For example, with a prefix of 300 and a position
                // of 295 the delay is 5 ms, and with a position of 100 it is 12 ms.
                if (position < predictedRoute) mainHandler.postDelayed(::update, minOf(12L, (predictedRoute - position).toLong()))
            } catch (_: Exception) {
                // Any failure makes the player audible again and ends the loop, so playback is
                // never left muted.
                runCatching { player.setVolume(1f, 1f) }
                reportDiag("audio_route_error:$key:prefix=${predictedRoute}ms:restore=audible")
            }
        }
        update()
    }

    fun autoState(): String? = contractSnapshot
    fun acknowledgePlayback(id: Long, usage: String) {
        // A blank usage is ignored, and with no autoContext nothing is stored. Malformed usage
        // JSON throws out of this method before the backlog is trimmed.
        if (usage.isNotBlank()) autoContext?.put("usage", JSONObject(usage))
        // Every entry is parsed. An entry without an id reads as 0, so acknowledging id 0 also
        // removes such entries.
        playbackBacklog.removeAll { JSONObject(it).optLong("id") == id }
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
        return JSONObject().put("restore", state).put("state", JSONObject(contractSnapshot)).put("clip_meta", JSONObject(contractClipMeta as Map<*, *>)).put("usage", autoContext?.optJSONObject("usage")).put("claims", claims).toString()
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
                val roofArray = if (water) null else target.getJSONArray("extent")
                val points = if (ground) target.optJSONArray("points") else null
                // Each cell entry maps its first element to its second. When a cell is repeated,
                // the later entry wins.
                val mapping = buildMap { for (j in 0 until raw.length()) { val e = raw.getJSONArray(j); put(e.getLong(0), e.getInt(1)) } }
                val roofRings = if (water) emptyList() else rings(target.getJSONArray("roofs"))
                // Water targets get (0.0, 0.0). A ground target with an empty extent array gets
                // null.
                val extent = if (water) 0.0 to 0.0 else roofArray!!.let { if (ground && it.length() == 0) null else it.getDouble(0) to it.getDouble(1) }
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
}
