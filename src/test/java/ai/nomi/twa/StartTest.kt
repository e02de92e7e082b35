/*
 * Checks that a freshly launched MainActivity, with no StandIns installed and no session stored,
 * displays both sign-in buttons and all four footer link texts.
 */
package ai.nomi.twa

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutStartShowsSignInButtonsAndFooterLinks() {
        for (text in listOf("Sign in with Google", "Sign in with Apple", "Terms of Service", "Privacy Policy", "Discord", "Reddit")) {
            rule.onNodeWithText(text).assertIsDisplayed()
        }
    }
}
