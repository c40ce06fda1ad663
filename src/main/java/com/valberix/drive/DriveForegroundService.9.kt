/*
 * Runs a foreground driving-guide service that owns a media session, a media-style notification
 * with one play/pause action, and a fused location subscription. Each location fix is projected
 * onto contractLine through NativePlaybackPolicy. The resulting pose marks queued contract events
 * as due, and the fix then goes to the listener and the auto-play check. Transport callbacks and
 * the notification's toggle intent both lead back into this service. setupMediaSession must run
 * before any notification or session update, because mediaSession is lateinit.
 */
package com.valberix.drive

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import org.json.JSONObject

class DriveForegroundService : Service() {

    /**
     * Last projected pose. Its heading and s are passed to the next projection as fallbacks, and
     * null means no fix has been projected yet.
     */
    private var autoPose: NativePlaybackPolicy.Pose? = null
    /**
     * Monotonic time from elapsedRealtime, unaffected by wall-clock changes.
     */
    private var autoPoseAt: Long = 0L
    private var diagnosticSessionState: Int = 0
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Volatile so that a write from another thread is seen by buildNotification, where it picks
     * the toggle icon and label.
     */
    @Volatile internal var isPlayingNow: Boolean = false
    private var listener: Listener? = null

    private var locationCallback: LocationCallback? = null
    private lateinit var mediaSession: MediaSessionCompat
    private var currentTitle: String = ""

    /**
     * Iterated in insertion order on every fix to stamp due times.
     */
    private val contractQueue = LinkedHashMap<String, ContractEvent>()
    /**
     * Samples that poses are projected onto; null is passed to project unchanged.
     */
    private var contractLine: List<NativePlaybackPolicy.Sample>? = null

