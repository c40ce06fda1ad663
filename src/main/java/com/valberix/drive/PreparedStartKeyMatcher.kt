package com.valberix.drive

private class PreparedStartKeyMatcher(private val playKey: String) :
    Function1<Map.Entry<String, Pair<String, Int>>, Boolean> {
    override fun invoke(p1: Map.Entry<String, Pair<String, Int>>): Boolean {
        // Matches only pairs holding this play key with a second value of zero.
        return p1.value.component1() == playKey && p1.value.component2() == 0
    }
}
