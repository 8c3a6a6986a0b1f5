package app.zallenix.vpn

/**
 * Wraps connect() as a suspend block so it can be passed where an operation lambda is expected.
 */
private fun ZallenixVpnService.connectBlock10(): suspend ()->Unit = { connect() }
