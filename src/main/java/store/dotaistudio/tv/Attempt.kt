/*
 * Gives callers a way to run a suspending call and treat any ordinary failure as a null result.
 */
package store.dotaistudio.tv

import java.util.concurrent.CancellationException

/** Runs [block] and returns its result, or null if it throws; cancellation is rethrown. */
internal suspend fun <T> attempt(block: suspend () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    throw e // never swallow cooperative cancellation
} catch (_: Exception) {
    null
}
