/*
 * Exception with a numeric code that Diagnostics.errorCode passes through unchanged.
 */
package app.zallenix.core

class ConnectionFailure(val code: Int, message: String) : Exception(message)
