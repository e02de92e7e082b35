/*
 * Renders the upgrade screen for a user on a lower-tier plan, picking one of three views from two
 * caller-owned MutableState flags: the manage view, a confirmation panel for the offered plan, or
 * a price panel with Upgrade or Continue controls. The selected period lives with the caller and
 * changes only through updateSelectedPeriod. Every purchase leaves through the
 * launchGooglePurchaseFlow callback, either from the confirmation panel or directly through
 * launchPurchaseFlow. Both the buttons and the confirmation panel block a period shorter than the
 * current subscription's period.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.data.SubscriptionType
import ai.nomi.twa.data.UserSubscriptionWithPlan
import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.theme.Primary
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The active offers belong to activePlan, the plan being offered, while the user offers belong to
 * subscription.plan. A non-null source shows the proration note, launches purchases without a
 * confirmation step and hides the current-plan section.
 */
@Composable
fun LowTierSubscription(
    subscriptionStatus: SubscriptionViewStatus,
    activePlan: Plan,
    activeMonthlyOffer: SubscriptionOffer,
    activeQuarterlyOffer: SubscriptionOffer?,
    activeYearlyOffer: SubscriptionOffer,
    subscription: UserSubscriptionWithPlan,
    userMonthlyOffer: SubscriptionOffer,
    userQuarterlyOffer: SubscriptionOffer?,
    userYearlyOffer: SubscriptionOffer,
    selectedPeriod: SubscriptionPeriod,
    updateSelectedPeriod: (SubscriptionPeriod) -> Unit,
    launchGooglePurchaseFlow: (SubscriptionOffer, Plan) -> Unit,
    isManagingSubscription: MutableState<Boolean>,
    showActivePlan: MutableState<Boolean>,
    source: String?
) {

    // Tell the user that the upgrade will be prorated
    if (source != null && !isManagingSubscription.value) {
        // Shown above every view except the manage view, including the confirmation panel.
        BodyText(
            "Note: Your upgrade will be prorated and as long as your subscription stays active, you will be locked into this price for life",
            align = TextAlign.Center
        )
    }

    // This flag is checked first, so if both flags are true the manage view is shown instead of
    // the confirmation panel.
    if (isManagingSubscription.value) {
        // Disabled while a purchase is in progress, so a second flow cannot start before the first
        // settles.
        ManageSubscriptions(
            activePlan = activePlan,
            activeMonthlyOffer = activeMonthlyOffer,
            activeQuarterlyOffer = activeQuarterlyOffer,
            activeYearlyOffer = activeYearlyOffer,
            userSubscription = subscription,
            userMonthlyOffer = userMonthlyOffer,
            userQuarterlyOffer = userQuarterlyOffer,
            userYearlyOffer = userYearlyOffer,
            enabled = subscriptionStatus != SubscriptionViewStatus.Purchasing,
            launchGooglePurchaseFlow = { offer, newPlan -> launchGooglePurchaseFlow(offer, newPlan) }
        )
    } else if (showActivePlan.value) {
        // The panel passes a nullable offer, and requireNotNull throws instead of launching with
        // null. The disabled check is the inverse of the Continue button's enabled check. If the
        // current period gives 12 months and the selected one gives 1, then 12 > 1 and confirming
        // is disabled. Equal lengths stay enabled.
        ConfirmSubscriptionPanel(
            subscriptionStatus = subscriptionStatus,
            plan = activePlan,
            selectedPeriod = selectedPeriod,
            monthlyOffer = activeMonthlyOffer,
            quarterlyOffer = activeQuarterlyOffer,
            yearlyOffer = activeYearlyOffer,
            launchGooglePurchaseFlow = { offer, newPlan -> launchGooglePurchaseFlow(requireNotNull(offer), newPlan) },
            updateSelectedPeriod = { period -> updateSelectedPeriod(period) },
            disabled = subscription.period.lengthInMonths() > selectedPeriod.lengthInMonths()
        )
    } else {
        // Lists the offered plan's prices with selectable periods. Changing the period here
        // re-evaluates the enabled checks on the buttons below.
        SubscriptionPricePanel(
            plan = activePlan,
            userSubscription = subscription,
            showPlanOffers = true,
            selectedPeriod = selectedPeriod,
            monthlyOffer = activeMonthlyOffer,
            quarterlyOffer = activeQuarterlyOffer,
            yearlyOffer = activeYearlyOffer,
            enabled = subscriptionStatus != SubscriptionViewStatus.Purchasing,
            updateSelectedPeriod = { period -> updateSelectedPeriod(period) },
        )
        // Only Google-billed subscriptions get purchase buttons here. Other types get
        // ManageSubscriptionButton, which is handed the manage flag.
        if (subscription.type == SubscriptionType.Google) {
            // Button to either continue to confirmation screen or skip right to the Google billing flow
            if (source == null) {
                // Setting showActivePlan makes the next recomposition show
                // ConfirmSubscriptionPanel. The purchase itself happens there.
                Button(
                    onClick = { showActivePlan.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = subscription.period.lengthInMonths() <= selectedPeriod.lengthInMonths(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Primary,
                        contentColor = Color.White
                    ),
                    content = { Text("Continue") }
                )
            } else {
                // With a source present, the purchase launches straight from the selected period
                // through launchPurchaseFlow. This enabled check covers only the period rule, not
                // the Purchasing status.
                Button(
                    onClick = {
                        launchPurchaseFlow(
                            selectedPeriod = selectedPeriod,
                            monthlyOffer = activeMonthlyOffer,
                            yearlyOffer = activeYearlyOffer,
                            quarterlyOffer = activeQuarterlyOffer,
                            launchGooglePurchaseFlow = launchGooglePurchaseFlow,
                            activePlan = activePlan
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = subscription.period.lengthInMonths() <= selectedPeriod.lengthInMonths(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Primary,
                        contentColor = Color.White
                    ),
                    content = { Text("Upgrade") }
                )
            }
        } else {
            // Receives the shared flag, so it can switch this screen into the manage view.
            ManageSubscriptionButton(
                subscription = subscription,
                isManagingSubscription = isManagingSubscription
            )
        }
        // The current plan is only shown when no source is given
        if (source == null) {
            // This section shows the user's own plan, offers and period, separate from the offered
            // plan above.
            BodyText(
                "Current Plan",
                color = MaterialTheme.colorScheme.onBackground,
                style = TextStyle(fontSize = 24.sp),
                weight = FontWeight.Bold,
                align = TextAlign.Center,
            )
            // Show current subscription
            SubscriptionPricePanel(
                plan = subscription.plan,
                userSubscription = subscription,
                showPlanOffers = false,
                selectedPeriod = subscription.period,
                monthlyOffer = userMonthlyOffer,
                quarterlyOffer = userQuarterlyOffer,
                yearlyOffer = userYearlyOffer,
                enabled = subscriptionStatus != SubscriptionViewStatus.Purchasing,
                updateSelectedPeriod = { period -> updateSelectedPeriod(period) },
            )

            // Also show the ability to Manage current subscription
            if (subscription.type == SubscriptionType.Google) {
                Button(
                    onClick = { isManagingSubscription.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = subscriptionStatus != SubscriptionViewStatus.Purchasing,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Primary,
                        contentColor = Color.White
                    ),
                    content = { Text("Manage") }
                )
            }

            // Adds spacing only after the current-plan section, which exists only when no source
            // is given.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Maps the selected period to its offer and hands it, with activePlan, to the Google purchase
 * callback. Monthly and yearly offers are non-null by type, while the quarterly offer is optional.
 */
private fun launchPurchaseFlow(
    selectedPeriod: SubscriptionPeriod,
    monthlyOffer: SubscriptionOffer,
    yearlyOffer: SubscriptionOffer,
    quarterlyOffer: SubscriptionOffer?,
    launchGooglePurchaseFlow: (SubscriptionOffer, Plan) -> Unit,
    activePlan: Plan
) {

    when (selectedPeriod) {
        SubscriptionPeriod.Monthly -> launchGooglePurchaseFlow(monthlyOffer, activePlan)
        SubscriptionPeriod.Yearly -> launchGooglePurchaseFlow(yearlyOffer, activePlan)
        // If quarterly is selected but no quarterly offer exists, this throws
        // IllegalStateException with the given message instead of launching.
        SubscriptionPeriod.Quarterly -> launchGooglePurchaseFlow(
            checkNotNull(quarterlyOffer) { "Quarterly offer is null" },
            activePlan
        )
    }
}
