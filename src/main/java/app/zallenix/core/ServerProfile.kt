/*
 * Immutable server connection settings; groupId defaults to id, options to "{}".
 */
package app.zallenix.core

data class ServerProfile(val id: String, val name: String, val host: String, val port: Int, val mode: Mode, val source: String, val groupId: String = id, val options: String = "{}")
