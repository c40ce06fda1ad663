/*
 * Keeps a bounded in-memory ledger of audio diagnostic events for one session. observe turns
 * volume snapshots into events only when something has changed or the reason is not a routine
 * poll, and recordDiagnostic admits only whitelisted event types. Both methods share one sequence
 * counter and one buffer, which drops its oldest entries once it passes the limit and counts each
 * drop. Nothing is recorded while the ledger is disabled.
 */
package com.valberix.drive

class NativeAudioDiagnostics(
    private val session: String,
    private val limit: Int = 256,
) {
    /**
     * The id is session:sequence, so ids stay unique within a session.
     */
    data class Event(val id: String, val atMs: Long, val event: String)

    private val buffer = ArrayDeque<Event>()
    var enabled = false
        private set
    /**
     * setEnabled never resets this counter, so ids keep increasing across toggles.
     */
    private var sequence = 0L
    /**
     * This is the baseline for change detection; null means the next observe emits a full
     * snapshot.
     */
    private var previousVolumes: Map<String, String>? = null
    private var previousContext: String? = null
    var dropped = 0
        private set

    /**
     * Returns true only when the state actually flips; passing the current value leaves the
     * buffer, baseline and drop count untouched.
     */
    fun setEnabled(value: Boolean): Boolean {
        if (enabled == value) return false
        enabled = value
        previousVolumes = null
        previousContext = null
        buffer.clear()
        dropped = 0
        return true
    }

    fun observe(atMs: Long, volumes: Map<String, String>, context: String, reason: String): Boolean {
        if (!enabled) return false
        val old = previousVolumes
        // On the first call old is null, so changed is empty; keys present only in the old map are
        // never compared.
        val changed = volumes.keys.filter { old != null && old[it] != volumes[it] }
        // A poll with the same volumes and context is skipped, while any other reason always
        // produces an event.
        if (old != null && changed.isEmpty() && previousContext == context && reason == "poll") return false
        // Example: old {music=5} and new {music=7} give audio_volume_change with
        // changed=music=5->7.
        val status = when {
            old == null -> "audio_volume_snapshot"
            changed.isNotEmpty() -> "audio_volume_change"
            else -> "audio_volume_context"
        }
        val streams = volumes.entries.joinToString(",") { (stream, value) -> "$stream=$value" }
        val changeSummary = changed.joinToString(",") { stream -> "$stream=${old?.get(stream)}->${volumes[stream]}" }
        sequence++
        val event = Event(
            "$session:$sequence", atMs,
            "$status:reason=$reason:streams=$streams:changed=$changeSummary:$context:headunit_source=unobservable"
        )
        buffer.addLast(event)
        // With limit 256, the 257th event drops the oldest one and raises dropped to 1.
        while (buffer.size > limit) {
            buffer.removeFirst()
            dropped++
        }
        // The copy keeps later changes to the caller's map from altering the baseline.
        previousVolumes = volumes.toMap()
        previousContext = context
        return true
    }

    fun events(): List<Event> = buffer.toList()

    // 허용된 native diagnostic 이벤트만 같은 bounded 원장에 넣는다.
    fun recordDiagnostic(atMs: Long, event: String): Event? {
        // Events longer than 2048 characters are refused, not truncated.
        if (!enabled || event.length > 2048) return null
        // The status is the text before the first colon, or the whole string when there is no
        // colon.
        val status = event.substringBefore(':')
        val allowed = setOf(
            "decoder_stall", "decoder_recovered", "decoder_observation", "observer_lag", "media_buffering",
            "audio_queue_timing", "audio_route", "audio_route_error", "play_done", "auto_gap",
            "keepalive_started", "keepalive_dead", "keepalive_restarting", "keepalive_restart_gaveup",
            "focus_regrab", "app_version"
        )
        if (status !in allowed) return null
        sequence++
        val created = Event("$session:$sequence", atMs, event)
        buffer.addLast(created)
        while (buffer.size > limit) {
            buffer.removeFirst()
            dropped++
        }
        return created
    }
}
