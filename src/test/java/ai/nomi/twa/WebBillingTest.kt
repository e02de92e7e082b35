package ai.nomi.twa

import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.Page
import ai.nomi.twa.stubs.PlayStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WebBillingTest {
    @get:Rule
    val rule = mainThreadComposeRule()

    private lateinit var user: BackendStandIn.User

    /**
     * Waits until the activity has a web view, posts webReady, then lets the main looper settle.
     * It then empties Page.replies so that anything the app sent in answer to webReady cannot be
     * read by ask as the reply to a later command. getValue throws if no backend user exists for
     * the email.
     */
    private fun webScreen() {
        val (scenario, _) = launchSignedIn("buyer@example.test")
        user = BackendStandIn.users.getValue("buyer@example.test")
        rule.await { scenario.activity().webView() != null }
        rule.waitForIdle()
        Page.post("""{"event":"webReady"}""")
        rule.waitForIdle()
        Page.replies.clear()
    }

    /**
     * Removes and returns the oldest reply, so it relies on replies being empty when called. If
     * one command ever drew two replies, the second would become the answer to the next ask.
     */
    private fun ask(command: String): String {
        Page.post(command)
        rule.await { Page.replies.isNotEmpty() }
        return Page.replies.removeAt(0)
    }

    @Test
    fun productDetailsComeFromTheStore() {
        webScreen()
        assertEquals(
            """{"type":"InAppProductDetailsLoaded","products":[{"productId":"credits_100","price":4.99,"priceCurrency":"USD","formattedPrice":"$4.99"}]}""",
            ask("""{"event":"loadInAppProductDetails","productIds":["credits_100","no_such_pack"]}"""),
        )
        PlayStore.available = false
        assertEquals("""{"type":"LoadInAppProductDetailsFailed"}""", ask("""{"event":"loadInAppProductDetails","productIds":["credits_100"]}"""))
    }

    @Test
    fun creditPurchasesReplyPerOutcomeAndOnlyPaidOnesAreRecorded() {
        webScreen()
        val buy = """{"event":"purchaseCreditProduct","productId":"credits_500"}"""
        assertEquals("""{"type":"CreditPurchaseCanceled"}""", ask(buy))
        PlayStore.nextPurchase = PlayStore.Outcome.Pending
        assertEquals("""{"type":"BridgeError","code":"PendingPurchase","message":"Your purchase is awaiting payment confirmation."}""", ask(buy))
        // A purchase still awaiting payment must not be recorded as bought.
        assertEquals(0, BackendStandIn.productPurchases.size)
        PlayStore.nextPurchase = PlayStore.Outcome.Completed
        assertEquals("""{"type":"CreditPurchaseSucceeded"}""", ask(buy))
        // single() also checks that only the completed purchase was recorded. The price is read
        // from the body the app posted for credits_500.
        assertEquals("19.99", BackendStandIn.productPurchases.single().second["price"].toString())
        assertEquals("""{"type":"CreditPurchaseFailed"}""", ask("""{"event":"purchaseCreditProduct","productId":"no_such_pack"}"""))
    }

    @Test
    fun subscriptionPurchasesReplyPerOutcomeAndOnlyPaidOnesAreRecorded() {
        webScreen()
        assertEquals("""{"type":"SubscriptionPurchaseResult","result":"Canceled"}""", ask("""{"event":"launchSubscriptionPurchaseFlow","period":"Monthly"}"""))
        PlayStore.nextPurchase = PlayStore.Outcome.Pending
        // The command has no period here. The pending result must leave the user without a
        // subscription.
        assertEquals("""{"type":"SubscriptionPurchaseResult","result":"Pending"}""", ask("""{"event":"launchSubscriptionPurchaseFlow"}"""))
        assertNull(user.subscription)
        PlayStore.nextPurchase = PlayStore.Outcome.Completed
        assertEquals("""{"type":"SubscriptionPurchaseResult","result":"Succeeded"}""", ask("""{"event":"launchSubscriptionPurchaseFlow","period":"Quarterly"}"""))
        // The stored period is a JsonPrimitive string, whose toString keeps the quotes.
        assertEquals("\"Quarterly\"", user.subscription!!["period"].toString())
        assertEquals("ultra_subscription:ultra-quarterly", PlayStore.launches.last().offerToken)
    }

    @Test
    fun aSecondRequestWhileOneRunsIsRefused() {
        webScreen()
        // Both commands are posted without waiting for a reply. The expected order puts the credit
        // refusal first, ahead of the subscription sheet's Canceled result.
        Page.post("""{"event":"launchSubscriptionPurchaseFlow"}""")
        Page.post("""{"event":"purchaseCreditProduct","productId":"credits_100"}""")
        rule.await { Page.replies.size == 2 }
        assertEquals(
            listOf("""{"type":"CreditPurchaseFailed"}""", """{"type":"SubscriptionPurchaseResult","result":"Canceled"}"""),
            Page.replies.toList(),
        )
    }
}
