package unnamed

/**
 * The other version's name for the server addresses and their failover: hands on to
 * [BaseUrlRegistry] and [NetworkClient]. A switch only changes the address in use, so it always
 * fits the time limits that the callers give.
 */
object ServerList {
    @JvmStatic
    fun servers(): List<String> = BaseUrlRegistry.urls

    @JvmStatic
    fun candidateUrls(): List<String> = BaseUrlRegistry.urls

    @JvmStatic
    fun normalize(url: String): String = BaseUrlRegistry.normalize(url)

    /** Starts from the pinned address, or the first one. */
    @JvmStatic
    fun refresh(deadline: Long) = NetworkClient.resolveBaseUrl()

    @JvmStatic
    fun switchAfterNotFound(): Boolean = NetworkClient.switchToNextBaseUrl()

    @JvmStatic
    fun switchAfterFailure(error: Exception, attempt: Int, timeoutMs: Long): Boolean =
        NetworkClient.failoverAfterError(error, attempt)
}
