package ai.nomi.twa.ui.web

/**
 * Screens a WebView page failure can end on; at most one is reported per page load.
 */
internal enum class NetworkErrorReason {
    Offline,
    HostUnreachable,
    Generic,
}
