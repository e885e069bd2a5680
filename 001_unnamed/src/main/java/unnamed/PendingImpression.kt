/*
 * Record of a stored impression URL with its timestamp and attempt count. Equality and hashing use
 * all three fields, so records differ if any one field does.
 */
package unnamed

class PendingImpression(val attempts: Int, val timestamp: Long, val url: String) {
    override fun toString(): String =
        "PendingImpression(timestamp=$timestamp, url=$url, attempts=$attempts)"

    /**
     * Mixes timestamp, url and attempts with multiplier 31, so that equal records hash alike.
     */
    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = result * 31 + url.hashCode()
        result = result * 31 + attempts.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingImpression) return false
        if (timestamp != other.timestamp) return false
        if (url != other.url) return false
        if (attempts != other.attempts) return false
        return true
    }
}
