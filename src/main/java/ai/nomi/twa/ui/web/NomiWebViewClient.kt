/*
 * Keeps a WebView on one web origin and reports page failures to the host UI. Each page start
 * clears the per-page failure flag, stops any page outside the origin, and signs out when the
 * sign-in page is reached. Resource and HTTP errors go through fail, which reports at most one
 * NetworkErrorReason per page load. Links inside the origin stay in the WebView, while web links
 * and tapped mailto or tel links open in another app. HTTP auth challenges reach onStagingHttpAuth
 * only when isStagingHttpAuth accepts the host and realm; the default callback cancels them.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.ui.common.AccompanistWebViewClient
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast
import io.sentry.android.core.SentryLogcatAdapter

internal class NomiWebViewClient(
    private val origin: WebOrigin,
    private val onPageError: (NetworkErrorReason) -> Unit,
    private val onSignOut: () -> Unit,
    private val onPageStarted: () -> Unit,
    private val hasInternetConnection: () -> Boolean,
    private val onStagingHttpAuth: (StagingHttpAuthRequest) -> Unit = { it.cancel() },
) : AccompanistWebViewClient() {
    // Set by fail and cleared in onPageStarted, so several errors on one page, such as a
    // main-frame 404 followed by a subresource timeout, produce a single onPageError call.
    private var reportedFailure = false
    // Only ever set to true in this class, so onSignOut runs at most once per client instance.
    private var signingOut = false

    /**
     * HTTP authentication is only answered for the staging origin; every other request is
     * cancelled.
     */
    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String,
    ) {
        if (!isStagingHttpAuth(origin, host, realm)) {
            handler.cancel()
            return
        }
        onStagingHttpAuth(
            object : StagingHttpAuthRequest {
                // Read once, when the wrapper is built; false means the WebView's stored
                // credentials for this challenge should not be reused, which StagingHttpAuth
                // treats as a rejection.
                override val canReuseCredentials: Boolean = handler.useHttpAuthUsernamePassword()

                override fun proceed(username: String, password: String) {
                    handler.proceed(username, password)
                }

                override fun cancel() = handler.cancel()
            },
        )
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Cleared before the origin check so a failure reported for the previous page cannot
        // suppress this page's error.
        reportedFailure = false
        onPageStarted()
        super.onPageStarted(view, url, favicon)
        // A page outside the origin is stopped and reported as Generic, and the sign-in check is
        // skipped.
        if (url != null && !origin.contains(url)) {
            view.stopLoading()
            fail()
            return
        }
        // Reaching the sign-in page ends the session: stop loading and sign out, only once.
        if (url != null && origin.isSignIn(url) && !signingOut) {
            signingOut = true
            view.stopLoading()
            onSignOut()
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // An offline device reports Offline even for a subresource, while an online subresource
        // failure off the origin yields null and nothing is shown; a timeout on a Nomi-origin
        // image gives HostUnreachable.
        networkErrorReason(
            hasInternetConnection = hasInternetConnection(),
            isForMainFrame = request?.isForMainFrame == true,
            isNomiOrigin = request?.url?.toString()?.let(origin::contains) == true,
            errorCode = error?.errorCode,
        )?.let(::fail)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        super.onReceivedHttpError(view, request, response)
        // Only main-frame statuses of 400 or higher count, so a 404 on an image is ignored.
        if (request.isForMainFrame && response.statusCode >= 400) fail()
    }

    private fun fail(reason: NetworkErrorReason = NetworkErrorReason.Generic) {
        if (reportedFailure) return
        reportedFailure = true
        onPageError(reason)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // normalizeScheme lowercases the scheme, so "HTTPS" links match the scheme checks below.
        val uri = request.url.normalizeScheme()
        // Subframes may only load https and about: URLs.
        if (!request.isForMainFrame) return uri.scheme !in setOf("https", "about")
        // Top-level navigation inside the origin stays in the WebView.
        if (origin.contains(uri.toString())) return false

        // Anything else is handed to another app: web links always, mailto/tel links only when
        // the user tapped them.
        val isWebLink = uri.scheme == "https" || uri.scheme == "http"
        // Requiring a gesture keeps a page from launching mail or dialer apps without a tap.
        val isTappedContactLink = uri.scheme in setOf("mailto", "tel") && request.hasGesture()
        if (!isWebLink && !isTappedContactLink) {
            SentryLogcatAdapter.w("NomiWebViewClient", "Blocked unsupported navigation")
            return true
        }

        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (error: ActivityNotFoundException) {
            SentryLogcatAdapter.w("NomiWebViewClient", "No application can open this link", error)
            Toast.makeText(view.context, "No application can open this link.", Toast.LENGTH_LONG).show()
        } catch (error: SecurityException) {
            SentryLogcatAdapter.e("NomiWebViewClient", "External navigation denied", error)
            Toast.makeText(view.context, "Unable to open this link.", Toast.LENGTH_LONG).show()
        }
        // Every path here returns true, so the WebView never loads an off-origin URL itself, even
        // when no app can open it.
        return true
    }
}
