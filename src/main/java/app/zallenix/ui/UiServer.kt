/*
 * Holds one server entry as immutable values, with data-class equality and copy.
 */
package app.zallenix.ui

data class UiServer(
    val id: String,
    val name: String,
    val subtitle: String,
)
