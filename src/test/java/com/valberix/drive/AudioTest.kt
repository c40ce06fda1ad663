/*
 * Robolectric tests of native clip playback driven through the bridge. The inputs are page calls,
 * audio-focus changes, the notification action and media-session transport calls, and each test
 * then checks the playback reports, errors and diagnostics the page receives. idleFor advances the
 * looper clock, so the asserted states depend on the delays chosen. With two-second clips, 400 ms
 * is enough for a clip to be written and started, and 2,100 ms carries it past its end.
 */
package com.valberix.drive

import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class AudioTest {
    @After fun tearDown() = endDrives()

    private lateinit var activity: MainActivity
    /**
     * This is a getter, so the shadow is fetched again on every access and always reflects the
     * latest focus request.
     */
    private val audioManager get() = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    @Before
    fun setUp() {
        // Clip length is set before launch, so it applies to every player the service creates
        // during the test.
        clipsLastTwoSeconds()
        activity = launch().get()
    }

    /**
     * Returns the state field of each playback report, in the order the reports arrived.
     */
    private fun states() = activity.page.playback().map { it.getString("state") }

    @Test
    fun playWritesTheClipStartsItAndReportsItsEnd() {
        startDrive(activity)
        activity.bridge.play(playJson("k1"))
        idleFor(400)
        assertTrue(File(app.cacheDir, "tour_native_audio_k1.mp3").exists())
        assertNotNull(audioManager.lastAudioFocusRequest)
        assertEquals(listOf("started"), states())
        idleFor(2_100)
        assertEquals(listOf("started", "completed"), states())
        val ids = activity.page.playback().map { it.getLong("native_id") }
        // Each playback report gets a larger native_id than the one before it.
        assertTrue(ids[1] > ids[0])
        assertEquals(listOf("\"k1\""), activity.page.args("__nativeAudioEnded"))
    }

    @Test
    fun playErrorsReachThePage() {
        // No drive has been started yet, so play fails with service_not_running.
        activity.bridge.play(playJson("early"))
        idle()
        assertEquals(listOf("\"early\", \"service_not_running\""), activity.page.args("__nativeAudioError"))

        startDrive(activity)
        // The next focus request is refused, so the clip never starts and the page gets
        // audio_focus_denied.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        activity.bridge.play(playJson("denied"))
        idle()
        assertTrue(activity.page.args("__nativeAudioError").contains("\"denied\", \"audio_focus_denied\""))

        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        // The media error fires 500 ms into the clip with what 1 and extra -1004. Both codes
        // appear in the error text, and the last playback report gives media_error as its reason.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 10).apply { scheduleErrorAtOffset(500, 1, -1004) } }
        activity.bridge.play(playJson("broken"))
        idleFor(1_000)
        assertTrue(activity.page.args("__nativeAudioError").contains("\"broken\", \"media_error(1,-1004)\""))
        assertEquals("media_error", activity.page.playback().last().getString("reason"))
    }

    @Test
    fun aPreparedPreloadIsPromotedAndAnotherUrlPlaysFresh() {
        startDrive(activity)
        activity.bridge.preload("""{"url":"https://a/1.mp3","mime":"audio/mpeg","b64":"AAEC"}""")
        idleFor(100)
        // The URL matches the preload, so the prepared player is promoted and no cache file is
        // written for the key pre.
        activity.bridge.play(playJson("pre", ""","url":"https://a/1.mp3""""))
        idle()
        assertEquals("started", activity.page.playback().single().getString("state"))
        assertFalse(File(app.cacheDir, "tour_native_audio_pre.mp3").exists())

        activity.bridge.preload("""{"url":"https://a/2.mp3","mime":"audio/mpeg","b64":"AAEC"}""")
        // The preload is for URL 2 but the clip asks for URL 3, so the clip is written to the
        // cache and played fresh. The running clip is stopped, and the fresh clip's start report
        // carries the reason prepared.
        activity.bridge.play(playJson("fresh", ""","url":"https://a/3.mp3""""))
        idleFor(400)
        assertTrue(File(app.cacheDir, "tour_native_audio_fresh.mp3").exists())
        assertEquals(listOf("started", "stopped", "started"), states())
        assertEquals("prepared", activity.page.playback().last().getString("reason"))
    }

    @Test
    fun pageNotificationAndMediaSessionControlPlayback() {
        val controller = startDrive(activity)
        val service = controller.get()
        activity.bridge.play(playJson("k"))
        idleFor(400)
        activity.bridge.pause()
        idle()
        assertEquals("user_pause", activity.page.playback().last().getString("reason"))
        activity.bridge.resume()
        idle()
        assertEquals("resumed", states().last())

        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(42)
        // The first notification action is delivered as a start command, which pauses the clip.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        idle()
        assertEquals("paused", states().last())

        val transport = sessionCallback(service)
        transport.onPlay()
        idle()
        assertEquals("resumed", states().last())
        transport.onPause()
        idle()
        assertEquals("paused", states().last())
        // The page resumes playback before onStop, so the stop applies to a clip that is playing
        // and is reported as stop_requested.
        activity.bridge.resume()
        idle()
        transport.onStop()
        idle()
        assertEquals("stop_requested", activity.page.playback().last().getString("reason"))
        activity.bridge.stop()
        idle()
        // A stop from the page releases the player and clears the service's mediaPlayer.
        assertEquals(null, service.mediaPlayer)
    }

    @Test
    fun finishStoryReleasesFocusOnlyForTheFinishedCurrentClip() {
        startDrive(activity)
        activity.bridge.play(playJson("story"))
        idleFor(400)
        // Finishing the current key while it still plays keeps focus. After the clip ends,
        // finishing a different key still keeps focus, and only finishing the same key abandons
        // it.
        activity.bridge.finishStory("story")
        idle()
        assertEquals(null, audioManager.lastAbandonedAudioFocusRequest)
        idleFor(2_100)
        activity.bridge.finishStory("other")
        idle()
        assertEquals(null, audioManager.lastAbandonedAudioFocusRequest)
        activity.bridge.finishStory("story")
        idle()
        assertNotNull(audioManager.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun focusLossesPauseResumeAndRegrab() {
        startDrive(activity)
        activity.bridge.play(playJson("k"))
        idleFor(400)
        val focus = audioManager.lastAudioFocusRequest.listener
        // A transient loss pauses the clip with reason audio_focus_loss, and regaining focus
        // resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        idle()
        assertEquals("audio_focus_loss", activity.page.playback().last().getString("reason"))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertEquals("resumed", states().last())

        // Each regrab makes a new focus request, so the listener is read again every time. Each of
        // the first three permanent losses is met by a successful regrab, and playback stays
        // resumed.
        repeat(3) { audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); idle() }
        assertEquals("resumed", states().last())
        assertEquals(3, activity.page.args("__nativeDiag").count { it.contains("focus_regrab:ok") })
        // On the fourth permanent loss there is no regrab: the clip pauses and the page gets
        // audio_focus_lost.
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idle()
        assertEquals("paused", states().last())
        assertTrue(activity.page.args("__nativeAudioError").contains("\"k\", \"audio_focus_lost\""))
    }

    @Test
    fun keepAliveStartsWithTheServiceAndIsRestartedAtMostThreeTimes() {
        val service = startDrive(activity).get()
        val diags = { activity.page.args("__nativeDiag").joinToString("\n") }
        assertTrue(diags().contains("keepalive_started:rate="))
        // The keep-alive is stopped four times, with 30 s between stops. The diagnostics must show
        // a third restart, no fourth restart, and a give-up message.
        repeat(4) {
            service.field<SilentKeepAlive>("silentKeepAlive").stop()
            idleFor(30_000)
        }
        assertTrue(diags().contains("keepalive_restarting:3"))
        assertFalse(diags().contains("keepalive_restarting:4"))
        assertTrue(diags().contains("keepalive_restart_gaveup"))
    }

    @Test
    fun aLeadInThatMatchesTheReferenceStartsMutedOnTheSpeaker() {
        // The routed device is set on ShadowAudioTrack so the keep-alive track reports the
        // built-in speaker.
        ShadowAudioTrack.setRoutedDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build())
        val service = startDrive(activity).get()
        // The clip starts with the first 432 bytes of the bundled reference asset, followed by 500
        // filler bytes, so its lead-in matches the reference.
        val lead = app.assets.open("lead_noise_reference.mp3").use { it.readBytes() }.copyOf(3 * 144)
        val clip = android.util.Base64.encodeToString(lead + ByteArray(500) { 7 }, android.util.Base64.NO_WRAP)
        activity.bridge.play("""{"key":"warm","mime":"audio/mpeg","b64":"$clip"}""")
        // The loop advances the clock in 5 ms steps until the player is playing, so the volume is
        // checked at the first moment of playback.
        while (service.mediaPlayer?.isPlaying != true) idleFor(5)
        val player = shadowOf(service.mediaPlayer as MediaPlayer)
        // The lead-in starts muted at volume 0 and is back at full volume 100 ms later.
        assertEquals(0f, player.leftVolume)
        idleFor(100)
        assertEquals(1f, player.leftVolume)
    }
}
