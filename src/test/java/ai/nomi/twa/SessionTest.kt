/*
 * Checks what outlives a single activity: the stored sessionToken after a bridge signOut and
 * across a relaunch, the push token sync to the backend, and how the auth and me calls fail on bad
 * input. Each test launches MainActivity itself, so it can close one scenario and start another
 * against the same preferences and BackendStandIn state. mainThreadComposeRule makes the app's
 * effects resume on the main thread while the rule waits.
 */
package ai.nomi.twa

import ai.nomi.twa.data.AppleSignInPayload
import ai.nomi.twa.data.AuthApi
import ai.nomi.twa.data.BackendApi
import ai.nomi.twa.data.GoogleSignInPayload
import ai.nomi.twa.fcm.FcmTokenProvider
import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.FirebaseMessagingStandIn
import ai.nomi.twa.stubs.Page
import ai.nomi.twa.stubs.StandIns
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    @Test
    fun signInAgainAfterBridgeSignOutAndSessionKeptAcrossRestart() {
        StandIns.install()
        val first = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Sign in with Google").performClick()
        rule.await { first.activity().webView() != null }
        // A signOut event from the page must remove the WebView and clear the stored token.
        Page.post("""{"event":"signOut"}""")
        rule.await { first.activity().webView() == null }
        assertNull(preferences().getString("sessionToken", null))
        // The sign-in screen starts afresh: its buttons show, and a second sign-in works.
        rule.await { rule.onAllNodesWithTextCount("Sign in with Google") == 1 }
        rule.onNodeWithText("Sign in with Google").performClick()
        rule.await { first.activity().webView() != null }
        val token = preferences().getString("sessionToken", null)
        first.close()

        // This launch has no tap, so the WebView appearing and the unchanged token prove the
        // session was read back from preferences.
        val second = ActivityScenario.launch(MainActivity::class.java)
        rule.await { second.activity().webView() != null }
        assertEquals(token, preferences().getString("sessionToken", null))
    }

    @Test
    fun pushTokenReachesBackendOnceAndAgainWhenItChanges() {
        val (first, _) = launchSignedIn()
        // A non-null last synced token marks the sync as done; the backend must then hold just the
        // current token.
        rule.await { FcmTokenProvider.getLastSyncedToken(first.activity()) != null }
        assertEquals(listOf(FirebaseMessagingStandIn.token), BackendStandIn.pushSubscriptions.map { it.second })
        first.close()

        val second = ActivityScenario.launch(MainActivity::class.java)
        rule.await { second.activity().webView() != null && FcmTokenProvider.getLastSyncedToken(second.activity()) != null }
        // The second launch finds the same cached token, so after idling the subscription count
        // must stay at one.
        rule.waitForIdle()
        assertEquals(1, BackendStandIn.pushSubscriptions.size)
        second.close()

        // A new token (as Firebase's onNewToken would hand it over) is sent again.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Caching a fresh token makes it differ from the last synced one, so the next launch sends
        // it as a second subscription.
        FcmTokenProvider.cacheToken(context, FirebaseMessagingStandIn.newToken())
        ActivityScenario.launch(MainActivity::class.java)
        rule.await { BackendStandIn.pushSubscriptions.size == 2 }
        assertEquals(FirebaseMessagingStandIn.token, BackendStandIn.pushSubscriptions[1].second)
    }

    @Test
    fun backendErrorPaths() = runBlocking {
        StandIns.install()
        // /auth/mobile/google answers 401 to a token it cannot read: the Google path checks the status.
        val refused = assertThrows(IllegalStateException::class.java) {
            // assertThrows takes a plain lambda, so each suspending call needs its own
            // runBlocking.
            runBlocking { AuthApi().signInWithGoogle(GoogleSignInPayload("a@example.test", null, "not-a-jwt", "A")) }
        }
        assertEquals(true, refused.message!!.startsWith("Error signing in with Google"))
        // The Apple path has no status check: an unknown code fails only when the body is read.
        assertThrows(Exception::class.java) {
            runBlocking { AuthApi().signInWithApple(AppleSignInPayload(null, null, "unknown-code", emptyList())) }
        }
        // /api/me without a known session is 401, which fetchMe turns into null.
        assertNull(BackendApi("unknown-session", "install").use { it.fetchMe() })
        // A session created in BackendStandIn is known, so fetchMe returns a value; use closes
        // each BackendApi after its call.
        assertNotNull(BackendApi(BackendStandIn.createSession("me@example.test"), "install").use { it.fetchMe() })
    }
}
