/*
 * Declares the five environment categories as plain enum constants with no behavior.
 */
package app.zallenix.core

enum class Environment { ALLOWLIST_LIKELY, QWDTT_REQUIRED, GENERAL_ACCESS, NO_INTERNET, UNKNOWN }
