/*
 * Runs the subscription screen end to end in MainActivity on a fixed 411 by 891 dp screen. The
 * page posts goToSubscriptionScreen, the test taps through the Compose UI, and then it checks what
 * PlayStore launched and what BackendStandIn recorded. A launch made before PlayStore.nextPurchase
 * is set to Completed leaves the user unsubscribed.
 */
package ai.nomi.twa

import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.Page
import ai.nomi.twa.stubs.PlayStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class BillingTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Signed in as [email] (optionally subscribed), the page opens the subscription screen. */
    private fun billing(command: String, subscription: Pair<String, String>? = null): BackendStandIn.User {
        val email = "billing.user@example.test"
        scenario = launchSignedIn(email).first
        val user = BackendStandIn.users.getValue(email)
        subscription?.let { (plan, period) -> BackendStandIn.subscribe(user, plan, period) }
        rule.await { scenario.activity().webView() != null }
        rule.waitForIdle()
        Page.post(command)
        return user
    }

    private fun shows(text: String) = rule.await { rule.onAllNodesWithTextCount(text) > 0 }
    /**
     * Fires the node's click action through semantics instead of injecting a touch.
     */
    private fun click(text: String) {
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun noSubscriptionShowsOffersAndOnlyAPaidPurchaseIsRecorded() {
        // source Voice picks the voice headline, period Quarterly preselects the quarterly price,
        // and back sets where the Back button returns to.
        val user = billing("""{"event":"goToSubscriptionScreen","source":"Voice","period":"Quarterly","back":"/chat"}""")
        shows("Voice Chat with your Nomi as much as you want")
        for (text in listOf("Unlock everything your Nomi can do.", "Ultra", "Unlimited voice messages", "$49.99", "per quarter", "Yearly", "Quarterly", "Monthly")) {
            assertEquals(text, true, rule.onAllNodesWithTextCount(text) > 0)
        }
        click("Monthly")
        rule.onNodeWithText("per month").assertExists()
        click("Continue")
        // With nextPurchase unset, the launch ends unpaid: Continue becomes enabled again and the
        // backend records no subscription.
        rule.await { PlayStore.launches.size == 1 }
        assertEquals("ultra_subscription:ultra-monthly", PlayStore.launches[0].offerToken)
        rule.await { rule.onNodeWithText("Continue").let { runCatching { it.assertIsEnabled() }.isSuccess } }
        assertNull(user.subscription)

        PlayStore.nextPurchase = PlayStore.Outcome.Completed
        click("Continue")
        shows("Your Subscription")
        // The stored plan is JSON text, so the value of its id field is cut out of that text.
        assertEquals("ultra", user.subscription!!["plan"].toString().substringAfter("\"id\":\"").substringBefore('"'))
        rule.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        // Back loads the command's back path on the app origin.
        rule.await { scenario.activity().webView()?.lastLoadedUrl() == "https://localhost/chat" }
    }

    @Test
    fun lowerTierSeesUpgradeManageAndCancelOptions() {
        // A standard Quarterly user sees the upgrade headline, and Manage lists two Update Plan
        // buttons plus the Google Play cancel link.
        billing("""{"event":"goToSubscriptionScreen"}""", subscription = "standard" to "Quarterly")
        shows("Get the most out of your Nomi subscription")
        click("Manage")
        shows("Manage Subscriptions")
        assertEquals(2, rule.onAllNodesWithTextCount("Update Plan"))
        rule.onNodeWithText("Cancel on Google Play").assertExists()
        rule.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        shows("Current Plan")

        // Continue on Yearly opens the confirmation panel instead of launching; the Current Plan
        // text disappearing shows the panel is open.
        click("Yearly")
        click("Continue")
        // The confirmation panel: an upgrade to a longer period replaces the plan with proration.
        rule.await { rule.onAllNodesWithTextCount("Current Plan") == 0 }
        // A period shorter than the current one can't be confirmed.
        click("Monthly")
        rule.onNodeWithText("Continue").assertIsNotEnabled()
        click("Yearly")
        click("Continue")
        rule.await { PlayStore.launches.size == 1 }
        assertEquals("ultra_subscription:ultra-yearly", PlayStore.launches[0].offerToken)
        // The confirmed upgrade to ultra Yearly launches exactly once, with replacement mode 1.
        assertEquals(1, PlayStore.launches[0].replacementMode)
    }

    @Test
    fun topTierChangesPeriodAndCancels() {
        // A top-tier user gets Change subscription, which stays disabled until a different period
        // is chosen. Yearly from Monthly then launches with mode 4.
        billing("""{"event":"goToSubscriptionScreen"}""", subscription = "ultra" to "Monthly")
        shows("Your Subscription")
        click("Cancel Subscription")
        shows("Manage Subscriptions")
        rule.onNodeWithText("Change subscription").assertIsNotEnabled()
        click("Yearly")
        click("Change subscription")
        rule.await { PlayStore.launches.size == 1 }
        assertEquals("ultra_subscription:ultra-yearly", PlayStore.launches[0].offerToken)
        assertEquals(4, PlayStore.launches[0].replacementMode)
        rule.onNodeWithText("Cancel on Google Play").assertExists()
    }

    @Test
    fun failuresShowTheirScreens() {
        // With PlayStore unavailable, the screen shows its loading error, and Continue to website
        // opens the settings path.
        PlayStore.available = false
        billing("""{"event":"goToSubscriptionScreen"}""")
        PlayStore.available = false
        shows("Error Loading Subscription")
        click("Continue to website")
        rule.await { scenario.activity().webView()?.lastLoadedUrl() == "https://localhost/settings" }

        // A purchase the backend cannot confirm ends on the purchase failure screen.
        PlayStore.available = true
        Page.post("""{"event":"goToSubscriptionScreen"}""")
        shows("Continue")
        PlayStore.nextPurchase = PlayStore.Outcome.Completed
        // verifyGooglePurchase returning null makes the backend refuse a completed purchase, which
        // ends on Purchase Failed; Try again goes back to the offers.
        BackendStandIn.verifyGooglePurchase = { null }
        click("Continue")
        shows("Purchase Failed")
        click("Try again")
        shows("Continue")
    }
}
