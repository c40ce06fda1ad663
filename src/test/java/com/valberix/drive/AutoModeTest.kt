/*
 * Drives MainActivity's JavaScript bridge and a started DriveForegroundService through the
 * autonomous-audio features, and checks what reaches the page as window callbacks. setUp shortens
 * clips, launches the activity and starts a drive, so service and activity.bridge are live in
 * every test; tearDown ends the drives. Route tests call configure before part, because a part
 * must carry the configured generation. They then feed positions and advance the clock with
 * idleFor. Assertions read state(), the bridge's JSON snapshot, or the recorded arguments of named
 * page callbacks.
 */
package com.valberix.drive

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AutoModeTest {
    /**
     * Kept so a test can destroy this activity and launch a fresh one while the same service keeps
     * running.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var service: DriveForegroundService

    @Before
    fun setUp() {
        // Called before launch so clips played here end within the idleFor waits of a few seconds
        // that the tests use.
        clipsLastTwoSeconds()
        controller = launch()
        activity = controller.get()
        service = startDrive(activity).get()
    }

    @After fun tearDown() = endDrives()

    // One 1 km cell at the origin, seen by a ground target whose point lies 45 m east of (0.0005, 0.0005).
    private val visibility = """{"grid":{"lat0":0,"lon0":0,"mx":111320,"my":110540,"cell_m":1000,"ncol":10},
        "targets":[{"id":"tower","kind":"ground","cells":[[0,1]],"extent":[10,20],"roofs":[],"limit_m":50,
        "points":[[0.0005,0.0009]]}],"max_width_m":30,"far_m":500,"hidden_m":5}"""

    @Test
    fun visibilityStartPlaysOnlyWhereTheCurrentPoseSeesTheTarget() {
        // This pose is about 7.7 km from the target point (0.0495° × 110540 north, 0.0491° ×
        // 111320 east), far beyond limit_m 50, so the play is refused with an error and nothing
        // starts.
        fix(service, 0.05, 0.05)
        activity.bridge.play(playJson("far", ""","visibility_start":true,"final_visibility":$visibility"""))
        idleFor(400)
        assertEquals(listOf("\"far\", \"facility_not_visible_from_current_position\""), activity.page.args("__nativeAudioError"))
        assertTrue(activity.page.playback().isEmpty())

        // Here the pose is 0.0004° × 111320 ≈ 44.5 m west of the point, inside limit_m 50, so this
        // request starts.
        fix(service, 0.0005, 0.0005)
        activity.bridge.play(playJson("near", ""","visibility_start":true,"final_visibility":$visibility"""))
        idleFor(400)
        assertEquals("near", activity.page.playback().single { it.getString("state") == "started" }.getString("key"))
    }

    // A route north from the origin: s is metres, planned at 10 m/s; 0.0018 degrees is about 200 m.
    private fun configure(gen: Int = 1, extra: String = "") =
        activity.bridge.configureAuto("""{"gen":$gen,"line":[[0,0,0,10],[0.01,0,1105.4,10]]$extra}""")

    /**
     * Queues one part of a poi event at route distance s, 100 m by default; another index under
     * the same key adds a part to that event, and gen must equal the configured generation or no
     * event is added.
     */
    private fun part(key: String, index: Int, s: Double = 100.0, gen: Int = 1, b64: String = "AAEC", extra: String = "") =
        activity.bridge.enqueueAutoPart("""{"gen":$gen,"event":{"key":"$key","kind":"poi","s":$s,"part_sec":[2,2]},
            "index":$index,"clip":{"mime":"audio/mpeg","b64":"$b64","url":""}$extra}""")

    /**
     * Parsed anew on each call, so every use sees the snapshot at that moment.
     */
    private fun state() = JSONObject(activity.bridge.autoState())
    private fun diags() = activity.page.args("__nativeDiag")
    /**
     * Marks the page alive and drains the main looper, then joins every __nativeDiag argument that
     * mentions auto_gap into one string for substring checks.
     */
    private fun gaps(): String { activity.bridge.noteJsAlive(); idle(); return diags().filter { it.contains("auto_gap") }.joinToString() }

    @Test
    fun fixesArePlacedOnTheRouteStampDueEventsAndReachThePage() {
        configure()
        part("ev1", 0)
        // 0.00045° × 110540 ≈ 50 m along the route, short of the event at s = 100, so no due time
        // is stamped yet.
        fix(service, 0.00045, 0.0)
        // Reads the service's private queue by reflection; the same cursor object is checked again
        // after the next position.
        val cursor = service.field<Map<String, DriveForegroundService.ContractEvent>>("contractQueue").getValue("ev1").cursor
        assertNull(cursor.dueAt)
        // 0.0018° × 110540 ≈ 199 m, past s = 100, so the cursor gets a due time; the pose s
        // asserted below is this same figure, within 1 m.
        fix(service, 0.0018, 0.0, speed = 12f, bearing = 5f)
        assertNotNull(cursor.dueAt)
        // The text after the last comma is cut off, so only the first five values, including the
        // passed bearing 5 and speed 12, are compared.
        assertEquals("0.0018, 0.0, 5.0, 12.0, 5.0", activity.page.args("__nativeLoc").last().substringBeforeLast(","))
        activity.bridge.noteJsAlive()
        assertEquals(199.0, state().getJSONObject("pose").getDouble("s"), 1.0)
    }

    @Test
    fun configureAutoResetsOnANewGenerationAndOtherwiseOnlySwitchesDiagnostics() {
        configure()
        part("ev1", 0)
        assertEquals(1, state().getJSONArray("events").length())
        // Same generation with only audio_diagnostics: the queued event survives and recording
        // begins.
        activity.bridge.configureAuto("""{"gen":1,"audio_diagnostics":true}""")
        activity.bridge.play(playJson("k"))
        idleFor(3_000)
        assertEquals(1, state().getJSONArray("events").length())
        val recorded = state().getJSONArray("audio_diagnostics").toString()
        // Each marker must appear somewhere in what was recorded while k played for 3 s.
        listOf("audio_volume_snapshot", "reason=focus_request_1", "audio_queue_timing:k", "decoder_observation:k:ending=completed")
            .forEach { assertTrue(it, recorded.contains(it)) }
        // Switching diagnostics off empties the recorded list.
        activity.bridge.configureAuto("""{"gen":1,"audio_diagnostics":false}""")
        assertEquals(0, state().getJSONArray("audio_diagnostics").length())
        // A new generation clears the events and carries trip_places into the progress sent to the
        // page.
        configure(gen = 2, extra = ""","trip_places":["castle"]""")
        val progress = JSONObject(activity.page.args("__nativeAutoProgress").last())
        assertEquals(2, progress.getInt("gen"))
        assertEquals(0, progress.getJSONArray("events").length())
        assertEquals("[\"castle\"]", progress.getJSONArray("trip_places").toString())
    }

    @Test
    fun progressReportedOffTheMainThreadReachesThePage() {
        // The listener is called on another thread that is joined first; the page has the value
        // only after idle() runs what was posted to the main looper.
        Thread { service.listener!!.onAutoProgress("{\"gen\":7}") }.apply { start(); join() }
        idle()
        assertEquals("{\"gen\":7}", activity.page.args("__nativeAutoProgress").last())
    }

    @Test
    fun enqueueAutoPartQueuesPerEventWithinItsLimits() {
        configure()
        // Two parts under one key still make a single event.
        part("ev1", 0); part("ev1", 1)
        // Generation 7 does not match the configured 1, so this adds no event.
        part("other", 0, gen = 7)
        assertEquals("ev1", state().getJSONArray("events").getJSONObject(0).getString("key"))
        assertEquals(1, state().getJSONArray("events").length())
        // About 12 MB of base64 is refused and tallied as buffer_limit.
        part("huge", 0, b64 = "A".repeat(12 * 1024 * 1024))
        (2..16).forEach { part("ev$it", 0) }
        part("ev17", 0)
        assertEquals(16, state().getJSONArray("events").length())
        val gap = gaps()
        assertTrue(gap, gap.contains("buffer_limit=1") && gap.contains("event_limit=1"))
    }

    @Test
    fun claimAndAdoptAttachThePagesPlaybackUnowned() {
        configure()
        part("ev1", 0)
        activity.bridge.play(playJson("page1"))
        idleFor(400)
        // Claiming links the page's playback page1 to ev1 part 0, and the active entry records
        // autonomous false.
        activity.bridge.claimAuto("""{"event_key":"ev1","key":"page1","part":0,"snapshot":{"title":"x"}}""")
        activity.bridge.noteJsAlive()
        assertEquals("""{"event_key":"ev1","key":"page1","part":0,"autonomous":false}""", state().getJSONObject("active").toString())
        // adopt_key and adopt_part move the active entry to ev2 while keeping the page's key
        // page1, now with part 1.
        part("ev2", 1, extra = ""","adopt_key":"page1","adopt_part":1""")
        assertEquals("""{"event_key":"ev2","key":"page1","part":1,"autonomous":false}""", state().getJSONObject("active").toString())
    }

    @Test
    fun nativeAutoPlayTellsAQueuedEventWhenThePageIsQuiet() {
        configure()
        part("ev1", 0); part("ev1", 1)
        activity.bridge.noteJsAlive()
        // Right after the page reported itself alive, a position at about 199 m starts nothing.
        fix(service, 0.0018, 0.0)
        idleFor(400)
        assertTrue(activity.page.playback().isEmpty())
        // After 20 s without page activity, the next position lets the native side play ev1's
        // parts itself, in order, within 5 s.
        idleFor(20_000)
        fix(service, 0.0018, 0.0)
        idleFor(5_000)
        // The expected keys combine generation 1, the event key and the part index.
        assertEquals(listOf("auto1_ev1_p0:started", "auto1_ev1_p0:completed", "auto1_ev1_p1:started", "auto1_ev1_p1:completed"),
            activity.page.playback().map { it.getString("key") + ":" + it.getString("state") })
        assertEquals(listOf("\"auto1_ev1_p0\"", "\"auto1_ev1_p1\""), activity.page.args("__nativeAutoPlayed"))
        val event = state().getJSONArray("events").getJSONObject(0)
        assertTrue(event.getBoolean("completed") && event.getBoolean("autonomous"))
        // The completed event's key is added to trip_places.
        assertEquals("[\"ev1\"]", state().getJSONArray("trip_places").toString())
    }

    @Test
    fun aFailedNativePartMarksItsEventAndRefusalsAreTallied() {
        configure()
        activity.bridge.noteJsAlive()
        // No position has ever arrived, so the resume 20 s later tallies missing_position.
        idleFor(20_000)
        activity.bridge.resume()
        assertTrue(gaps().contains("missing_position=1"))
        part("ev1", 0); part("ev1", 1)
        fix(service, 0.0018, 0.0)
        // The only position is now 20 s old, so this resume tallies stale_position instead.
        idleFor(20_000)
        activity.bridge.resume()
        assertTrue(gaps().contains("stale_position=1"))
        idleFor(20_000)
        // From here each media player reports a 2 s clip that fails 100 ms in, so the part that
        // starts never completes.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider {
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2_000, 10).apply { scheduleErrorAtOffset(100, 1, -1) }
        }
        fix(service, 0.0018, 0.0)
        idleFor(1_000)
        fix(service, 0.0018, 0.0)
        idleFor(1_000)
        // Only one part starts; the failure is tallied rather than followed by part 1.
        assertEquals(1, activity.page.playback().count { it.getString("state") == "started" })
        assertTrue(gaps().contains("native_part_error_not_completed=1"))
    }

    @Test
    fun acknowledgedPlaybackLeavesTheBacklogAndARecreatedPageIsRestoredFirst() {
        // The restore payload below carries idx 3 from the top-level field, not the 0 inside the
        // supplied restore string.
        configure(extra = ""","restore":"{\"idx\":0}","idx":3,"curS":120.5,"played":[]""")
        activity.bridge.play(playJson("k"))
        idleFor(3_000)
        activity.bridge.noteJsAlive()
        val first = state().getJSONArray("playback").getJSONObject(0).getLong("native_id")
        // Acknowledging the first backlog entry with a usage object removes it, and that usage
        // comes back in the restore payload.
        activity.bridge.acknowledgePlayback(first, """{"music":"paused"}""")
        activity.bridge.noteJsAlive()
        val ids = (0 until state().getJSONArray("playback").length()).map { state().getJSONArray("playback").getJSONObject(it).getLong("native_id") }
        assertFalse(first in ids)
        assertEquals(1, ids.size)

        // The activity is destroyed while the service runs; the new page must get
        // __nativeDriveRestore before any live progress script.
        controller.destroy()
        val again = launch().get()
        again.bridge.noteJsAlive()
        idle()
        val restore = again.page.scripts.indexOfFirst { it.contains("__nativeDriveRestore(") }
        val live = again.page.scripts.indexOfFirst { it.contains("window.__nativeAutoProgress(") }
        assertTrue(restore in 0 until live)
        val restored = JSONObject(again.page.args("__nativeDriveRestore").single())
        assertEquals("paused", restored.getJSONObject("usage").getString("music"))
        assertEquals(3, JSONObject(restored.getString("restore")).getInt("idx"))
    }

    @Test
    fun theArrivalQueueHoldsFiveClipsAndDropsByKey() {
        fun enqueue(key: String) = activity.bridge.enqueueAuto("""{"gen":1,"key":"$key","b64":"AAEC","lat":1.5,"lon":2.25}""")
        (1..6).forEach { enqueue("a$it") }
        assertEquals(5, diags().count { it.startsWith("\"auto_queue:") })
        // Dropping a2 frees a slot, so a6 now enters as the fifth, its coordinates printed to four
        // decimals.
        activity.bridge.dropAuto("a2")
        enqueue("a6")
        assertEquals("\"auto_queue:5:a6:1.5000,2.2500\"", diags().last())
    }
}
