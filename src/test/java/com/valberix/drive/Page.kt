package com.valberix.drive

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView

/** The web page as the tests play it: records every script the app runs and answers its callbacks. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url, headers)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // As a real WebView does, a script from any thread but the view's own is refused.
        check(Looper.myLooper() == Looper.getMainLooper()) { "WebView called on ${Thread.currentThread().name}" }
        scripts += script
        super.evaluateJavascript(script, callback)
        val answer = PageWebViewAnswers.next(script) ?: return
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(answer) }
    }

    fun calls(function: String) = scripts.filter { it.contains("window.$function(") }

    /** The arguments of each call of a page function the app made, as JSON text. */
    fun args(function: String) = calls(function).map { it.substringAfter("window.$function(").substringBeforeLast(");") }

    fun playback() = args("__nativeAudioPlayback").map(::JSONObject)
}

/** What the page's scripts return to the app's callbacks; null: the page never answers. */
object PageWebViewAnswers {
    var next: (String) -> String? = { "null" }
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T

/** Every clip decodes to two seconds of audio, prepared after 10 ms. */
fun clipsLastTwoSeconds() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 10) }

fun playJson(key: String, extra: String = "") =
    """{"key":"$key","mime":"audio/mpeg","b64":"AAECAwQFBgcICQ==","title":"Clip $key"$extra}"""

/** The service's media session callback, as the system calls it for a controller's play, pause and stop. */
fun sessionCallback(service: DriveForegroundService): MediaSession.Callback {
    val session = service.field<MediaSessionCompat>("mediaSession").mediaSession as MediaSession
    return session.field<Any>("mCallback").field("mCallback")
}

/** Hands a fix to the service's location callback, as Google Play services would. */
fun fix(service: DriveForegroundService, lat: Double, lon: Double, speed: Float = 10f, bearing: Float = 0f) {
    val location = Location("fused").apply {
        latitude = lat; longitude = lon; this.speed = speed; this.bearing = bearing; accuracy = 5f; time = System.currentTimeMillis()
    }
    service.field<LocationCallback>("locationCallback").onLocationResult(LocationResult.create(listOf(location)))
}

val MainActivity.webView: WebView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
val MainActivity.page: PageWebView get() = Shadow.extract(webView)
val MainActivity.bridge: TourNativeBridge get() = page.getJavascriptInterface("TourNative") as TourNativeBridge

fun launch(): ActivityController<MainActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Android's answer to the activity's pending permission request, with the permissions as granted now. */
fun answerPermissions(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
    Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
        .also { it.isAccessible = true }.invoke(activity, request.requestCode, data)
}

fun locationOn(on: Boolean = true) =
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(on)

private val drives = mutableListOf<ServiceController<DriveForegroundService>>()

/** Destroys the services the test started, as the end of the process would. */
fun endDrives() {
    drives.forEach { runCatching { it.destroy() } }
    drives.clear()
    PageWebViewAnswers.next = { "null" }
}

/** Starts a drive from the page as Android would: the service is created, started and bound. */
fun startDrive(activity: MainActivity): ServiceController<DriveForegroundService> {
    grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    locationOn()
    val intent = Intent(app, DriveForegroundService::class.java)
    val controller = Robolectric.buildService(DriveForegroundService::class.java, intent).create().also { drives += it }
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, DriveForegroundService::class.java), controller.get().onBind(intent),
    )
    activity.bridge.startDrive()
    controller.startCommand(0, 1)
    idle()
    return controller
}
