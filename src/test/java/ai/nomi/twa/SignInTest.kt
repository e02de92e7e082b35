/*
 * Checks the sign-in screen's Google and Apple flows and its footer links, with StandIns installed
 * by setUp before each test. The Google tests change GoogleAccountStandIn's mode or block the
 * account's email in BackendStandIn. Each then reads the outcome from the stored sessionToken, the
 * latest toast, the backend request log, and whether the buttons come back. The Apple tests open
 * the flow in the WebView, fetch its page with a separate HTTP client to get the redirect, and
 * hand redirects to the WebViewClient's shouldOverrideUrlLoading through the request helper.
 */
package ai.nomi.twa

import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.GoogleAccountStandIn
import ai.nomi.twa.stubs.StandIns
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = StandIns.install()

    /**
     * Null means no session was stored.
     */
    private fun storedSession() = preferences().getString("sessionToken", null)

    /** What the HTTP client wrote to logcat must not hold [secret]. */
    private fun assertNotLogged(secret: String) =
        assertEquals(false, ShadowLog.getLogsForTag("ktor_logger").any { secret in it.msg })

    private fun waitForToast() {
        // ShadowToast records toasts; waiting for one lets the coroutine that shows it finish
        // first.
        rule.await { ShadowToast.getTextOfLatestToast() != null }
    }

    private fun assertButtonsShown() {
        // Idles first so the screen has recomposed before both buttons are looked up.
        rule.waitForIdle()
        rule.onNodeWithText("Sign in with Google").assertExists()
        rule.onNodeWithText("Sign in with Apple").assertExists()
    }

    @Test
    fun googleSignInShowsWebScreen() {
        rule.onNodeWithText("Sign in with Google").performClick()
        rule.await { rule.activity.webView() != null }
        assertEquals(GoogleAccountStandIn.EMAIL, BackendStandIn.sessions.getValue(storedSession()!!).email)
        // The first two requests must be the Google exchange followed by the profile fetch, in
        // that order.
        assertEquals(listOf("POST /auth/mobile/google", "GET /api/me"), BackendStandIn.requests.take(2).map { "${it.method} ${it.path}" })
        assertNotLogged(storedSession()!!)
    }

    @Test
    fun googleWithoutAccountRetriesOnceThenShowsToast() {
        GoogleAccountStandIn.mode = GoogleAccountStandIn.Mode.NoAccount
        rule.onNodeWithText("Sign in with Google").performClick()
        waitForToast()
        assertEquals("Google sign-in couldn't complete. Please try again.", ShadowToast.getTextOfLatestToast())
        // NoAccount makes every account request fail, so two requests mean exactly one retry
        // before the toast.
        assertEquals(2, GoogleAccountStandIn.requests)
        assertButtonsShown()
        assertNull(storedSession())
    }

    @Test
    fun googleCancelledShowsButtonsAgainWithoutToast() {
        GoogleAccountStandIn.mode = GoogleAccountStandIn.Mode.Cancelled
        rule.onNodeWithText("Sign in with Google").performClick()
        assertButtonsShown()
        assertNull(ShadowToast.getTextOfLatestToast())
        // A cancel must stop before any backend request is sent.
        assertEquals(emptyList<Any>(), BackendStandIn.requests)
    }

    @Test
    fun backendRefusingGoogleSignInShowsToast() {
        // Adding the account's email to blockedEmails makes the backend refuse it, which must end
        // in the generic login error toast.
        BackendStandIn.blockedEmails += GoogleAccountStandIn.EMAIL
        rule.onNodeWithText("Sign in with Google").performClick()
        waitForToast()
        assertEquals(
            "Sorry, there was an issue with your login. Please try again. If the problem persists, feel free to contact our support team for assistance.",
            ShadowToast.getTextOfLatestToast(),
        )
        assertButtonsShown()
        assertNull(storedSession())
    }

    /** Opens the Apple flow and returns the redirect that Apple's page (the stand-in) sends back. */
    private fun openAppleFlow(): String {
        rule.onNodeWithText("Sign in with Apple").performClick()
        // The flow counts as open once the WebView has a loaded URL, which the request below
        // reads.
        rule.await { rule.activity.webView()?.lastLoadedUrl() != null }
        // The page's own request, made outside the app's HTTP stack.
        val response = java.net.http.HttpClient.newHttpClient().send(
            java.net.http.HttpRequest.newBuilder(java.net.URI(rule.activity.webView()!!.lastLoadedUrl()!!)).build(),
            java.net.http.HttpResponse.BodyHandlers.discarding(),
        )
        return response.headers().firstValue("Location").get()
    }

    private fun redirect(url: String): Boolean {
        val view = rule.activity.webView()!!
        var handled = false
        // shouldOverrideUrlLoading runs on the UI thread, and the flag carries its answer out;
        // true means the app took the URL instead of loading it.
        rule.runOnUiThread { handled = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(url)) }
        return handled
    }

    @Test
    fun appleSignInSendsCodeTaggedAndroidAndShowsWebScreen() {
        val redirect = openAppleFlow()
        // The app must claim the callback URL itself and exchange its code with the backend.
        assertEquals(true, redirect(redirect))
        rule.await { storedSession() != null }
        val appleRequest = BackendStandIn.requests.first { it.path == "/auth/mobile/apple" }.body.toString()
        assertEquals(true, appleRequest.contains("\"appPlatform\":\"Android\""))
        assertEquals(true, appleRequest.contains("\"grantedScopes\":[\"name\",\"email\"]"))
        assertEquals(BackendStandIn.APPLE_EMAIL, BackendStandIn.sessions.getValue(storedSession()!!).email)
        // The authorization code, like the session token, must not appear in the HTTP log.
        assertNotLogged(Uri.parse(redirect).getQueryParameter("code")!!)
    }

    @Test
    fun appleErrorRedirectShowsToastAndOtherPagesLoad() {
        openAppleFlow()
        // A page inside the Apple flow loads normally, so false. A callback carrying an error is
        // claimed and ends in a toast, with no Apple request sent.
        assertEquals(false, redirect("https://appleid.apple.com/auth/authorize/next"))
        assertEquals(true, redirect("https://localhost/auth/apple/callback?error=user_cancelled_authorize"))
        waitForToast()
        assertButtonsShown()
        assertEquals(emptyList<String>(), BackendStandIn.requests.filter { it.path == "/auth/mobile/apple" }.map { it.path })
    }

    @Test
    fun appleFlowBackButtonCancels() {
        rule.onNodeWithText("Sign in with Apple").performClick()
        // The Back control over the flow closes it and brings back the sign-in buttons.
        rule.onNodeWithContentDescription("Back").performClick()
        assertButtonsShown()
    }

    @Test
    fun footerLinksOpenTheirPages() {
        val links = mapOf(
            "Terms of Service" to "https://app.example/terms-of-service/",
            "Privacy Policy" to "https://app.example/privacy-policy/",
            "Discord" to "https://discord.com/invite/example/",
            "Reddit" to "https://www.reddit.com/r/example/",
        )
        for ((text, url) in links) {
            rule.onNodeWithText(text).performClick()
            // Each tap must start one ACTION_VIEW intent for its link; nextStartedActivity removes
            // it from the queue, so the next iteration reads the next link's intent.
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }
}

/**
 * A fixed GET with no headers; by default it is a main-frame navigation without a user gesture, as
 * a redirect would be.
 */
fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
