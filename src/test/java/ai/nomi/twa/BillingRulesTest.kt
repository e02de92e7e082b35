/*
 * Drives SubscriptionViewModel directly, without the screen, to pin down billing rules: which
 * replacement mode a plan change launches with, how offers are priced, how the subscription
 * description is worded and how version strings compare. Each view-model test first installs
 * StandIns and subscribes a backend user, then reads uiState or the launches recorded in
 * PlayStore.launches.
 */
package ai.nomi.twa

import ai.nomi.twa.data.SubscriptionFixtures
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.stubs.BackendStandIn
import ai.nomi.twa.stubs.PlayStore
import ai.nomi.twa.stubs.StandIns
import ai.nomi.twa.ui.billing.BillingClientLifecycle
import ai.nomi.twa.ui.billing.SubscriptionViewModel
import ai.nomi.twa.ui.billing.SubscriptionViewStatus
import ai.nomi.twa.ui.billing.getSubscriptionDescription
import ai.nomi.twa.ui.billing.isVersionGte
import ai.nomi.twa.ui.common.microsToAmount
import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class BillingRulesTest {
    /** Loads the view model for a user subscribed to [plan] for [period], as the subscription screen does. */
    private fun loaded(plan: String, period: String): SubscriptionViewModel {
        StandIns.install()
        val token = BackendStandIn.createSession("rules@example.test")
        BackendStandIn.subscribe(BackendStandIn.users.getValue("rules@example.test"), plan, period)
        val vm = SubscriptionViewModel(BillingClientLifecycle(ApplicationProvider.getApplicationContext()))
        vm.load(token, "install")
        // Waits for both Loaded and a yearlyOffer, because the callers read the yearly offer
        // straight away.
        awaitMain { vm.uiState.value.status == SubscriptionViewStatus.Loaded && vm.uiState.value.yearlyOffer != null }
        return vm
    }

    /**
     * Returns null when launchPurchaseFlow starts no store flow, which is found by comparing
     * PlayStore.launches.size before and after the call. sameTier picks the current plan's offers
     * instead of the target plan's, and an Activity is built only because launchPurchaseFlow needs
     * one.
     */
    private fun replacementMode(vm: SubscriptionViewModel, period: SubscriptionPeriod, sameTier: Boolean = false): Int? {
        val state = vm.uiState.value
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val offer = when (period) {
            SubscriptionPeriod.Monthly -> if (sameTier) state.currentMonthlyOffer else state.monthlyOffer
            SubscriptionPeriod.Quarterly -> if (sameTier) state.currentQuarterlyOffer else state.quarterlyOffer
            SubscriptionPeriod.Yearly -> if (sameTier) state.currentYearlyOffer else state.yearlyOffer
        }!!
        val plan = if (sameTier) state.user!!.subscription!!.plan else state.plan!!
        val before = PlayStore.launches.size
        vm.launchPurchaseFlow(activity, offer, plan)
        return if (PlayStore.launches.size == before) null else PlayStore.launches.last().replacementMode
    }

    @Test
    fun replacementModeFollowsTierAndPeriod() {
        val vm = loaded("standard", "Quarterly")
        // For a standard Quarterly user, another tier gives 1 at Yearly, 2 at Quarterly and no
        // launch at Monthly; the same tier gives 3 at Monthly and 4 at Yearly.
        assertEquals(1, replacementMode(vm, SubscriptionPeriod.Yearly))
        assertEquals(2, replacementMode(vm, SubscriptionPeriod.Quarterly))
        assertEquals(null, replacementMode(vm, SubscriptionPeriod.Monthly))
        assertEquals(3, replacementMode(vm, SubscriptionPeriod.Monthly, sameTier = true))
        assertEquals(4, replacementMode(vm, SubscriptionPeriod.Yearly, sameTier = true))
        // The store answered "not paid": the screen is back to Loaded, nothing recorded.
        awaitMain { vm.uiState.value.status == SubscriptionViewStatus.Loaded }
        // PlayStore never reported a paid purchase, so the backend period is unchanged. The stored
        // JSON value is read as text with its quotes trimmed.
        assertEquals("Quarterly", BackendStandIn.users.getValue("rules@example.test").subscription!!["period"].toString().trim('"'))
    }

    @Test
    fun offersArePricedFromTheirFirstPhase() {
        val state = loaded("ultra", "Monthly").uiState.value
        // An ultra Monthly user sees the yearly offer at 119.99. Its monthly figure is 119.99 / 12
        // = 9.999, which is shown rounded as $10.00.
        assertEquals(119.99, state.yearlyOffer!!.price, 0.0)
        assertEquals("$119.99", state.yearlyOffer!!.displayPrice())
        assertEquals("$10.00", state.yearlyOffer!!.monthlyDisplayPrice())
        // microsToAmount rounds to four places: 1,234,567 micros is 1.234567, asserted as 1.2346
        // with zero tolerance.
        assertEquals(1.2346, microsToAmount(1_234_567), 0.0)
        assertEquals(0.0, microsToAmount(0), 0.0)
    }

    @Test
    fun subscriptionDescriptionBranches() {
        val base = SubscriptionFixtures.monthlyGoogle.copy(currentPeriodEnd = Instant.parse("2030-01-15T12:00:00Z"))
        assertTrue(getSubscriptionDescription(base).startsWith("Your subscription will automatically renew on "))
        assertTrue(getSubscriptionDescription(base.copy(nextPeriod = SubscriptionPeriod.Monthly)).startsWith("Your subscription will automatically renew"))
        assertTrue(getSubscriptionDescription(base.copy(nextPeriod = SubscriptionPeriod.Yearly)).endsWith("switched to the Launch - Yearly"))
        // Cancellation outranks a pending switch: with both set, the description opens with the
        // canceled text.
        assertTrue(getSubscriptionDescription(base.copy(cancelAtPeriodEnd = true, nextPeriod = SubscriptionPeriod.Yearly)).startsWith("Your subscription was canceled."))
    }

    @Test
    fun versionComparison() {
        // Segments compare as numbers, so 1.10 is above 1.9. A longer version wins when the
        // shorter one is its prefix, yet 1.2 does not reach 1.2.0, so a missing segment is not
        // read as zero.
        assertTrue(isVersionGte("1.10", "1.9"))
        assertTrue(isVersionGte("1.2.5", "1.2"))
        assertTrue(isVersionGte("1.12.1", "1.12.1"))
        assertFalse(isVersionGte("1.2", "1.2.0"))
        assertFalse(isVersionGte("1.9.9", "1.10"))
    }
}
