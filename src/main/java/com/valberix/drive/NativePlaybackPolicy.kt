package com.valberix.drive

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Decides where the car is on the route and whether, when and which guide clip may start. Every
 * function decides from its inputs only; the service keeps the state.
 */
object NativePlaybackPolicy {
    data class Point(val lat: Double, val lon: Double)

    /** A route-line row (value = s, extra = planned speed in m/s), a turn row (value = yaw) or an exposure route row (extra = s). */
    data class Sample(val point: Point, val value: Double, val extra: Double? = null)

    data class Pose(val point: Point, val s: Double, val speed: Double, val heading: Double?)

    /** Cell grid over a projection: mx and my are metres per degree of longitude and latitude. */
    data class VisibilityGrid(val lat0: Double, val lon0: Double, val mx: Double, val my: Double, val cellM: Double, val ncol: Long)

    data class VisibilityTarget(
        val cells: Map<Long, Int>,
        val roofs: List<List<Point>>,
        val extent: Pair<Double, Double>?,
        val limitM: Double?,
        val centroids: Map<Long, Point>,
        val pointLimitM: Double?,
        val points: List<Point>,
        val id: String,
        val distance: Boolean,
        val exposure: Exposure?,
        val rangeFloorM: Double,
        val exactRangeFloorM: Double,
        val roofSideCenters: List<Point?>,
    )

    data class Visibility(
        val grid: VisibilityGrid,
        val targets: List<VisibilityTarget>,
        val maxWidthM: Double = Double.MAX_VALUE,
        val farM: Double = Double.MAX_VALUE,
        val hiddenM: Double = 0.0,
    )

    /** Rows are (x, y, exposed) in metres from (lat0, lon0) through mx/my; route rows carry s as extra. */
    data class Exposure(
        val lat0: Double, val lon0: Double, val mx: Double, val my: Double,
        val matchRadiusM: Double, val sampleStepMaxM: Double, val minDurationS: Double,
        val rows: List<Triple<Double, Double, Int>>,
        val route: List<Sample>,
        val roofs: List<List<Point>>,
        val passedAngleDeg: Double?,
        val passedDistanceM: Double?,
    )

    data class ExposureDecision(val current: Boolean?, val future: Boolean?, val reason: String)

    data class NamedRegion(val rings: List<List<Point>>, val exclude: List<List<List<Point>>>)

    data class PhysioStart(val region: NamedRegion, val window: Pair<Double, Double>, val overviewReady: Boolean, val notBefore: Long)

    data class ListMember(val point: Point, val side: String, val targetId: String = "", val key: String = "")

    /** Cells are "col,row" with col = floor(lon * lonMPerDeg / cellM) and row = floor(lat * latMPerDeg / cellM). */
    data class Bg(val cells: Set<String>, val cellM: Double, val lonMPerDeg: Double, val latMPerDeg: Double, val exitS: Double)

    data class Event(
        val key: String,
        val kind: String,
        val s: Double,
        val seconds: List<Double> = emptyList(),
        val scope: String = "",
        val category: String = "",
        val continuous: Boolean = false,
        val entry: Boolean = false,
        val anchored: Boolean = false,
        val rings: List<List<Point>> = emptyList(),
        val strict: Boolean = false,
        val window: Pair<Double, Double>? = null,
        val bg: Bg? = null,
        val anchor: Point? = null,
        val aimPoint: Point? = null,
        val aimSide: String = "",
        val aimProjection: Double? = null,
        val staleM: Double? = null,
        val staleS: Double? = null,
        val entryBoundaryS: Double? = null,
        val planSpeed: Double = 11.0,
        val headParts: Int = 0,
        val minRunSeconds: Double = 0.0,
        val priority: Int = 3,
        val staleHeadSeconds: Double = 30.0,
        val previewRings: List<List<Point>> = emptyList(),
        val sideAlts: Set<String> = emptySet(),
        val altitudeM: Double = 0.0,
        val altitudeOpenSlots: Set<Int> = emptySet(),
        val finalVisibility: Visibility? = null,
        val namedRegion: NamedRegion? = null,
        val boundaryTransition: Boolean = false,
        val listMembers: List<ListMember> = emptyList(),
        val linePoints: List<Sample> = emptyList(),
        val crossS: Double? = null,
        val crossLateM: Double? = null,
        val repeatableGreeting: Boolean = false,
        val boundaryGreeting: Boolean = false,
        val layer: String = "",
        val totalParts: Int = seconds.size,
        val overviewFullParts: Int = 0,
        val rsId: String = "",
        val rsStartMarginM: Double? = null,
        val rsYieldKeys: Set<String> = emptySet(),
        val turnSamples: List<Sample> = emptyList(),
        val planAheadSecs: Double? = null,
    )