    /**
     * Play, pause and stop from external controllers call resumeAudio, pauseAudio and stopAudio.
     * The session is activated and stored so that the notification can use its token.
     */
    private fun setupMediaSession() {
        val compat = MediaSessionCompat(this, "TourGuideSession")
        compat.setPlaybackToLocal(AudioManager.STREAM_MUSIC)
        compat.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { resumeAudio() }
            override fun onPause() { pauseAudio() }
            override fun onStop() { stopAudio() }
        })
        compat.isActive = true
        mediaSession = compat
    }

    internal fun updateMediaSessionMetadata(title: String) {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "투어 가이드")
            .build()
        mediaSession.setMetadata(metadata)
    }

    /**
     * All four transport actions are advertised whatever the state, with an unknown position and
     * speed 1.0. A diagnostic sample tagged session_state is then taken.
     */
    internal fun updateMediaSessionState(state: Int) {
        diagnosticSessionState = state
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP)
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .build()
        mediaSession.setPlaybackState(playbackState)
        sampleAudioDiagnostics(reason = "session_state")
    }

    // ── 알림 ──
    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "투어 가이드 주행", NotificationManager.IMPORTANCE_LOW)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
     * FLAG_IMMUTABLE is added on Android 12 and later, where a mutability flag is required.
     */
    private fun togglePendingIntent(): PendingIntent {
        val intent = Intent(this, DriveForegroundService::class.java).apply { action = ACTION_TOGGLE_PLAY_PAUSE }
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0))
    }

    private fun buildNotification(): Notification {
        val title = if (currentTitle.isNotEmpty()) currentTitle else "주행 안내 대기 중"
        val icon = if (isPlayingNow) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val text = if (isPlayingNow) "일시정지" else "재생"

        val toggleAction = NotificationCompat.Action(icon, text, togglePendingIntent())

        // The small icon is always the play glyph, and only the action shows state. Compact view
        // index 0 is the single toggle action.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("투어 가이드")
            .setContentText(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(toggleAction)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0))
            .build()
    }

    /**
     * Reposting under the same NOTIFICATION_ID replaces the shown notification, and
     * setOnlyAlertOnce keeps updates silent.
     */
    internal fun updateNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification())
    }

    // ── 위치 (PRIORITY_HIGH_ACCURACY + 1초 업데이트) ──
    private fun startLocationUpdates() {
        // At most one callback is registered. A repeat call returns early, so stopLocationUpdates
        // must run first before registering again.
        if (locationCallback != null) {
            Log.d("DriveForegroundSvc", "위치 업데이트 이미 등록됨 — 재등록 건너뜀")
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w("DriveForegroundSvc", "ACCESS_FINE_LOCATION 없음 — 위치 업데이트를 건너뜀")
            return
        }
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // The fix bearing is used only when speed is absent or at least 2.0 m/s. For
                // example, at 1.5 m/s the previous pose heading is kept, while at 3.0 m/s the fix
                // bearing is used.
                autoPose = NativePlaybackPolicy.project(
                    NativePlaybackPolicy.Point(loc.latitude, loc.longitude),
                    contractLine,
                    if (loc.hasSpeed()) loc.speed.toDouble() else 0.0,
                    if (loc.hasBearing() && (!loc.hasSpeed() || loc.speed >= 2.0f)) loc.bearing.toDouble() else autoPose?.heading,
                    autoPose?.s
                )
                autoPoseAt = SystemClock.elapsedRealtime()

                val currentPose = autoPose
                if (currentPose != null) {
                    for (event in contractQueue.values) {
                        // An event is due once pose s reaches boundaryS, or s when boundaryS is
                        // null. For example, event s 120 and pose s 125 stamps dueAt with
                        // wall-clock time. Only a null dueAt is stamped, so the first crossing is
                        // kept.
                        if (event.cursor.dueAt == null &&
                            currentPose.s >= (event.cursor.event.boundaryS ?: event.cursor.event.s)) {
                            event.cursor.dueAt = System.currentTimeMillis()
                        }
                    }
                }

                // Missing speed or bearing is sent as 0f, so receivers cannot tell an absent value
                // from zero.
                getListener()?.onLocation(loc.latitude, loc.longitude, loc.accuracy, if (loc.hasSpeed()) loc.speed else 0f, if (loc.hasBearing()) loc.bearing else 0f, loc.time)
                // 자동 재생 판단
                maybeAutoPlay(loc.latitude, loc.longitude)
            }
        }
        // Callbacks arrive on the main looper, so the pose and queue updates run on the main
        // thread.
        fusedLocationClient.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        // Clearing the reference lets startLocationUpdates register again.
        locationCallback = null
    }

    // Timing logs are not recorded.
    internal fun logTiming(key: String, event: String) {}

    companion object {
        const val CHANNEL_ID = "tour_guide_drive"
        const val NOTIFICATION_ID = 42
        const val ACTION_TOGGLE_PLAY_PAUSE = "com.valberix.drive.action.TOGGLE_PLAY_PAUSE"

        /**
         * Volatile so that isRunning() sees the latest value from any thread.
         */
        @Volatile
        private var isRunning: Boolean = false

        fun isRunning(): Boolean = isRunning
    }

    /**
     * In-process clients that bind receive the service instance directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DriveForegroundService = this@DriveForegroundService
    }

    /**
     * Callbacks toward the bound client; onLocation is called on every fix.
     */
    interface Listener {
        fun onAudioEnded(key: String)

        fun onAudioError(key: String, msg: String)

        fun onAudioPlayback(json: String)

        fun onAutoPlayed(key: String)

        fun onAutoProgress(json: String)

        fun onLocation(lat: Double, lon: Double, accuracy: Float, speedMps: Float, heading: Float, tsMs: Long)

        fun onNativeDiag(event: String)
    }

    private data class ContractAudio(
        val mime: String,
        val b64: String,
        val url: String
    )

    /**
     * Pairs a JSON row with its playback cursor, whose dueAt the location callback sets; parts
     * holds audio under Int keys.
     */
    private data class ContractEvent(
        val row: JSONObject,
        val cursor: NativePlaybackPolicy.Cursor,
        val parts: MutableMap<Int, ContractAudio> = mutableMapOf()
    )

    private data class AutoClip(
        val key: String,
        val mime: String,
        val b64: String,
        val title: String,
        val lat: Double,
        val lon: Double,
        val radiusM: Double
    )
}
