/*
 * Predicate that finds an auto clip whose key equals the given key, either as is or with the
 * service's current auto generation prefix.
 */
package com.valberix.drive

private class AutoQueueKeyMatcher(
    private val autoKey: String,
    private val service: DriveForegroundService,
) : Function1<DriveForegroundService.AutoClip, Boolean> {
    override fun invoke(clip: DriveForegroundService.AutoClip): Boolean {
        // With autoGen 3 and autoKey "x", both "x" and "auto3_x" match, and a clip from an older
        // generation such as "auto2_x" does not.
        return clip.key == autoKey || clip.key == "auto" + service.autoGen + "_" + autoKey
    }
}
