package ai.nomi.twa.ui.web

/**
 * Screens a WebView page failure can end on; at most one is reported per page load.
 */
internal enum class NetworkErrorReason {
    Offline,
    HostUnreachable,
    Generic,
}

/**
 * Picks the error screen shown for a WebView resource failure.
 *
 * An offline device takes precedence over every other reason. -2, -6, -7 and -8 are
 * ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_IO and ERROR_TIMEOUT; they count as an unreachable host
 * only for Nomi origins. Any other main-frame failure is generic, and subresource failures are
 * ignored.
 */
internal fun networkErrorReason(
    hasInternetConnection: Boolean,
    isForMainFrame: Boolean,
    isNomiOrigin: Boolean,
    errorCode: Int?,
): NetworkErrorReason? = when {
    !hasInternetConnection -> NetworkErrorReason.Offline
    // An offline device is checked first, so it wins even over these error codes.
    isNomiOrigin && errorCode in setOf(-2, -6, -8, -7) ->
        NetworkErrorReason.HostUnreachable
    // Subresource failures outside Nomi origins fall through to null and show no error screen.
    isForMainFrame -> NetworkErrorReason.Generic
    else -> null
}
