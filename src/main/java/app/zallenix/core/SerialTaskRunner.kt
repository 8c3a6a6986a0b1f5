/*
 * Runs suspend blocks on the given scope one at a time: replace cancels the previous job before
 * launching the next, and close blocks later replacements.
 */
package app.zallenix.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SerialTaskRunner(private val scope: CoroutineScope) {
    private val mutex = Mutex()
    private var current: Job? = null
    private var closed = false

    @Synchronized
    fun replace(block: suspend () -> Unit) {
        if (closed) return
        current?.cancel()
        current = scope.launch { mutex.withLock { block() } }
    }

    @Synchronized
    fun close(cleanup: () -> Unit) {
        if (closed) return
        closed = true
        current?.cancel()
        scope.launch {
            // The mutex makes cleanup wait until a cancelled block releases it, and the scope is
            // cancelled even if cleanup throws.
            try { mutex.withLock { cleanup() } } finally { scope.cancel() }
        }
    }
}
