package ai.nomi.twa

import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.GoogleAccountStandIn
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        ai.nomi.twa.stubs.StandIns.install()
    }

    private fun storedSession() = rule.activity.getSharedPreferences("ai.nomi.twa.preferences", Context.MODE_PRIVATE)
        .getString("sessionToken", null)

    @Test
    fun googleSignInShowsWebScreen() {
        rule.onNodeWithText("Sign in with Google").performClick()
        runCatching { rule.waitUntil(10_000) { storedSession() != null } }
        println("REQ " + BackendStandIn.requests.map { it.method + ' ' + it.path } + " cred=" + GoogleAccountStandIn.requests)
        println(screenTexts(rule))
        val user = BackendStandIn.sessions.getValue(storedSession()!!)
        assertEquals(GoogleAccountStandIn.EMAIL, user.email)
        println(screenTexts(rule))
    }
}
