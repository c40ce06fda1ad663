/*
 * Formats a map entry as key, x, value; for example, "a" with 3 gives "ax3".
 */
package com.valberix.drive

private object PlaybackConfigFormatter : Function1<Map.Entry<String, Int>, CharSequence> {
    override fun invoke(entry: Map.Entry<String, Int>): CharSequence {
        return "${entry.key}x${entry.value}"
    }
}
