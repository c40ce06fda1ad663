/*
 * Starts a prepared clip after a delay, but only if the service still holds this same player, the
 * user has not paused, focus is not interrupted and the service still allows this key. On success
 * it clears the key's pending entries, records start timing, reports the start, and then refreshes
 * the media session and the notification. Any exception in these steps is logged and passed to the
 * listener as an error.
 */
package com.valberix.drive

import android.media.MediaPlayer
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

internal class DelayedStartAction(
    private val owner: DriveForegroundService,
    private val preparedPlayer: MediaPlayer,
    private val requestedKey: String,
    private val requestedNotificationText: String,
) : () -> Unit {
        /**
         * Runs later than it was scheduled, so every condition is read from the owner at that
         * moment; the identity check on the player drops the start if another player has replaced
         * this one.
         */
        override fun invoke() {
        // 엔진 조건과 마지막 key/owner 차단을 동시에 확인한 뒤에만 재생한다.
                if (owner.mediaPlayer === preparedPlayer && !owner.userPaused && !owner.focusInterrupted && owner.allowPreparedStart(requestedKey)) {
                    try {
                        owner.startWithWarmup(preparedPlayer, requestedKey)
                        // The pending per-key entries are removed only after the start call
                        // returns, so a failed start leaves them in place.
                        owner.playVisibility.remove(requestedKey)
                        owner.playNamedRegion.remove(requestedKey)
                        owner.playBg.remove(requestedKey)
                        owner.playPhysio.remove(requestedKey)
                        // Set only after startWithWarmup succeeds, so a failure never marks
                        // playback as playing.
                        owner.isPlayingNow = true
                        // One timestamp feeds both the activity and the start fields so they agree
                        // exactly.
                        val startNow = SystemClock.elapsedRealtime()
                        owner.lastAudioActivityMs = startNow
                        owner.playStartRealtimeMs = startNow
                        // Reading the duration can throw in some player states; -1 then marks it
                        // as unknown.
                        owner.expectedDurationMs = try { preparedPlayer.duration } catch (_: Exception) { -1 }
                        // This is a new clip, so the count of focus pauses starts again from zero.
                        owner.focusPauseCountThisClip = 0
                        owner.reportAudioState("started", requestedKey, preparedPlayer)
                        owner.logTiming(requestedKey, "start")
                        owner.updateMediaSessionMetadata(requestedNotificationText)
                        owner.updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
                        owner.updateNotification()
                    } catch (error: Exception) {
                        Log.e("DriveForegroundSvc", "지연 재생 실패")
                        owner.listener?.onAudioError(requestedKey, "delayed_start_failed:${error.message}")
                    }
                }
    }

}