    class Cursor(var event: Event, var next: Int = 0, var dueAt: Long? = null) {
        var completed = false
        var startedAt: Long? = null
        var lastPartAt = 0L
    }

    /** Watches the decoder position while the service polls it. */
    class DecoderProgress {
        var samples = 0
            private set
        var maxSampleGapMs = 0L
            private set
        var maxStationaryMs = 0L
            private set
        private var lastElapsedMs = -1L
        private var lastPositionMs = -1
        private var stationarySinceMs = -1L
        private var stalled = false

        /** Returns decoder_stall, decoder_recovered or observer_lag when that state begins, else null. */
        fun observe(elapsedMs: Long, positionMs: Int, playing: Boolean): String? {
            val gap = if (lastElapsedMs < 0) 0L else elapsedMs - lastElapsedMs
            val moved = positionMs != lastPositionMs
            samples++
            maxSampleGapMs = maxOf(maxSampleGapMs, gap)
            lastElapsedMs = elapsedMs
            lastPositionMs = positionMs
            if (!playing || moved || stationarySinceMs < 0) stationarySinceMs = elapsedMs
            val stationary = elapsedMs - stationarySinceMs
            maxStationaryMs = maxOf(maxStationaryMs, stationary)
            return when {
                // The poll runs every 250 ms; a sample a second late means the observer itself lagged.
                gap > OBSERVER_LAG_MS -> "observer_lag"
                stalled && (moved || !playing) -> { stalled = false; "decoder_recovered" }
                !stalled && playing && stationary >= STALL_MS -> { stalled = true; "decoder_stall" }
                else -> null
            }
        }

        fun reset() {
            samples = 0; maxSampleGapMs = 0L; maxStationaryMs = 0L
            lastElapsedMs = -1L; lastPositionMs = -1; stationarySinceMs = -1L; stalled = false
        }
    }

    /** Places (event rsId, else key) whose events have started on this trip, oldest first. */
    class TripPlaceHistory {
        val places = LinkedHashSet<String>()

        /** A completed event moves its place to the end, so the list ends with the latest heard. */
        fun started(event: Event, completed: Boolean = false) {
            val place = placeOf(event)
            if (completed) places.remove(place)
            places.add(place)
        }

        fun merge(places: List<String>) { this.places.addAll(places) }

        /** A started place blocks its events from starting again, but not from going on with later parts. */
        fun blocks(cursor: Cursor): Boolean = cursor.next == 0 && placeOf(cursor.event) in places

        private fun placeOf(event: Event) = event.rsId.ifEmpty { event.key }
    }

    private const val OBSERVER_LAG_MS = 1_000L
    private const val STALL_MS = 1_500L
    private const val TURN_LOOKAHEAD_M = 150.0
    private const val TURN_ANGLE_DEG = 45.0
    private const val INTERRUPTED_RESUME_MS = 120_000L
    private const val RECENT_BUNDLE_MS = 600_000L

    // Local flat-earth offsets in metres (east, north) from a to b.
    private fun offset(a: Point, b: Point): Pair<Double, Double> =
        (b.lon - a.lon) * 111_320.0 * cos(Math.toRadians(a.lat)) to (b.lat - a.lat) * 110_540.0

    private fun distance(a: Point, b: Point): Double = offset(a, b).let { hypot(it.first, it.second) }

    private fun angleDiff(a: Double, b: Double): Double = abs(((a - b) % 360.0 + 540.0) % 360.0 - 180.0)

