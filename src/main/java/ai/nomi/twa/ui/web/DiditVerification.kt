/*
 * Shows the provider's verification page in a full-screen WebView overlay and checks each
 * navigation it makes. The app's webhook callback loads normally. The app's completion URL becomes
 * a reply to the web app. Any other URL outside the provider's origin is blocked with an error
 * reply. Completion, blocking, the Close button and system back all end in onClose.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.ui.common.AccompanistWebViewClient
import ai.nomi.twa.ui.common.WebView
import ai.nomi.twa.ui.common.rememberWebViewState
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView as AndroidWebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

/**
 * Carries one verification request: the page to load, the session id that the completion URL must
 * echo back, and the callback that receives the outcome message.
 */
data class DiditVerification(
    val url: String,
    val sessionId: String,
    val reply: (MessageToWebApp) -> Unit,
)

@Composable
fun DiditVerificationOverlay(
    verification: DiditVerification,
    appOrigin: WebOrigin,
    onClose: () -> Unit,
) {
    /**
     * Throws when the URL has no origin, so the overlay never runs without a provider origin to
     * compare against; it is recomputed only when the URL changes.
     */
    val verificationOrigin = remember(verification.url) {
        checkNotNull(WebOrigin.fromUrl(verification.url))
    }
    val state = rememberWebViewState(verification.url)
    /**
     * The client below is remembered across recompositions, so it reads the latest onClose through
     * this state instead of capturing the first one.
     */
    val close by rememberUpdatedState(onClose)

    val chromeClient = rememberWebChromeClient(verificationOrigin::contains)
    val webViewClient = remember(verification.sessionId, verificationOrigin) {
        object : AccompanistWebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: AndroidWebView,
                request: WebResourceRequest,
            ): Boolean {
                // Top-level navigations go through the full check, and returning true cancels the
                // load.
                if (request.isForMainFrame) return handleUrl(view, request.url.toString())
                // Subframes are not checked against any origin; only the https and about schemes
                // load, so a frame with an intent: URL, for example, is cancelled.
                return request.url.scheme !in setOf("https", "about")
            }

            override fun onPageStarted(view: AndroidWebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runs the same check for loads that reach page start; the return value is not
                // used here.
                if (url != null) handleUrl(view, url)
            }

            private fun handleUrl(view: AndroidWebView, url: String): Boolean {
                // The app's webhook callback is allowed to load normally
                if (
                    appOrigin.contains(url) &&
                    WebOrigin.parse(url)?.path == "/webhooks/didit/callback"
                ) {
                    return false
                }
                if (
                    appOrigin.contains(url) &&
                    WebOrigin.parse(url)?.path == "/age-verification/didit-complete"
                ) {
                    // Example: a completion URL carrying verificationSessionId=abc, when the
                    // request's sessionId is abc, replies with a callback holding abc and the
                    // status parameter; any other or missing id gets a mismatch error instead.
                    val parsed = Uri.parse(url)
                    val sessionId = parsed.getQueryParameter("verificationSessionId")
                    view.stopLoading()
                    if (sessionId == verification.sessionId) {
                        verification.reply(
                            MessageToWebApp.DiditAgeVerificationCallback(
                                sessionId,
                                parsed.getQueryParameter("status"),
                            ),
                        )
                    } else {
                        verification.reply(
                            MessageToWebApp.BridgeError(
                                "VerificationSessionMismatch",
                                "Invalid verification callback",
                            ),
                        )
                    }
                    close()
                    return true
                }
                // Anything outside the verification provider's origin is blocked
                if (!verificationOrigin.contains(url)) {
                    view.stopLoading()
                    verification.reply(
                        MessageToWebApp.BridgeError(
                            "VerificationNavigationBlocked",
                            "Unable to open verification page",
                        ),
                    )
                    close()
                    return true
                }
                return false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TextButton(onClick = { close() }) { Text("Close") }
        WebView(
            state = state,
            modifier = Modifier.fillMaxSize(),
            captureBackPresses = false,
            onCreated = { it.configureNomiWebView() },
            client = webViewClient,
            chromeClient = chromeClient,
        )
    }
    BackHandler(onBack = { close() })
}
