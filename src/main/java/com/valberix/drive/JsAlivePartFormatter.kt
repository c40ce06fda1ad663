/*
 * Formats a map entry as key=value, for use as a joinToString transform.
 */
package com.valberix.drive

private class JsAlivePartFormatter : Function1<Map.Entry<String, Int>, CharSequence> {
    override fun invoke(entry: Map.Entry<String, Int>): CharSequence {
        return "${entry.key}=${entry.value}"
    }
}
