package app.zallenix.vpn

/**
 * Same wrapper as the other connect block, returning a lambda that calls connect() when invoked.
 */
private fun ZallenixVpnService.connectBlock7(): suspend ()->Unit = { connect() }
