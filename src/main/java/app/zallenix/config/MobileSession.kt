/*
 * Holds the endpoint, 64-hex token and account that MobileAuth returns.
 */
package app.zallenix.config

data class MobileSession(val endpoint: String, val token: String, val account: String)
