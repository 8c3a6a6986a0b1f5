package app.zallenix.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits 1.5 seconds after a network change, then reconnects on the main thread only if an id is
 * still selected.
 */
private fun ZallenixVpnService.networkChangeBlock(): suspend CoroutineScope.()->Unit = {
    delay(1_500)
    if (selectedId != null) withContext(Dispatchers.Main) { replaceOperation { connect() } }
}
