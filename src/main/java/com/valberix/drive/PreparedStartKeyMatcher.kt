/*
 * Matches entries whose pair holds the given play key and a second value of exactly 0.
 */
package com.valberix.drive

private class PreparedStartKeyMatcher(private val playKey: String) :
    Function1<Map.Entry<String, Pair<String, Int>>, Boolean> {
    override fun invoke(entry: Map.Entry<String, Pair<String, Int>>): Boolean {
        return entry.value.first == playKey && entry.value.second == 0
    }
}
