package com.valberix.drive

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The web page as the tests play it: records every script the app runs and answers its callbacks. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    var answer: (String) -> String = { "null" }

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
        scripts += script
        super.evaluateJavascript(script, callback)
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(answer(script)) }
    }

    fun calls(function: String) = scripts.filter { it.contains("window.$function(") }
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val MainActivity.webView: WebView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
val MainActivity.page: PageWebView get() = Shadow.extract(webView)
val MainActivity.bridge: TourNativeBridge get() = page.getJavascriptInterface("TourNative") as TourNativeBridge

fun launch(): ActivityController<MainActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

fun locationOn(on: Boolean = true) =
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(on)

/** Starts a drive from the page as Android would: the service is created, started and bound. */
fun startDrive(activity: MainActivity): ServiceController<DriveForegroundService> {
    grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    locationOn()
    val intent = Intent(app, DriveForegroundService::class.java)
    val controller = Robolectric.buildService(DriveForegroundService::class.java, intent).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, DriveForegroundService::class.java), controller.get().onBind(intent),
    )
    activity.bridge.startDrive()
    controller.startCommand(0, 1)
    idle()
    return controller
}
