/*
 * Exercises the decision functions of NativePlaybackPolicy with small hand-built routes, regions,
 * grids and events, and checks the values and reason strings they return. The helpers below build
 * a passing default pose and event, and each case copies one of them to change a single field, so
 * a failure points at one rule. Block reasons are compared as exact text, with an empty string
 * meaning nothing blocks. DecoderProgress and TripPlaceHistory keep state between calls, so their
 * cases run in order on one instance.
 */
package com.valberix.drive

import com.valberix.drive.NativePlaybackPolicy.Bg
import com.valberix.drive.NativePlaybackPolicy.Cursor
import com.valberix.drive.NativePlaybackPolicy.DecoderProgress
import com.valberix.drive.NativePlaybackPolicy.Event
import com.valberix.drive.NativePlaybackPolicy.Exposure
import com.valberix.drive.NativePlaybackPolicy.ListMember
import com.valberix.drive.NativePlaybackPolicy.NamedRegion
import com.valberix.drive.NativePlaybackPolicy.PhysioStart
import com.valberix.drive.NativePlaybackPolicy.Point
import com.valberix.drive.NativePlaybackPolicy.Pose
import com.valberix.drive.NativePlaybackPolicy.Sample
import com.valberix.drive.NativePlaybackPolicy.TripPlaceHistory
import com.valberix.drive.NativePlaybackPolicy.Visibility
import com.valberix.drive.NativePlaybackPolicy.VisibilityGrid
import com.valberix.drive.NativePlaybackPolicy.VisibilityTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NativePlaybackPolicyTest {
    /**
     * A unit square in (lat, lon) order, reused as the outer ring, the region and the event rings.
     */
    private val square = listOf(Point(0.0, 0.0), Point(0.0, 1.0), Point(1.0, 1.0), Point(1.0, 0.0))
    /**
     * Defaults put the pose at the square's centre, at route distance 0, heading 0, which the
     * direction tests treat as north.
     */
    private fun pose(lat: Double = 0.5, lon: Double = 0.5, s: Double = 0.0, speed: Double = 10.0, heading: Double? = 0.0) =
        Pose(Point(lat, lon), s, speed, heading)
    /**
     * The default event sits at route distance 100 with a single 10 s clip.
     */
    private fun event(key: String = "e", s: Double = 100.0, seconds: List<Double> = listOf(10.0)) = Event(key, "poi", s, seconds)

    @Test
    fun projectPlacesTheFixOnTheRouteLine() {
        // Two samples 0.01 degrees of latitude apart span 0 to 1000 m, so a fix halfway along and
        // slightly off the line should project to about 500 m.
        val line = listOf(Sample(Point(0.0, 0.0), 0.0), Sample(Point(0.01, 0.0), 1000.0))
        val pose = NativePlaybackPolicy.project(Point(0.005, 0.0001), line, 12.0, 90.0, null)
        assertEquals(500.0, pose.s, 1.0)
        assertEquals(12.0, pose.speed, 0.0)
        // With no line the projected distance is taken from the last argument, here 250.
        assertEquals(250.0, NativePlaybackPolicy.project(Point(1.0, 1.0), null, 0.0, null, 250.0).s, 0.0)
    }

    @Test
    fun namedRegionNeedsTheRingsAndNoExclusion() {
        assertTrue(NativePlaybackPolicy.inside(Point(0.5, 0.5), listOf(square)))
        assertFalse(NativePlaybackPolicy.inside(Point(1.5, 0.5), listOf(square)))
        val hole = listOf(Point(0.4, 0.4), Point(0.4, 0.6), Point(0.6, 0.6), Point(0.6, 0.4))
        val region = NamedRegion(listOf(square), listOf(listOf(hole)))
        // A point inside an exclusion hole is refused even though it lies within the outer ring.
        assertFalse(NativePlaybackPolicy.namedRegionAllows(region, Point(0.5, 0.5)))
        assertTrue(NativePlaybackPolicy.namedRegionAllows(region, Point(0.2, 0.2)))
    }

    @Test
    fun physioStartGivesTheFirstFailingReason() {
        // A window of 0 to 200 m, overview ready, and a not-before time of 1000; each later case
        // breaks one of these.
        val start = PhysioStart(NamedRegion(listOf(square), emptyList()), 0.0 to 200.0, true, 1_000L)
        assertEquals("", NativePlaybackPolicy.physioStartReason(start, pose(s = 50.0), 2_000L))
        assertEquals("physio_position_stale", NativePlaybackPolicy.physioStartReason(start, null, 2_000L))
        assertEquals("physio_not_before", NativePlaybackPolicy.physioStartReason(start, pose(s = 50.0), 500L))
        assertEquals("physio_overview_not_ready", NativePlaybackPolicy.physioStartReason(start.copy(overviewReady = false), pose(s = 50.0), 2_000L))
        assertEquals("physio_outside_window", NativePlaybackPolicy.physioStartReason(start, pose(s = 250.0), 2_000L))
        // A NaN window counts as outside, not as unlimited.
        assertEquals("physio_outside_window", NativePlaybackPolicy.physioStartReason(start.copy(window = Double.NaN to Double.NaN), pose(), 2_000L))
        assertEquals("physio_outside_region", NativePlaybackPolicy.physioStartReason(start, pose(lat = 2.0, s = 50.0), 2_000L))
    }

    @Test
    fun visibilityAndExposureFollowTheGridAndRows() {
        // 1 km cells from (0, 0); the pose at (0.0005, 0.0005) lies in cell 0.
        val grid = VisibilityGrid(0.0, 0.0, 111_320.0, 110_540.0, 1_000.0, 10)
        val target = VisibilityTarget(mapOf(0L to 1), emptyList(), null, null, emptyMap(), 50.0,
            listOf(Point(0.0005, 0.0009)), "t", false, null, 0.0, 0.0, emptyList())
        val visibility = Visibility(grid, listOf(target))
        val here = pose(0.0005, 0.0005)
        // The aim point lies 0.0004 degrees of longitude away, about 44 m, inside the 50 m limit.
        assertTrue(NativePlaybackPolicy.visibilityAllows(visibility, here.point, here))
        // About 0.0008 degrees away, roughly 89 m, the target is out of range.
        assertEquals("facility_too_far", NativePlaybackPolicy.visibilityBlockReason(visibility, pose(0.0005, 0.0001)))
        // This pose falls in a cell that the target's map does not list.
        assertEquals("facility_not_visible_from_current_position", NativePlaybackPolicy.visibilityBlockReason(visibility, pose(0.05, 0.05)))
        // A grid with a NaN origin reports not visible rather than failing.
        assertEquals("facility_not_visible_from_current_position",
            NativePlaybackPolicy.visibilityBlockReason(Visibility(VisibilityGrid(Double.NaN, 0.0, 0.0, 0.0, 0.0, 0), emptyList()), here))
        assertEquals(Point(0.0005, 0.0009), NativePlaybackPolicy.visibilityAim(visibility, target, here.point))

        val exposure = Exposure(0.0, 0.0, 111_320.0, 110_540.0, 20.0, 10.0, 5.0,
            listOf(Triple(0.0, 0.0, 1), Triple(0.0, 100.0, 0)), emptyList(), emptyList(), null, null)
        // The row at distance 0 is marked 1 and the row at 100 is marked 0, so the current state
        // is true, the future state false, and the reason is leaving.
        val atStart = NativePlaybackPolicy.exposureDecision(exposure, Point(0.0, 0.0), 20.0, 0.0)
        assertEquals(true, atStart.current); assertEquals(false, atStart.future); assertEquals("leaving", atStart.reason)
        assertEquals("no_match", NativePlaybackPolicy.exposureDecision(exposure, Point(0.01, 0.01), 0.0, null).reason)
    }

    @Test
    fun listDirectionTurnsAndSideFollowTheHeading() {
        val north = pose(0.0, 0.0, heading = 0.0)
        val west = Point(0.0, -0.001)
        // Heading north, a point at lower longitude is on the left, so only a member marked left
        // passes.
        assertTrue(NativePlaybackPolicy.listDirectionAllows(event().copy(listMembers = listOf(ListMember(west, "left"))), north))
        assertFalse(NativePlaybackPolicy.listDirectionAllows(event().copy(listMembers = listOf(ListMember(west, "right"))), north))
        // A member behind the heading does not count as ahead; a NaN member is refused as well.
        assertFalse(NativePlaybackPolicy.listDirectionAllows(event().copy(listMembers = listOf(ListMember(Point(-0.001, 0.0), "ahead"))), north))
        assertFalse(NativePlaybackPolicy.listDirectionAllows(event().copy(listMembers = listOf(ListMember(Point(Double.NaN, Double.NaN), "ahead"))), north))

        // A turn sample 0.0005 degrees north with value 90 counts as upcoming; facing south, or
        // with value 10, it does not.
        val turnAhead = event().copy(turnSamples = listOf(Sample(Point(0.0005, 0.0), 90.0)))
        assertTrue(NativePlaybackPolicy.upcomingPoiTurn(turnAhead, north))
        assertFalse(NativePlaybackPolicy.upcomingPoiTurn(turnAhead, north.copy(heading = 180.0)))
        assertFalse(NativePlaybackPolicy.upcomingPoiTurn(event().copy(turnSamples = listOf(Sample(Point(0.0005, 0.0), 10.0))), north))

        assertEquals("right", NativePlaybackPolicy.side(event().copy(aimPoint = Point(0.0, 0.001)), north))
        assertEquals("left", NativePlaybackPolicy.side(event().copy(anchor = west), north))
        // Without a heading no side can be given.
        assertNull(NativePlaybackPolicy.side(event().copy(anchor = west), north.copy(heading = null)))
    }

    @Test
    fun eligibilityAndBlockReasons() {
        val now = 100_000L
        // The default pose at 120 is 20 m past the event at 100.
        fun reason(cursor: Cursor, p: Pose = pose(s = 120.0), scope: String = "", regionStart: Long = 0L) =
            NativePlaybackPolicy.blockReason(cursor, p, now, scope, regionStart)
        assertEquals("", reason(Cursor(event())))
        assertTrue(NativePlaybackPolicy.eligible(Cursor(event()), pose(s = 120.0), now))
        assertEquals("not_reached", reason(Cursor(event()), pose(s = 50.0)))
        // On a one-clip event, next = 1 means every clip has played.
        assertEquals("completed", reason(Cursor(event(), next = 1)))
        // Being 20 m past exceeds the 10 m stale distance.
        assertEquals("stale_distance", reason(Cursor(event().copy(staleM = 10.0))))
        // Once a two-clip event is under way, the stale distance no longer blocks it.
        assertEquals("", reason(Cursor(event(seconds = listOf(5.0, 5.0)).copy(staleM = 10.0), next = 1)))
        // The event came due 40 s ago, more than its 30 s limit.
        assertEquals("stale_time", reason(Cursor(event().copy(staleS = 30.0), dueAt = now - 40_000L)))
        // The road window ends at 110, before the pose at 120.
        assertEquals("outside_road_window", reason(Cursor(event().copy(window = 0.0 to 110.0))))
        assertEquals("outside_region", reason(Cursor(event().copy(rings = listOf(square))), pose(lat = 2.0)))
        // A region start time later than now holds the event back even inside its rings.
        assertEquals("startup_region_hold", reason(Cursor(event().copy(rings = listOf(square))), regionStart = now + 1))
        assertEquals("same_scope_repeat", reason(Cursor(event().copy(scope = "town")), scope = "town"))
        // A continuous event may repeat within the same scope.
        assertEquals("", reason(Cursor(event().copy(scope = "town", continuous = true)), scope = "town"))
        // Start cells hold only "0,0", with 1000 m cells and a 300 m limit.
        val bg = Bg(setOf("0,0"), 1_000.0, 111_320.0, 110_540.0, 300.0)
        assertEquals("", reason(Cursor(event().copy(bg = bg)), pose(0.001, 0.001, s = 0.0)))
        // A latitude of 0.5, about 55 km north, lies outside every start cell.
        assertEquals("BG_outside_start_cells", reason(Cursor(event().copy(bg = bg)), pose(0.5, 0.5, s = 0.0)))
        // At route distance 400 the pose is past the 300 m limit.
        assertEquals("BG_exited", reason(Cursor(event().copy(bg = bg)), pose(0.001, 0.001, s = 400.0)))
    }

    @Test
    fun gapAndStartupHold() {
        val e = event().copy(scope = "town", category = "history")
        assertEquals(4_000L, NativePlaybackPolicy.gapMs(e, "", ""))
        // The gap doubles to 8000 when the last category matches and the scope differs.
        assertEquals(8_000L, NativePlaybackPolicy.gapMs(e, "other", "history"))
        assertEquals(0L, NativePlaybackPolicy.gapMs(e.copy(continuous = true), "town", "history"))
        val region = event().copy(namedRegion = NamedRegion(listOf(square), emptyList()))
        // The hold lasts while the first time is before the second, and applies only to events
        // with a named region.
        assertTrue(NativePlaybackPolicy.startupRegionHeld(region, 1_000L, 2_000L))
        assertFalse(NativePlaybackPolicy.startupRegionHeld(region, 3_000L, 2_000L))
        assertFalse(NativePlaybackPolicy.startupRegionHeld(event(), 1_000L, 2_000L))
    }

    @Test
    fun speedAheadAndFreeRoom() {
        // The third value of each sample is its speed: 10, 20 and 30 at distances 0, 100 and 200.
        val line = listOf(Sample(Point(0.0, 0.0), 0.0, 10.0), Sample(Point(0.0, 0.0), 100.0, 20.0), Sample(Point(0.0, 0.0), 200.0, 30.0))
        // The window 50 to 250 covers the samples at 100 and 200, whose mean speed is 25.
        assertEquals(25.0, NativePlaybackPolicy.planSpeedAhead(line, 50.0, 250.0, 5.0), 1e-9)
        // A window holding no sample takes 20, the speed of the sample at 100 before it.
        assertEquals(20.0, NativePlaybackPolicy.planSpeedAhead(line, 150.0, 151.0, 5.0), 1e-9)
        assertEquals(5.0, NativePlaybackPolicy.planSpeedAhead(null, 0.0, 1.0, 5.0), 1e-9)
        assertNull(NativePlaybackPolicy.freeClearRoom(null, 100.0, pose(), 10.0))
        // With only 100 m ahead at 5 m/s the room is cut to 10; far ahead it stays at the given
        // 60.
        assertEquals(10.0, NativePlaybackPolicy.freeClearRoom(60.0, 100.0, pose(speed = 5.0), 10.0)!!, 1e-9)
        assertEquals(60.0, NativePlaybackPolicy.freeClearRoom(60.0, 10_000.0, pose(), 10.0)!!, 1e-9)
    }

    @Test
    fun chooseTakesTheBestReadyCursor() {
        val now = 100_000L
        val here = pose(s = 150.0)
        fun choose(cursors: List<Cursor>, lastKey: String = "", interrupted: String? = null, pressure: List<Event> = emptyList(),
                   endedAt: Long = 0L, free: Double? = null, bundle: Set<String>? = null) =
            NativePlaybackPolicy.choose(cursors, here, now, "", "", endedAt, interrupted, lastKey, pressure, 0L, now - 1_000L, bundle, now - 1_000L, free)
        val low = Cursor(event("low", s = 100.0).copy(priority = 5))
        val high = Cursor(event("high", s = 120.0).copy(priority = 1))
        // The lower priority number wins.
        assertSame(high, choose(listOf(low, high)))
        // An interrupted cursor is resumed ahead of a higher-priority one.
        assertSame(low, choose(listOf(low, high), interrupted = "low"))
        // The last played key and any key in the bundle set are passed over.
        assertSame(low, choose(listOf(low, high), lastKey = "high"))
        assertSame(low, choose(listOf(low, high), bundle = setOf("high")))
        // A clip that ended 1 s ago blocks a new start...
        assertNull(choose(listOf(low, high), endedAt = now - 1_000L))
        val goingOn = Cursor(event("story", s = 100.0, seconds = listOf(5.0, 5.0)), next = 1)
        // ...but not the continuation of an event already under way.
        assertSame(goingOn, choose(listOf(goingOn), endedAt = now - 1_000L))
        // Too little free room blocks every cursor.
        assertNull(choose(listOf(high), free = 5.0))
        val poiAhead = event("poi", s = 200.0)
        // A point of interest ahead holds the cursor back unless its yield keys name it.
        assertNull(choose(listOf(high), pressure = listOf(poiAhead)))
        assertSame(high, choose(listOf(high), pressure = listOf(poiAhead.copy(rsYieldKeys = setOf("high")))))
    }

    @Test
    fun decoderProgressReportsStallRecoveryAndLag() {
        val progress = DecoderProgress()
        // Arguments are time, position and playing; the position stays at 100 from time 0.
        assertNull(progress.observe(0L, 100, true))
        assertNull(progress.observe(250L, 100, true))
        assertNull(progress.observe(1_250L, 100, true))
        // At 1500 ms without movement the decoder is reported stalled, but only once.
        assertEquals("decoder_stall", progress.observe(1_500L, 100, true))
        assertNull(progress.observe(1_750L, 100, true))
        // The position moves, so the stall ends.
        assertEquals("decoder_recovered", progress.observe(2_000L, 350, true))
        // The 1500 ms between the samples at 2000 and 3500 is reported as observer lag; this gap
        // is also the maximum sample gap.
        assertEquals("observer_lag", progress.observe(3_500L, 1_800, true))
        assertEquals(7, progress.samples)
        assertEquals(1_500L, progress.maxSampleGapMs)
        // The longest stretch without movement runs from 0 to 1750.
        assertEquals(1_750L, progress.maxStationaryMs)
        // An observation while not playing reports nothing.
        assertNull(progress.observe(3_750L, 1_800, false))
        progress.reset()
        assertEquals(0, progress.samples)
    }

    @Test
    fun tripPlacesBlockRepeatsOfStartedEvents() {
        val history = TripPlaceHistory()
        val a = event("a"); val b = event("b").copy(rsId = "castle")
        history.started(a)
        assertTrue(history.blocks(Cursor(a)))
        // A cursor already past its first clip is not blocked.
        assertFalse(history.blocks(Cursor(a, next = 1)))
        assertFalse(history.blocks(Cursor(b)))
        history.merge(listOf("castle", "c"))
        // Merged place ids block events whose rs id matches them.
        assertTrue(history.blocks(Cursor(b)))
        history.started(a, completed = true)
        // The started key comes after the merged ids, and it is listed once.
        assertEquals(listOf("castle", "c", "a"), history.places.toList())
    }
}
