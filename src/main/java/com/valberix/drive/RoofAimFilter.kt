/*
 * Keeps only visibility targets that have at least one roof.
 */
package com.valberix.drive

private object RoofAimFilter :
    Function1<NativePlaybackPolicy.VisibilityTarget, Boolean> {
    override fun invoke(target: NativePlaybackPolicy.VisibilityTarget): Boolean {
        return target.roofs.isNotEmpty()
    }
}