    /** Places the fix on the nearest segment of the line; s is interpolated from the rows' s values. */
    fun project(point: Point, line: List<Sample>?, speed: Double, heading: Double?, previousS: Double?): Pose {
        if (line.isNullOrEmpty()) return Pose(point, previousS ?: 0.0, speed, heading)
        if (line.size == 1) return Pose(point, line[0].value, speed, heading)
        var best = Double.MAX_VALUE
        var bestS = line[0].value
        for (i in 0 until line.size - 1) {
            val a = line[i]; val b = line[i + 1]
            val (bx, by) = offset(a.point, b.point)
            val (px, py) = offset(a.point, point)
            val len2 = bx * bx + by * by
            val t = if (len2 == 0.0) 0.0 else ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
            val d = hypot(px - t * bx, py - t * by)
            if (d < best) { best = d; bestS = a.value + t * (b.value - a.value) }
        }
        return Pose(point, bestS, speed, heading)
    }

    /** Even-odd test against each ring; inside any ring counts. */
    fun inside(point: Point, rings: List<List<Point>>): Boolean = rings.any { ring ->
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]; val b = ring[j]
            if ((a.lat > point.lat) != (b.lat > point.lat) &&
                point.lon < (b.lon - a.lon) * (point.lat - a.lat) / (b.lat - a.lat) + a.lon
            ) inside = !inside
            j = i
        }
        inside
    }

    fun namedRegionAllows(region: NamedRegion, point: Point): Boolean =
        inside(point, region.rings) && region.exclude.none { inside(point, it) }

    /** "" when a visibility_start clip may start now, else why not. */
    fun physioStartReason(start: PhysioStart, pose: Pose?, nowMs: Long): String = when {
        pose == null -> "physio_position_stale"
        nowMs < start.notBefore -> "physio_not_before"
        !start.overviewReady -> "physio_overview_not_ready"
        !(pose.s >= start.window.first && pose.s <= start.window.second) -> "physio_outside_window"
        !namedRegionAllows(start.region, pose.point) -> "physio_outside_region"
        else -> ""
    }

    private fun cellOf(grid: VisibilityGrid, point: Point): Long? {
        if (grid.lat0.isNaN() || grid.cellM <= 0.0) return null
        val col = floor((point.lon - grid.lon0) * grid.mx / grid.cellM).toLong()
        val row = floor((point.lat - grid.lat0) * grid.my / grid.cellM).toLong()
        if (col < 0 || row < 0 || col >= grid.ncol) return null
        return row * grid.ncol + col
    }

    // A target is seen from a point whose cell it lists with a positive value, within its distance limits.
    private fun targetReason(visibility: Visibility, target: VisibilityTarget, point: Point): String {
        val cell = cellOf(visibility.grid, point) ?: return "facility_not_visible_from_current_position"
        if ((target.cells[cell] ?: 0) <= 0) return "facility_not_visible_from_current_position"
        val near = target.points.minOfOrNull { distance(point, it) }
        if (target.pointLimitM != null && near != null && near > maxOf(target.pointLimitM, target.rangeFloorM)) return "facility_too_far"
        val centroid = target.centroids[cell]
        if (target.limitM != null && centroid != null && distance(point, centroid) > target.limitM) return "facility_too_far"
        val aim = visibilityAim(visibility, target, point)
        if (distance(point, aim) > maxOf(visibility.farM, target.rangeFloorM)) return "facility_too_far"
        return ""
    }

    fun visibilityAllows(visibility: Visibility, point: Point, pose: Pose): Boolean =
        visibilityBlockReason(visibility, pose.copy(point = point)).isEmpty()

    fun visibilityBlockReason(visibility: Visibility, pose: Pose): String {
        if (visibility.targets.isEmpty()) return "facility_not_visible_from_current_position"
        val reasons = visibility.targets.map { targetReason(visibility, it, pose.point) }
        return if (reasons.any { it.isEmpty() }) "" else reasons.firstOrNull { it == "facility_too_far" } ?: reasons.first()
    }

    /** Aims at the nearest roof side center, else the nearest roof ring's centre, else the nearest point. */
    fun visibilityAim(visibility: Visibility, target: VisibilityTarget, point: Point): Point {
        target.roofSideCenters.filterNotNull().minByOrNull { distance(point, it) }?.let { return it }
        target.roofs.filter { it.isNotEmpty() }
            .map { ring -> Point(ring.sumOf { it.lat } / ring.size, ring.sumOf { it.lon } / ring.size) }
            .minByOrNull { distance(point, it) }?.let { return it }
        target.points.minByOrNull { distance(point, it) }?.let { return it }
        cellOf(visibility.grid, point)?.let { target.centroids[it] }?.let { return it }
        return point
    }

    private fun exposedAt(exposure: Exposure, point: Point): Boolean? {
        val x = (point.lon - exposure.lon0) * exposure.mx
        val y = (point.lat - exposure.lat0) * exposure.my
        val row = exposure.rows.minByOrNull { hypot(it.first - x, it.second - y) } ?: return null
        return if (hypot(row.first - x, row.second - y) <= exposure.matchRadiusM) row.third != 0 else null
    }

    /** current: the nearest row within the match radius; future: the point reached after minDurationS on the heading. */
    fun exposureDecision(exposure: Exposure, point: Point, speed: Double, heading: Double?): ExposureDecision {
        val current = exposedAt(exposure, point)
        val future = heading?.let {
            val ahead = speed * exposure.minDurationS
            val rad = Math.toRadians(it)
            exposedAt(exposure, Point(point.lat + ahead * cos(rad) / 110_540.0,
                point.lon + ahead * sin(rad) / (111_320.0 * cos(Math.toRadians(point.lat)))))
        }
        val reason = when {
            current == null -> "no_match"
            current && future != false -> "exposed"
            current -> "leaving"
            else -> "hidden"
        }
        return ExposureDecision(current, future, reason)
    }

    // Positive when the point lies left of the heading.
    private fun cross(pose: Pose, point: Point): Double? {
        val heading = pose.heading ?: return null
        val (x, y) = offset(pose.point, point)
        val rad = Math.toRadians(heading)
        return sin(rad) * y - cos(rad) * x
    }

    private fun ahead(pose: Pose, point: Point): Boolean? {
        val heading = pose.heading ?: return null
        val (x, y) = offset(pose.point, point)
        val rad = Math.toRadians(heading)
        return sin(rad) * x + cos(rad) * y > 0
    }

    /** Each member with a side must still lie on that side ("ahead": in front); without a heading nothing changes. */
    fun listDirectionAllows(event: Event, pose: Pose): Boolean = event.listMembers.all { member ->
        if (member.point.lat.isNaN() || member.point.lon.isNaN()) return@all false
        when (member.side) {
            "left", "right" -> cross(pose, member.point)?.let { (it > 0) == (member.side == "left") } ?: true
            "ahead" -> ahead(pose, member.point) ?: true
            else -> true
        }
    }

    /** A turn sample in front within 150 m whose yaw differs from the heading by more than 45 degrees. */
    fun upcomingPoiTurn(event: Event, pose: Pose): Boolean {
        val heading = pose.heading ?: return false
        return event.turnSamples.any {
            ahead(pose, it.point) == true && distance(pose.point, it.point) <= TURN_LOOKAHEAD_M &&
                angleDiff(it.value, heading) > TURN_ANGLE_DEG
        }
    }

    /** The side of the road where the event's aim point (else its anchor) lies. */
    fun side(event: Event, pose: Pose): String? {
        val target = event.aimPoint ?: event.anchor ?: return null
        val c = cross(pose, target) ?: return null
        return if (c > 0) "left" else if (c < 0) "right" else null
    }

    private fun bgCell(bg: Bg, point: Point): String =
        "${floor(point.lon * bg.lonMPerDeg / bg.cellM).toLong()},${floor(point.lat * bg.latMPerDeg / bg.cellM).toLong()}"

    private fun eligibility(cursor: Cursor, pose: Pose, now: Long): String {
        val event = cursor.event
        if (cursor.completed || cursor.next >= event.seconds.size) return "completed"
        event.bg?.let { bg ->
            if (bgCell(bg, pose.point) !in bg.cells) return "BG_outside_start_cells"
            if (pose.s > bg.exitS) return "BG_exited"
        }
        if (event.rings.isNotEmpty() && !inside(pose.point, event.rings)) return "outside_region"
        if (event.bg == null && event.rings.isEmpty() && pose.s < (event.entryBoundaryS ?: event.s)) return "not_reached"
        event.window?.let { if (pose.s < it.first || pose.s > it.second) return "outside_road_window" }
        event.namedRegion?.let { if (!namedRegionAllows(it, pose.point)) return "named_region_ambiguous_or_outside" }
        // Staleness only counts before the first part: a story that started goes on.
        if (cursor.next == 0) {
            if (event.staleM != null && pose.s - event.s > event.staleM) return "stale_distance"
            val due = cursor.dueAt
            if (event.staleS != null && due != null && now - due > event.staleS * 1000) return "stale_time"
        }
        return ""
    }

    fun eligible(cursor: Cursor, pose: Pose, now: Long): Boolean = eligibility(cursor, pose, now).isEmpty()

    /** "" when nothing blocks the cursor; a non-continuous event of the last scope waits for another scope. */
    fun blockReason(cursor: Cursor, pose: Pose, now: Long, lastScope: String, regionStartAfter: Long): String {
        eligibility(cursor, pose, now).let { if (it.isNotEmpty()) return it }
        if (startupRegionHeld(cursor.event, now, regionStartAfter)) return "startup_region_hold"
        val event = cursor.event
        if (cursor.next == 0 && !event.continuous && event.scope.isNotEmpty() && event.scope == lastScope) return "same_scope_repeat"
        return ""
    }

    /** Quiet time after the last clip: none to go on in the same scope, longer after the same category. */
    fun gapMs(event: Event, lastScope: String, lastCategory: String): Long = when {
        event.continuous && event.scope.isNotEmpty() && event.scope == lastScope -> 0L
        event.category.isNotEmpty() && event.category == lastCategory -> 8_000L
        else -> 4_000L
    }

    /** Region events wait until the page's region start time. */
    fun startupRegionHeld(event: Event, now: Long, regionStartAfter: Long): Boolean =
        (event.rings.isNotEmpty() || event.namedRegion != null) && now < regionStartAfter

    /** Mean planned speed (m/s) of the line rows between fromS and toS, else the row before fromS, else speedMps. */
    fun planSpeedAhead(line: List<Sample>?, fromS: Double, toS: Double, speedMps: Double): Double {
        val rows = line.orEmpty().filter { it.extra != null }
        val within = rows.filter { it.value >= minOf(fromS, toS) && it.value <= maxOf(fromS, toS) }.mapNotNull { it.extra }
        if (within.isNotEmpty()) return within.average()
        return rows.lastOrNull { it.value <= fromS }?.extra ?: speedMps
    }

    /** Free seconds before the next planned clip: the plan's free time, or less when the clear stretch ends sooner. */
    fun freeClearRoom(freeNowS: Double?, freeClearM: Double?, pose: Pose, speedAhead: Double): Double? {
        if (freeNowS == null || freeClearM == null) return null
        return maxOf(0.0, minOf(freeNowS, freeClearM / maxOf(pose.speed, speedAhead, 1.0)))
    }

    fun choose(
        cursors: List<Cursor>, pose: Pose, now: Long,
        lastScope: String, lastCategory: String, endedAt: Long, interrupted: String?, lastKey: String,
        pressure: List<Event>, regionStartAfter: Long, interruptedAt: Long,
        recentBundleMembers: Set<String>?, recentBundleAt: Long, free: Double?,
    ): Cursor? {
        val ready = cursors.filter { cursor ->
            val event = cursor.event
            val remaining = event.seconds.drop(cursor.next).sum()
            blockReason(cursor, pose, now, lastScope, regionStartAfter).isEmpty() &&
                // The quiet gap comes before a new event, not between the parts of one.
                (cursor.next > 0 || now >= endedAt + gapMs(event, lastScope, lastCategory)) &&
                // The clip just told is not told again from its start.
                !(event.key == lastKey && cursor.next == 0) &&
                !(recentBundleMembers.orEmpty().contains(event.key) && now - recentBundleAt < RECENT_BUNDLE_MS) &&
                (free == null || remaining <= free) &&
                // A pressure event ahead that the clip would talk over keeps it quiet, unless it yields to this key.
                pressure.none { p ->
                    event.key !in p.rsYieldKeys && p.s > pose.s &&
                        p.s < pose.s + remaining * maxOf(pose.speed, event.planAheadSecs ?: event.planSpeed)
                }
        }
        // An interrupted story goes on first while its interruption is recent.
        ready.firstOrNull { it.event.key == interrupted && now - interruptedAt < INTERRUPTED_RESUME_MS }?.let { return it }
        return ready.minWithOrNull(compareBy<Cursor>({ it.event.priority }, { it.event.s }))
    }
}
