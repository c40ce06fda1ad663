/*
 * Robolectric tests of app start, with PageWebView as a shadow so the tests can inspect what the
 * page loaded and received. One test checks that launching loads the default server and registers
 * the bridge as TourNative. The other checks that startDrive starts the foreground service, posts
 * notification 42, sets the activity as the service listener and reports success to the page.
 */
package com.valberix.drive

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AppStartTest {
    /**
     * Drives are ended after each test, so the running state read through
     * DriveForegroundService.isRunning does not carry into the next test.
     */
    @After fun tearDown() = endDrives()

    @Test
    fun launcherStartLoadsTheDefaultServerWithTheBridge() {
        val activity = launch().get()
        val url = activity.page.lastLoadedUrl
        val bridge = activity.page.getJavascriptInterface("TourNative")
        println("started ${activity.javaClass.name}: loaded $url, window.TourNative = ${bridge?.javaClass?.name}")
        assertEquals("https://app.tourguide.example", url)
        assertTrue(bridge is TourNativeBridge)
    }

    @Test
    fun startDriveStartsAndBindsTheServiceAndAnswersThePage() {
        val activity = launch().get()
        val service = startDrive(activity).get()
        // nextStartedService reads the intent that was passed to startService, which proves the
        // service was started and not only bound.
        assertEquals(DriveForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(DriveForegroundService.isRunning())
        assertNotNull(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(42))
        assertEquals(activity, service.listener)
        // single() requires exactly one drive-start result, and the JSON must begin with ok true.
        assertTrue(activity.page.calls("__nativeDriveStartResult").single().contains("{\"ok\":true,"))
    }
}
