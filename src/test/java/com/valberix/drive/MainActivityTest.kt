/*
 * Exercises MainActivity with a shadowed web view and location provider. The tests cover which
 * server address loads, how a page on an old origin has its member cookie and storage moved, and
 * how navigation, geolocation, load errors, keyboard insets, back presses and downloads are
 * handled. They also check what the bridge reports for location and drive requests. The server
 * address lives under server_url in tour_guide_prefs, which tests write before launching. Page
 * answers to evaluated scripts come from PageWebViewAnswers.next, and what the activity sent is
 * read back from activity.page.
 */
package com.valberix.drive

import android.Manifest
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class, PlayServicesLocation::class], instrumentedPackages = ["com.google.android.gms.location"])
class MainActivityTest {
    private val prefs get() = app.getSharedPreferences("tour_guide_prefs", Context.MODE_PRIVATE)
    private fun saved() = prefs.getString("server_url", null)
    /**
     * commit writes synchronously, so the address is stored before the following launch reads it.
     */
    private fun save(url: String) = prefs.edit().putString("server_url", url).commit()

    @After fun tearDown() = endDrives()

    /**
     * Minimal request for calling the web view client directly; only the URL and the main-frame
     * flag vary.
     */
    private class Request(private val uri: String, private val mainFrame: Boolean = true) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(uri)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A name-resolution failure with code -2, passed to onReceivedError in the error tests.
     */
    private val networkError = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun startLoadsTheSavedHttpsUrlWithoutItsTokenAfterClearingTheOldCookie() {
        // The k parameter is removed from the loaded query while lang stays, and the earlier wk
        // cookie for that host is gone after launch.
        save("https://tour.example/app?k=secret&lang=ko")
        CookieManager.getInstance().setCookie("https://tour.example/", "wk=old")
        val activity = launch().get()
        assertEquals("https://tour.example/app?lang=ko", activity.page.lastLoadedUrl)
        assertFalse(CookieManager.getInstance().getCookie("https://tour.example/").orEmpty().contains("wk=old"))
    }

