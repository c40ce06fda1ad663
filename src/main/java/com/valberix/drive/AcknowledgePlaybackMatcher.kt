/*
 * Predicate that is true when a JSON string's native_id equals the given press id; malformed JSON
 * or a missing native_id throws instead of returning false.
 */
package com.valberix.drive

import org.json.JSONObject

internal class AcknowledgePlaybackMatcher(private val pressId: Long) : Function1<String, Boolean> {
    override fun invoke(json: String): Boolean {
        return JSONObject(json).getLong("native_id") == pressId
    }
}
