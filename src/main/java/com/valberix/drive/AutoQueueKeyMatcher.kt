package com.valberix.drive

private class AutoQueueKeyMatcher(
    private val autoKey: String,
    private val service: DriveForegroundService,
) : Function1<DriveForegroundService.AutoClip, Boolean> {
    override fun invoke(p1: DriveForegroundService.AutoClip): Boolean {
        // Accepts the bare key or the current-generation form, e.g. autoGen 3 and key k give
        // auto3_k.
        return p1.key == autoKey || p1.key == "auto" + service.autoGen + "_" + autoKey
    }
}
