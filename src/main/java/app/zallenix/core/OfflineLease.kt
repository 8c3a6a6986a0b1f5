package app.zallenix.core

object OfflineLease {
    fun allowed(issued: Long, expires: Long, downloaded: Long, wall: Long, elapsedSeconds: Long?): Boolean {
        // Leases longer than a day are rejected, as is a wall clock more than 300 seconds before
        // the download time.
        if (expires <= issued || expires > issued + 86_400 || wall < downloaded - 300) return false
        // A non-negative elapsed time counted from issue guards against the wall clock being set back.
        val monotonic = elapsedSeconds?.takeIf { it >= 0 }?.plus(issued)
        // Taking the later clock means setting either one back cannot extend the lease.
        val now = maxOf(wall, monotonic ?: wall)
        return expires > now
    }
}
