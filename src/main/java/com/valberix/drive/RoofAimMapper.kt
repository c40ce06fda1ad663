/*
 * Binds one visibility and one point, so that each target passed in is turned into an aim point by
 * visibilityAim, as in a map call over targets.
 */
package com.valberix.drive

private class RoofAimMapper(
    private val visibility: NativePlaybackPolicy.Visibility,
    private val point: NativePlaybackPolicy.Point,
) : Function1<NativePlaybackPolicy.VisibilityTarget, NativePlaybackPolicy.Point> {
    override fun invoke(target: NativePlaybackPolicy.VisibilityTarget): NativePlaybackPolicy.Point {
        return NativePlaybackPolicy.visibilityAim(visibility, target, point)
    }
}
