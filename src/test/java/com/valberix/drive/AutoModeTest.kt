package com.valberix.drive

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AutoModeTest {
    private lateinit var activity: MainActivity
    private lateinit var service: DriveForegroundService

    @Before
    fun setUp() {
        clipsLastTwoSeconds()
        activity = launch().get()
        service = startDrive(activity).get()
    }

    @After fun tearDown() = endDrives()

    // One 1 km cell at the origin, seen by a ground target whose point lies 45 m east of (0.0005, 0.0005).
    private val visibility = """{"grid":{"lat0":0,"lon0":0,"mx":111320,"my":110540,"cell_m":1000,"ncol":10},
        "targets":[{"id":"tower","kind":"ground","cells":[[0,1]],"extent":[10,20],"roofs":[],"limit_m":50,
        "points":[[0.0005,0.0009]]}],"max_width_m":30,"far_m":500,"hidden_m":5}"""

    @Test
    fun visibilityStartPlaysOnlyWhereTheCurrentPoseSeesTheTarget() {
        fix(service, 0.05, 0.05)
        activity.bridge.play(playJson("far", ""","visibility_start":true,"final_visibility":$visibility"""))
        idleFor(400)
        assertEquals(listOf("\"far\", \"facility_not_visible_from_current_position\""), activity.page.args("__nativeAudioError"))
        assertTrue(activity.page.playback().isEmpty())

        fix(service, 0.0005, 0.0005)
        activity.bridge.play(playJson("near", ""","visibility_start":true,"final_visibility":$visibility"""))
        idleFor(400)
        assertEquals("near", activity.page.playback().single { it.getString("state") == "started" }.getString("key"))
    }
}
