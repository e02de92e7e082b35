/*
 * Intercepts WebView navigations to the app host's completion path and reports a session id and
 * optional status through a callback instead of loading them.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.ui.common.AccompanistWebViewClient
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView

private class DiditVerificationWebViewClient(
    private val appHost: String,
    private val expectedSessionId: String,
    private val onCompleted: (
        verificationSessionId: String,
        status: String?,
    ) -> Unit,
) : AccompanistWebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest?,
    ): Boolean {
        // A null request or URL returns false, so the WebView loads normally.
        val uri = request?.url?.normalizeScheme() ?: return false
        val path = uri.path.orEmpty()

        if (uri.host != appHost) return false
        if (!path.startsWith("/age-verification/didit-complete")) return false

        // A missing or blank verificationSessionId parameter falls back to expectedSessionId; for
        // example, "?status=approved" reports expectedSessionId with "approved", while status is
        // null when absent.
        onCompleted(
            uri.getQueryParameter("verificationSessionId")?.takeIf { it.isNotBlank() } ?: expectedSessionId,
            uri.getQueryParameter("status"),
        )
        // Returning true keeps the WebView from loading the completion URL.
        return true
    }
}
