/*
 * Maps each page call onto the matching MainActivity handler. Every method except autoState and
 * log posts its handler to the UI thread and returns without waiting, so the page gets no result
 * and no error back from those calls. autoState returns its string straight to the calling page
 * thread. log writes to logcat on the thread it was called on.
 */
package com.valberix.drive

import android.util.Log
import android.webkit.JavascriptInterface

/**
 * The page's window.TourNative. Page calls arrive on a WebView background thread, so each one is
 * handed to the UI thread, except autoState, which reads the service's volatile snapshot.
 */
class TourNativeBridge(private val activity: MainActivity) {
    /**
     * runOnUiThread runs the action at once when already on the UI thread, and otherwise posts it
     * to the UI thread's queue.
     */
    private fun ui(action: () -> Unit) = activity.runOnUiThread(action)

    @JavascriptInterface fun play(json: String) = ui { activity.handlePlay(json) }
    @JavascriptInterface fun preload(json: String) = ui { activity.handlePreload(json) }
    @JavascriptInterface fun stop() = ui { activity.handleStop() }
    @JavascriptInterface fun pause() = ui { activity.handlePause() }
    @JavascriptInterface fun resume() = ui { activity.handleResume() }
    @JavascriptInterface fun finishStory(key: String) = ui { activity.finishStoryFromWeb(key) }
    @JavascriptInterface fun startDrive() = ui { activity.startDriveFromWeb() }
    @JavascriptInterface fun stopDrive() = ui { activity.stopDriveFromWeb() }
    @JavascriptInterface fun requestLocation() = ui { activity.requestLocationFromWeb() }
    @JavascriptInterface fun promptServer() = ui { activity.promptServerFromWeb() }
    @JavascriptInterface fun enqueueAuto(json: String) = ui { activity.handleEnqueueAuto(json) }
    @JavascriptInterface fun dropAuto(key: String) = ui { activity.dropAutoFromWeb(key) }
    @JavascriptInterface fun noteJsAlive() = ui { activity.noteJsAliveFromWeb() }
    @JavascriptInterface fun acknowledgePlayback(id: Long, usage: String) = ui { activity.acknowledgePlaybackFromWeb(id, usage) }
    /**
     * A JavascriptInterface return value goes back to the page synchronously, so this call blocks
     * the script until the snapshot string is built.
     */
    @JavascriptInterface fun autoState(): String = activity.autoStateFromWeb()
    @JavascriptInterface fun configureAuto(json: String) = ui { activity.configureAutoFromWeb(json) }
    @JavascriptInterface fun enqueueAutoPart(json: String) = ui { activity.enqueueAutoPartFromWeb(json) }
    @JavascriptInterface fun claimAuto(json: String) = ui { activity.claimAutoFromWeb(json) }
    /**
     * No UI-thread hop is needed here, since android.util.Log can be called from any thread.
     */
    @JavascriptInterface fun log(message: String) { Log.i("TourNative", message) }
}
