package app.zallenix.vpn

import app.zallenix.core.Diagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs the operation. Cancellation is rethrown so it is never reported as a failure. Any other
 * exception is recorded, and the service shuts down with a public error status only if the
 * coroutine is still active. stopSelf is given commandStartId, so it applies to that start
 * command.
 */
private fun ZallenixVpnService.replaceOperationBlock(block: suspend ()->Unit, commandStartId: Int): suspend ()->Unit = {
    try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Record the failure, then stop only if this operation has not been cancelled meanwhile
        Diagnostics.record(Diagnostics.Event.FAILED, requestedMode, Diagnostics.errorCode(e)); currentCoroutineContext().ensureActive()
        shutdown(); ZallenixVpnService.mutableStatus.value = VpnStatus(error = e.publicError()); stopSelf(commandStartId)
    }
}
