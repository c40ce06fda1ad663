/*
 * Holds at most one looping static track at a time. start builds the track, fills it and starts
 * it, then reports the result through the callback. stop clears and frees whatever track is held,
 * while isAlive and routedDeviceType read that same field. The field is volatile, so a read from
 * another thread sees the latest assignment.
 */
package com.valberix.drive

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Keeps the audio output awake between clips by looping half a second of silence on an
 * AudioTrack at the device's output rate, or BuildConfig.SAMPLE_RATE_HZ when that is unknown.
 */
class SilentKeepAlive {
    @Volatile private var track: AudioTrack? = null

    val isAlive: Boolean
        get() = track?.let { it.state == AudioTrack.STATE_INITIALIZED && it.playState == AudioTrack.PLAYSTATE_PLAYING } ?: false

    fun start(deviceRate: Int?, onEvent: (String) -> Unit) {
        val rate = deviceRate ?: BuildConfig.SAMPLE_RATE_HZ
        try {
            // Half a second of mono 16-bit audio takes two bytes per frame: at 48,000 Hz that is
            // 24,000 frames and 48,000 zero bytes, and zeroed PCM is silence.
            val frames = rate / 2
            val silence = ByteArray(frames * 2)
            val created = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(silence.size)
                .build()
            // The track is stored before writing and playing, so if a later step throws, the
            // stop() in the catch block can still find and release it.
            track = created
            created.write(silence, 0, silence.size)
            created.setLoopPoints(0, frames, -1)
            created.play()
            // The play state is checked right after play(), so a track that was built but never
            // entered the playing state is reported as not_playing instead of started.
            onEvent(if (isAlive) "keepalive_started:rate=$rate" else "keepalive_dead:not_playing:rate=$rate")
        } catch (e: Exception) {
            stop()
            onEvent("keepalive_dead:start_failed:${e.javaClass.simpleName}")
        }
    }

    fun stop() {
        // The field is cleared first, so isAlive turns false at once. stop() is wrapped because
        // AudioTrack.stop throws on a track that was never initialized, and release must still
        // run.
        val old = track ?: return
        track = null
        runCatching { old.stop() }
        old.release()
    }

    /**
     * Gives null when there is no track or the system has not reported a route.
     */
    fun routedDeviceType(): Int? = track?.routedDevice?.type
}
