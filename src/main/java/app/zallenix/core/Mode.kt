/*
 * Connection modes; AUTO defers the choice to ModePolicy.
 */
package app.zallenix.core

enum class Mode {
    AUTO,
    OPENFLUX,
    QWDTT,
    SOCKS5,
    VLESS,
}