    @Test
    fun startFallsBackToTheDefaultAndRefusesPlainHttp() {
        // This saved host is replaced by the default, both for loading and in preferences; a blank
        // entry also loads the default.
        save("https://abc.trycloudflare.com/")
        assertEquals("https://app.tourguide.example", launch().get().page.lastLoadedUrl)
        assertEquals("https://app.tourguide.example", saved())
        save(" ")
        assertEquals("https://app.tourguide.example", launch().get().page.lastLoadedUrl)
        // A plain http address loads nothing and shows a toast instead.
        save("http://tour.example/")
        assertNull(launch().get().page.lastLoadedUrl)
        assertEquals("보안 연결 주소가 필요합니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLegacyOriginMovesItsMemberCookieAndStorageOnce() {
        save("https://old-tunnel.example/drive?x=1")
        CookieManager.getInstance().setCookie("https://old-tunnel.example/", "__Host-waystory_member=m1")
        // The storage read returns one entry and the storage write reports ok; any other script
        // gets null.
        PageWebViewAnswers.next = { script ->
            when {
                script.contains("JSON.stringify(o)") -> "\"{\\\"waystory.trip\\\":\\\"7\\\"}\""
                script.contains("localStorage.setItem") -> "\"ok\""
                else -> "null"
            }
        }
        val activity = launch().get()
        idle()
        // The entry read from the old page is written by a localStorage.setItem script.
        assertTrue(activity.page.scripts.any { it.contains("localStorage.setItem") && it.contains("\"waystory.trip\":\"7\"") })
        assertEquals("https://app.tourguide.example/drive?x=1", activity.page.lastLoadedUrl)
        assertEquals("https://app.tourguide.example/drive?x=1", saved())
        // The member cookie now exists for the new host as well.
        assertTrue(CookieManager.getInstance().getCookie("https://app.tourguide.example/").contains("__Host-waystory_member=m1"))
        // A second launch goes straight to the new address, so the move runs once.
        assertEquals("https://app.tourguide.example/drive?x=1", launch().get().page.lastLoadedUrl)
    }

    @Test
    fun aLoadErrorOrTheTimeoutEndsTheMoveAndLoadsTheNewAddress() {
        save("https://old-tunnel.example/")
        // Every script answers null, so the move never finishes by itself.
        PageWebViewAnswers.next = { null }
        val waiting = launch().get()
        // While moving, the old origin's terms page is loaded; after 10 s the timeout loads the
        // new address.
        assertEquals("https://old-tunnel.example/terms", waiting.page.lastLoadedUrl)
        idleFor(10_000)
        assertEquals("https://app.tourguide.example/", waiting.page.lastLoadedUrl)

        // Removing the done flag lets the move run again for the load-error case.
        prefs.edit().remove("origin_moved_20261031").commit()
        save("https://old-tunnel.example/")
        val failing = launch().get()
        failing.page.webViewClient.onReceivedError(failing.webView, Request("https://old-tunnel.example/terms"), networkError)
        idle()
        assertEquals("https://app.tourguide.example/", failing.page.lastLoadedUrl)
    }

    @Test
    fun promptServerSavesAndLoadsOnlyHttpsAndCannotBeCancelledWithNothingSaved() {
        val activity = launch().get()
        // Preferences are cleared after launch so the prompt sees nothing saved.
        prefs.edit().clear().commit()
        fun enter(text: String?) {
            activity.bridge.promptServer()
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            // With nothing entered, the dialog must not be cancelable, and pressing OK saves
            // nothing.
            if (text == null) assertFalse(shadowOf(dialog).isCancelable)
            else findEdit(dialog.window!!.decorView)!!.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        enter(null)
        assertNull(saved())
        // Surrounding spaces are trimmed before the address is saved and loaded.
        enter(" https://new.example/ ")
        assertEquals("https://new.example/", saved())
        assertEquals("https://new.example/", activity.page.lastLoadedUrl)
        // A plain http entry is ignored; the earlier address stays saved and loaded.
        enter("http://plain.example/")
        assertEquals("https://new.example/", saved())
        assertEquals("https://new.example/", activity.page.lastLoadedUrl)
    }

    /**
     * Depth-first search of the dialog's view tree for the first EditText.
     */
    private fun findEdit(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun navigationStaysOnTheServerAndGeolocationGoesOnlyToItsOrigin() {
        val activity = launch().get()
        val client = activity.page.webViewClient
        // true means the web view does not load it: another host and a data URL are kept out,
        // while the server's own path and a sub-frame blob load.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Request("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Request("https://app.tourguide.example/map")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Request("data:text/html,hi")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Request("blob:https://app.tourguide.example/1", mainFrame = false)))

        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        val chrome = shadowOf(activity.webView).webChromeClient
        // Before the location permission is granted the server origin is denied; after it, only
        // the server origin is allowed.
        chrome.onGeolocationPermissionsShowPrompt("https://app.tourguide.example", callback)
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://app.tourguide.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", callback)
        assertEquals(listOf(false, true, false), answers)
    }

    @Test
    fun loadFailuresShowTheFailurePageOrTheRetryDialog() {
        val activity = launch().get()
        val client = activity.page.webViewClient
        // The failure page must escape &, < and > in the retry link and leave no template
        // placeholder.
        client.onReceivedError(activity.webView, Request("https://app.tourguide.example/x?a=1&b=<2>"), networkError)
        val html = shadowOf(activity.webView).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<h1>서버에 연결할 수 없어요</h1>"))
        assertTrue(html.contains("href=\"https://app.tourguide.example/x?a=1&amp;b=&lt;2&gt;\""))
        assertFalse(html.contains("{{"))
        // A 503 shows the failure page, while the 404 below opens the retry dialog instead.
        client.onReceivedHttpError(activity.webView, Request("https://app.tourguide.example/"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        assertTrue(shadowOf(activity.webView).lastLoadDataWithBaseURL.data.contains("서버가 잠시 응답하지 않아요"))
        client.onReceivedHttpError(activity.webView, Request("https://app.tourguide.example/"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        assertEquals("연결을 확인해 주세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun thePageIsToldWhenTheKeyboardShowsOrHides() {
        val activity = launch().get()
        // Sends insets with only the keyboard's visibility set; each change must produce a script
        // that sets __nativeKeyboardVisible.
        fun keyboard(visible: Boolean) = ViewCompat.dispatchApplyWindowInsets(activity.webView,
            WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), visible).build())
        keyboard(true)
        assertTrue(activity.page.scripts.last().startsWith("window.__nativeKeyboardVisible=true;"))
        keyboard(false)
        assertTrue(activity.page.scripts.last().startsWith("window.__nativeKeyboardVisible=false;"))
    }

    @Test
    fun requestLocationAnswersTheFirstFixOrWhyNot() {
        val controller = launch()
        val activity = controller.get()
        // The results are asserted together at the end: denial, location off, a position, a null
        // result reported as timeout, and a pending request reported as cancelled once the
        // activity stops.
        activity.bridge.requestLocation()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        answerPermissions(activity)
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        locationOn(false)
        activity.bridge.requestLocation()
        locationOn()
        PlayServicesLocation.currentLocation = Tasks.forResult(Location("fused").apply { latitude = 37.5; longitude = 127.0 })
        activity.bridge.requestLocation()
        idle()
        PlayServicesLocation.currentLocation = Tasks.forResult(null)
        activity.bridge.requestLocation()
        idle()
        PlayServicesLocation.currentLocation = TaskCompletionSource<Location>().task
        activity.bridge.requestLocation()
        controller.pause().stop()
        assertEquals(listOf("""{"error":"permission_denied"}""", """{"error":"location_off"}""", """{"error":"","lat":37.5,"lon":127}""",
            """{"error":"timeout"}""", """{"error":"cancelled"}"""), activity.page.args("__firstFixResult"))
    }

    @Test
    fun startDriveAsksForPermissionsAndReportsWhyItCannotStart() {
        val activity = launch().get()
        activity.bridge.startDrive()
        // The first request asks for precise, approximate and notification permissions together.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity)
        // Only approximate location granted yields precise_required; with everything granted but
        // location off, location_off.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.bridge.startDrive()
        answerPermissions(activity)
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        locationOn(false)
        activity.bridge.startDrive()
        val errors = activity.page.args("__nativeDriveStartResult").map { org.json.JSONObject(it).getString("error") }
        assertEquals(listOf("permission_denied", "precise_required", "location_off"), errors)
    }

    @Test
    fun stopDriveStopsAudioUnbindsAndStopsTheService() {
        clipsLastTwoSeconds()
        val activity = launch().get()
        val service = startDrive(activity).get()
        activity.bridge.play(playJson("k"))
        idleFor(400)
        activity.bridge.stopDrive()
        idle()
        // Stopping ends the current playback with reason stop_requested, then clears the listener,
        // stops the service and unbinds.
        assertEquals("stop_requested", activity.page.playback().last().getString("reason"))
        assertNull(service.listener)
        assertTrue(shadowOf(app).nextStoppedService.component!!.className.endsWith("DriveForegroundService"))
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun downloadsSaveDataUrlsAndBounceBlobs() {
        val activity = launch().get()
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // Both data downloads write into one stream, hence the endsWith check later; one row id is
        // registered for each of them.
        for (id in 1L..2L) resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), saved)
        val downloads = shadowOf(activity.webView).downloadListener
        downloads.onDownloadStart("data:application/json;base64,eyJhIjoxfQ==", "", "", "application/json", 0)
        assertEquals("{\"a\":1}", saved.toString())
        val values = resolver.insertStatements.last().contentValues
        // Saved under a timestamped tour_guide_drive name with the download's MIME type.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("tour_guide_drive_\\d+\\.json")))
        assertEquals("application/json", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        downloads.onDownloadStart("data:text/plain,a%20b", "", "", "text/plain", 0)
        assertTrue(saved.toString().endsWith("a b"))
        // A blob cannot be read here, so it goes back to the page as a fetch script with the URL's
        // slashes escaped.
        downloads.onDownloadStart("blob:https://app.tourguide.example/9", "", "", "", 0)
        assertTrue(activity.page.scripts.last().contains("fetch(\"blob:https:\\/\\/app.tourguide.example\\/9\")"))
    }

    @Test
    fun backGoesToThePageThenHistoryThenHomeThenTheTask() {
        val activity = launch().get()
        // Sets the page's answer to the back script, presses back and drains the looper.
        fun back(answer: String) { PageWebViewAnswers.next = { answer }; activity.onBackPressed(); idle() }
        // The page handled back itself, so the task stays in front.
        back("\"true\"")
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.page.setCanGoBack(true)
        back("\"history\"")
        assertEquals(1, activity.page.goBackInvocations)
        activity.page.setCanGoBack(false)
        activity.webView.loadUrl("https://app.tourguide.example/terms")
        // Without web history on a non-root page, history answers load the server root.
        back("\"history\"")
        assertEquals("https://app.tourguide.example", activity.page.lastLoadedUrl)
        // The page declines, so the task moves to the back.
        back("\"false\"")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
