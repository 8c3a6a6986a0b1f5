package app.zallenix.vpn

import kotlinx.coroutines.CoroutineScope

/**
 * Runs closeEngine() as a coroutine-scoped block, for callers that launch it in a scope.
 */
private fun ZallenixVpnService.closeEngineBlock(): suspend CoroutineScope.()->Unit = { closeEngine() }
