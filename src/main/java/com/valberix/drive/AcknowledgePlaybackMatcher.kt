package com.valberix.drive

import org.json.JSONObject

internal class AcknowledgePlaybackMatcher(private val pressId: Long) : Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean {
        // Parses each string as JSON; a missing or non-numeric native_id throws JSONException.
        return JSONObject(p1).getLong("native_id") == pressId
    }
}
