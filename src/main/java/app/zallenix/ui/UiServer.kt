package app.zallenix.ui

/**
 * Data class equality compares id, name and subtitle together.
 */
public data class UiServer(
    public val id: String,
    public val name: String,
    public val subtitle: String,
)
