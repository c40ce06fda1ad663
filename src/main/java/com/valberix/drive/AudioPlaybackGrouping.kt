/*
 * Groups audio playback configurations by a key built from the usage and content type of their
 * audio attributes, so callers can count or fold configurations of the same kind together.
 */
package com.valberix.drive

import android.media.AudioPlaybackConfiguration

private class AudioPlaybackGrouping(private val configurations: Iterable<AudioPlaybackConfiguration>) :
    Grouping<AudioPlaybackConfiguration, String> {
    override fun sourceIterator(): Iterator<AudioPlaybackConfiguration> {
        return configurations.iterator()
    }

    override fun keyOf(element: AudioPlaybackConfiguration): String {
        // The key is the two integer codes joined by a slash; for example, usage 1 and content
        // type 2 give "1/2".
        return element.audioAttributes.usage.toString() + "/" + element.audioAttributes.contentType.toString()
    }
}
