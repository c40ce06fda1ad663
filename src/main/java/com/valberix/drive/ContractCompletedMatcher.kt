/*
 * Selects contract entries whose cursor is completed and whose map key is among the played keys;
 * an entry that meets only one of these is rejected.
 */
package com.valberix.drive

private class ContractCompletedMatcher(private val playedKeys: Set<String>) :
    Function1<Map.Entry<String, DriveForegroundService.ContractEvent>, Boolean> {
    override fun invoke(entry: Map.Entry<String, DriveForegroundService.ContractEvent>): Boolean {
        return entry.value.cursor.completed && entry.key in playedKeys
    }
}
