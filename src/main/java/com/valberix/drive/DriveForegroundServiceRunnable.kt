package com.valberix.drive

import android.media.MediaPlayer
import kotlin.jvm.internal.Ref

/**
 * Carries the start generation captured when posted; runDelayedStart receives it only when the
 * runnable fires.
 */
private class DriveForegroundServiceRunnable(
    private val service: DriveForegroundService,
    private val player: MediaPlayer,
    private val ticket: Int?,
    private val startedGeneration: Int,
    private val key: Ref.ObjectRef<*>,
    private val text: Ref.ObjectRef<*>,
    private val point: String,
) : Runnable {
    override fun run() {
        DriveForegroundService.runDelayedStart(service, player, ticket, startedGeneration, key, text, point)
    }
}
