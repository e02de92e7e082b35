package ai.nomi.twa.ui.web

import android.webkit.WebViewClient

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
 * An offline device takes precedence over every other reason. A failed host lookup, connection,
 * read or timeout counts as an unreachable host only for Nomi origins. Any other main-frame
 * failure is generic, and subresource failures are ignored.
 */
internal fun networkErrorReason(
    hasInternetConnection: Boolean,
    isForMainFrame: Boolean,
    isNomiOrigin: Boolean,
    errorCode: Int?,
): NetworkErrorReason? = when {
    !hasInternetConnection -> NetworkErrorReason.Offline
    // An offline device is checked first, so it wins even over these error codes.
    isNomiOrigin && errorCode in setOf(
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_TIMEOUT,
        WebViewClient.ERROR_IO,
    ) ->
        NetworkErrorReason.HostUnreachable
    // Subresource failures outside Nomi origins fall through to null and show no error screen.
    isForMainFrame -> NetworkErrorReason.Generic
    else -> null
}
