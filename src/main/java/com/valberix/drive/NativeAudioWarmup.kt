/*
 * A set of reference frames is built once. prefixMs uses it to measure how long a buffer's opening
 * matches that reference, and mutePrefix applies the result to the current route and position.
 */
package com.valberix.drive

import android.media.AudioDeviceInfo

// 참조 오디오의 144바이트 프레임과 일치하는 앞부분 길이를 계산하고, 해당 구간을 음소거할지 판단한다.
class NativeAudioWarmup(reference: ByteArray) {
    /**
     * A trailing partial chunk is dropped, and chunks are lists, so set lookup compares their
     * contents rather than their identity.
     */
    private val frames = reference.asList().chunked(16 * 9).filter { it.size == 16 * 9 }.toSet()

    fun prefixMs(audio: ByteArray): Int {
        var frameStart = 0
        while (frameStart + 16 * 9 <= audio.size) {
            val frame = audio.copyOfRange(frameStart, frameStart + 16 * 9).asList()
            if (frame !in frames) break
            frameStart += 16 * 9
        }
        // Example: 300 bytes whose first two frames match stop at frameStart 288, which gives 2
        // frames and 48 ms.
        return frameStart / (16 * 9) * 24
    }

    companion object {
        /**
         * True only for the built-in earpiece or speaker routes with a position in [0, prefixMs);
         * a null route or a prefixMs of 0 gives false.
         */
        fun mutePrefix(routeType: Int?, positionMs: Int, prefixMs: Int): Boolean =
            routeType in setOf(
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
            ) && positionMs in 0..<prefixMs
    }
}
