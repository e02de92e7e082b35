/*
 * Calls MainActivity's WebViewClient callbacks by hand to check link routing, sign-out on reaching
 * the sign-in page, the network error screen and the staging sign-in prompt. webScreen signs in,
 * sets whether the active network reports internet, and renders the start page. Each test then
 * calls client methods on the idle main thread and checks the Compose UI, started intents or the
 * handler's recorded answers.
 */
package ai.nomi.twa

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    private lateinit var view: WebView
    /**
     * Read through the shadow on each use, so it is the client the app set on the current view.
     */
    private val client: WebViewClient get() = shadowOf(view).webViewClient
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * online decides whether the active network reports INTERNET and VALIDATED; offline leaves the
     * capabilities empty, which selects the offline message.
     */
    private fun webScreen(online: Boolean = true): androidx.test.core.app.ActivityScenario<MainActivity> {
        val (scenario, _) = launchSignedIn()
        rule.await { scenario.activity().webView()?.lastLoadedUrl() != null }
        view = scenario.activity().webView()!!
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        rule.runOnIdle { view.renderPage("https://localhost/nomis") }
        return scenario
    }

    /**
     * Builds a WebResourceError that carries only a code and a description.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    @Test
    fun linksOutsideTheAppOpenOutsideIt() {
        val scenario = webScreen()
        fun navigate(url: String, mainFrame: Boolean = true, gesture: Boolean = false) =
            rule.runOnIdle { client.shouldOverrideUrlLoading(view, request(url, mainFrame, gesture)) }
        // A same-origin link stays in the WebView (false), while an https link elsewhere is taken
        // over and opened with ACTION_VIEW.
        assertFalse(navigate("https://localhost/chat/1"))
        assertTrue(navigate("https://example.org/article"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(scenario.activity()).nextStartedActivity.action)
        // A mailto link without a user gesture is swallowed without starting anything; with a
        // gesture it is opened.
        assertTrue(navigate("mailto:help@example.org"))
        assertNull(shadowOf(scenario.activity()).nextStartedActivity)
        assertTrue(navigate("mailto:help@example.org", gesture = true))
        assertEquals("mailto:help@example.org", shadowOf(scenario.activity()).nextStartedActivity.dataString)
        assertTrue(navigate("intent://scan/#Intent;end", gesture = true))
        // A subframe may load https from another host, but plain http is blocked.
        assertFalse(navigate("https://cdn.example/frame", mainFrame = false))
        assertTrue(navigate("http://cdn.example/frame", mainFrame = false))
        // checkActivities(true) makes Robolectric fail any start that has no matching activity, so
        // the link shows the no-application toast instead.
        shadowOf(app).checkActivities(true)
        assertTrue(navigate("https://example.org/other"))
        assertEquals("No application can open this link.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reachingTheSignInPageSignsOut() {
        val scenario = webScreen()
        // Starting to load the sign-in page signs out: the WebView is replaced by the Google
        // sign-in button and the token is cleared.
        rule.runOnIdle { client.onPageStarted(view, "https://localhost/sign-in", null) }
        rule.await { scenario.activity().webView() == null }
        rule.onNodeWithText("Sign in with Google").assertExists()
        assertNull(preferences().getString("sessionToken", null))
    }

    @Test
    fun mainFrameFailuresShowTheErrorScreenAndRetryReloads() {
        webScreen(online = false)
        // Being offline plus a host-lookup error on the main frame selects the offline text.
        rule.runOnIdle { client.onReceivedError(view, request("https://localhost/nomis"), error(WebViewClient.ERROR_HOST_LOOKUP)) }
        rule.onNodeWithText("You're offline. Check your internet connection and try again.").assertExists()
        rule.onNodeWithText("Retry").performClick()
        // Retry hides the error screen and reloads the WebView exactly once.
        rule.onNodeWithText("Retry").assertDoesNotExist()
        assertEquals(1, shadowOf(view).reloadInvocations)

        // Leaving the origin while loading fails the page once, however many errors follow.
        rule.runOnIdle {
            client.onPageStarted(view, "https://elsewhere.example/", null)
            client.onReceivedHttpError(view, request("https://localhost/nomis"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        }
        rule.onNodeWithText("Something went wrong while loading this page.").assertExists()
    }

    @Test
    fun unreachableHostOnlineShowsItsOwnMessage() {
        webScreen(online = true)
        // When online, even a subframe's connect failure shows the unreachable message.
        rule.runOnIdle { client.onReceivedError(view, request("https://localhost/api/x", mainFrame = false), error(WebViewClient.ERROR_CONNECT)) }
        rule.onNodeWithText("Nomi can't be reached right now. Please try again in a moment.").assertExists()
    }

    /**
     * reuse is what useHttpAuthUsernamePassword reports, so it sets whether stored credentials may
     * be tried; answers records each reply.
     */
    private class Challenge(private val reuse: Boolean) : HttpAuthHandler() {
        val answers = mutableListOf<String>()
        override fun useHttpAuthUsernamePassword() = reuse
        override fun proceed(username: String, password: String) { answers += "$username:$password" }
        override fun cancel() { answers += "cancel" }
    }

    @Test
    fun stagingPromptAsksForCredentialsForTheAppHostOnly() {
        webScreen()
        val foreign = Challenge(true)
        // A challenge from another host is cancelled at once, with no prompt.
        rule.runOnIdle { client.onReceivedHttpAuthRequest(view, foreign, "other.example", "Staging") }
        assertEquals(listOf("cancel"), foreign.answers)

        val first = Challenge(true)
        rule.runOnIdle { client.onReceivedHttpAuthRequest(view, first, "localhost", "Staging") }
        rule.onNodeWithText("Sign in to localhost").assertExists()
        // Sign in stays disabled until both fields hold text.
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("User name").performTextInput("tester")
        rule.onNodeWithText("Password").performTextInput("secret")
        rule.onNodeWithText("Sign in").performClick()
        assertEquals(listOf("tester:secret"), first.answers)

        val rejected = Challenge(false)
        // With reuse refused, the prompt opens again and says the credentials were rejected.
        rule.runOnIdle { client.onReceivedHttpAuthRequest(view, rejected, "localhost", "Staging") }
        rule.onNodeWithText("Those credentials were rejected. Please try again.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("cancel"), rejected.answers)
        // Cancelling the prompt cancels the challenge and leaves the page on the generic error
        // screen.
        rule.onNodeWithText("Something went wrong while loading this page.").assertExists()
    }
}
