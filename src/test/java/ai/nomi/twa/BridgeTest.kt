/*
 * Exercises the web bridge inside a running MainActivity. Page.post sends a command as the page
 * would, and Page.replies collects what the app sends back, in order. The tests cover the webReady
 * handshake and error replies, user reload and sign-out, the notification permission cookie,
 * in-app review, age checks and the verification overlay WebView.
 */
package ai.nomi.twa

import ai.nomi.twa.stubs.AgeSignalsManagerFactoryStandIn
import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.Page
import ai.nomi.twa.stubs.ReviewManagerFactoryStandIn
import android.Manifest
import android.content.pm.PackageManager
import android.webkit.CookieManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class BridgeTest {
    @get:org.junit.Rule
    val rule = mainThreadComposeRule()

    /**
     * Finishes the webReady handshake and then clears the replies, so a test's reply() sees only
     * what its own commands produce. The waits for idle let the WebView exist before the post and
     * let the handshake reply land before the clear.
     */
    private fun webScreen(): androidx.test.core.app.ActivityScenario<MainActivity> {
        val (scenario, _) = launchSignedIn()
        rule.await { scenario.activity().webView() != null }
        rule.waitForIdle()
        Page.post("""{"event":"webReady"}""")
        rule.waitForIdle()
        Page.replies.clear()
        return scenario
    }

    /**
     * Waits for a reply and removes the oldest, so consecutive calls read replies in the order
     * they were sent.
     */
    private fun reply(): String {
        rule.await { Page.replies.isNotEmpty() }
        return Page.replies.removeAt(0)
    }

    @Test
    fun webReadyReplaysKeyboardStateAndBadCommandsGetBridgeError() {
        val (scenario, _) = launchSignedIn()
        rule.await { scenario.activity().webView() != null }
        rule.waitForIdle()
        Page.post("""{"event":"webReady"}""")
        // webReady is answered first with the current keyboard state, which is closed on a fresh
        // launch.
        assertEquals("""{"type":"OnScreenKeyboardClosed"}""", reply())
        val invalid = """{"type":"BridgeError","code":"InvalidCommand","message":"Invalid native command"}"""
        // Malformed JSON, an unknown event, a blank product id and a 70,000-character id (past 64
        // KiB) all get the same BridgeError.
        for (bad in listOf("{not json", """{"event":"noSuchCommand"}""", """{"event":"purchaseCreditProduct","productId":" "}""",
            """{"event":"loadInAppProductDetails","productIds":["${"x".repeat(70_000)}"]}""")) {
            Page.post(bad)
            assertEquals(invalid, reply())
        }
        // Another origin or a subframe is not heard at all.
        Page.post("""{"event":"signOut"}""", origin = "https://elsewhere.example")
        Page.post("""{"event":"signOut"}""", mainFrame = false)
        rule.waitForIdle()
        // signOut would remove the WebView, so finding it still there after idle shows neither
        // post was acted on.
        assertTrue(scenario.activity().webView() != null)
    }

    @Test
    fun reloadUserRefreshesAndSignsOutWhenTheSessionIsGone() {
        val scenario = webScreen()
        val before = BackendStandIn.requests.count { it.path == "/api/me" }
        Page.post("""{"event":"reloadUser"}""")
        rule.await { BackendStandIn.requests.count { it.path == "/api/me" } == before + 1 }
        assertTrue(scenario.activity().webView() != null)

        // With every session gone, the reload signs out: the WebView goes away and the stored
        // sessionToken is removed.
        BackendStandIn.sessions.clear()
        Page.post("""{"event":"reloadUser"}""")
        rule.await { scenario.activity().webView() == null }
        assertEquals(null, preferences().getString("sessionToken", null))
    }

    @Test
    fun notificationAuthorizationAsksAndUpdatesTheCookie() {
        val scenario = webScreen()
        Page.post("""{"event":"requestNotificationAuthorization"}""")
        // The test waits for the request, then grants the permission in the shadow and delivers
        // the result by hand.
        rule.await { shadowOf(scenario.activity()).lastRequestedPermission != null }
        val activity = scenario.activity()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The grant reaches the page as the android-notifications-permission cookie on the app
        // origin.
        rule.await { CookieManager.getInstance().getCookie("https://localhost").contains("android-notifications-permission=true") }
    }

    @Test
    fun inAppReviewRunsTheReviewFlowThenRecordsIt() {
        webScreen()
        Page.post("""{"event":"requestInAppReview"}""")
        // The backend records the review after one review manager is made, and the page gets no
        // reply.
        rule.await { BackendStandIn.inAppReviews.size == 1 }
        assertEquals(1, ReviewManagerFactoryStandIn.created)
        assertEquals(emptyList<String>(), Page.replies)
    }

    @Test
    fun ageCheckRepliesWithTheBandOrWhyNot() {
        webScreen()
        val ageSignals = AgeSignalsManagerFactoryStandIn.manager
        ageSignals.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(1).build())
        // With access status 1, the range 18 to 20 is read and maps to Adult. Every signal is
        // echoed in the payload as text, and a command without a context gets PolicyTrigger.
        ageSignals.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(18).setAgeUpper(20).setAgeRangeSource(1).setSignificantChangeStatus(0).build())
        Page.post("""{"event":"requestAgeCheck"}""")
        assertEquals(
            """{"type":"AgeCheckResult","provider":"GoogleAgeSignals","result":"Adult","context":"PolicyTrigger","payload":{"ageSignalsStatus":"1","ageRangeSource":"1","ageLower":"18","ageUpper":"20","significantChangeStatus":"0"}}""",
            reply(),
        )
        // Status 2 gives Unknown with reason NotShared, and the context given in the command is
        // echoed back.
        ageSignals.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(2).build())
        Page.post("""{"event":"requestAgeCheck","context":"Signup"}""")
        assertEquals(
            """{"type":"AgeCheckResult","provider":"GoogleAgeSignals","result":"Unknown","context":"Signup","payload":{"ageSignalsStatus":"2","reason":"NotShared"}}""",
            reply(),
        )
        // An AgeSignalsException from the access request becomes Unavailable with its error code.
        ageSignals.setNextRequestAgeSignalsAccessException(AgeSignalsException(-1))
        Page.post("""{"event":"requestAgeCheck"}""")
        assertEquals(
            """{"type":"AgeCheckResult","provider":"GoogleAgeSignals","result":"Unavailable","context":"PolicyTrigger","payload":{"reason":"AgeSignalsException","errorCode":"-1"}}""",
            reply(),
        )
        // Any provider other than GoogleAgeSignals is answered Unavailable with reason
        // UnsupportedProvider, echoing the provider name.
        Page.post("""{"event":"requestAgeCheck","provider":"OtherProvider"}""")
        assertEquals(
            """{"type":"AgeCheckResult","provider":"OtherProvider","result":"Unavailable","context":"PolicyTrigger","payload":{"reason":"UnsupportedProvider"}}""",
            reply(),
        )
    }

    @Test
    fun diditOverlayRepliesOnCompletionAndBlocksForeignPages() {
        val scenario = webScreen()
        // Returns the overlay once a second WebView exists and has loaded the session's URL.
        fun open(sessionId: String): android.webkit.WebView {
            Page.post("""{"event":"openDiditAgeVerification","url":"https://verify.didit.example/session/$sessionId","sessionId":"$sessionId"}""")
            rule.await { scenario.activity().webViews().size == 2 }
            return scenario.activity().webViews()[1].also { assertEquals("https://verify.didit.example/session/$sessionId", it.lastLoadedUrl()) }
        }
        fun navigate(view: android.webkit.WebView, url: String) =
            shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(url))

        var overlay = open("s1")
        // Moving within the provider's site sends nothing, since the next reply read is the
        // callback.
        navigate(overlay, "https://verify.didit.example/step/2")
        // The completion path on the app origin with the matching session id sends
        // DiditAgeVerificationCallback with its status and closes the overlay.
        navigate(overlay, "https://localhost/age-verification/didit-complete?verificationSessionId=s1&status=Approved")
        assertEquals("""{"type":"DiditAgeVerificationCallback","verificationSessionId":"s1","status":"Approved"}""", reply())
        rule.await { scenario.activity().webViews().size == 1 }

        overlay = open("s2")
        // A completion for another session id is refused with VerificationSessionMismatch and
        // still closes the overlay.
        navigate(overlay, "https://localhost/age-verification/didit-complete?verificationSessionId=other")
        assertEquals("""{"type":"BridgeError","code":"VerificationSessionMismatch","message":"Invalid verification callback"}""", reply())
        rule.await { scenario.activity().webViews().size == 1 }

        overlay = open("s3")
        // Leaving for any other site is blocked with VerificationNavigationBlocked and closes the
        // overlay.
        navigate(overlay, "https://phishing.example/")
        assertEquals("""{"type":"BridgeError","code":"VerificationNavigationBlocked","message":"Unable to open verification page"}""", reply())
        rule.await { scenario.activity().webViews().size == 1 }

        open("s4")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.await { scenario.activity().webViews().size == 1 }

        // The labelled Close button is the way out when the provider's page never loads.
        open("s5")
        rule.onNodeWithText("Close").performSemanticsAction(SemanticsActions.OnClick)
        rule.await { scenario.activity().webViews().size == 1 }
        // Closing by Back or by the Close button sends nothing to the page.
        assertEquals(emptyList<String>(), Page.replies)
    }
}
