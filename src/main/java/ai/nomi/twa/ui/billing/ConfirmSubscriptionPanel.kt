/*
 * Renders the confirm step of a subscription purchase: a price panel for choosing a period, a
 * full-width Continue button, then a footer tied to the selected period. Period changes go back to
 * the caller through updateSelectedPeriod. Pressing Continue maps the selected period to its offer
 * and passes that offer and the plan to launchGooglePurchaseFlow. While the status is Purchasing,
 * both the price panel and the button are disabled.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.ui.theme.Primary
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ConfirmSubscriptionPanel(
    subscriptionStatus: SubscriptionViewStatus,
    plan: Plan,
    selectedPeriod: SubscriptionPeriod,
    monthlyOffer: SubscriptionOffer,
    quarterlyOffer: SubscriptionOffer?,
    yearlyOffer: SubscriptionOffer,
    launchGooglePurchaseFlow: (SubscriptionOffer?, Plan) -> Unit,
    updateSelectedPeriod: (SubscriptionPeriod) -> Unit,
    disabled: Boolean
) {
    // Only the Purchasing status locks the price panel, so periods stay selectable when the caller
    // sets disabled.
    val submitEnabled = subscriptionStatus != SubscriptionViewStatus.Purchasing
    SubscriptionPricePanel(
        plan = plan,
        userSubscription = null,
        showPlanOffers = true,
        selectedPeriod = selectedPeriod,
        monthlyOffer = monthlyOffer,
        quarterlyOffer = quarterlyOffer,
        yearlyOffer = yearlyOffer,
        enabled = submitEnabled,
        updateSelectedPeriod = updateSelectedPeriod
    )

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // The button needs both conditions: no purchase in progress, and no disabled flag from the
        // caller.
        val enabled = subscriptionStatus != SubscriptionViewStatus.Purchasing && !disabled
        Button(
            onClick = remember(
                selectedPeriod,
                monthlyOffer,
                yearlyOffer,
                quarterlyOffer,
                launchGooglePurchaseFlow,
                plan
            ) {
                {
                    launchPurchaseFlow(
                        period = selectedPeriod,
                        monthlyOffer = monthlyOffer,
                        yearlyOffer = yearlyOffer,
                        quarterlyOffer = quarterlyOffer,
                        launchGooglePurchaseFlow = launchGooglePurchaseFlow,
                        plan = plan
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = Primary,
                contentColor = Color.White
            )
        ) {
            Text(
                text = "Continue",
                style = MaterialTheme.typography.labelMedium
            )

        }
    }

    // The footer is recomposed with the current period, so it tracks each selection made in the
    // price panel.
    SubscriptionExplanationFooter(selectedPeriod = selectedPeriod)
}

private fun launchPurchaseFlow(
    period: SubscriptionPeriod,
    monthlyOffer: SubscriptionOffer,
    yearlyOffer: SubscriptionOffer,
    quarterlyOffer: SubscriptionOffer?,
    launchGooglePurchaseFlow: (SubscriptionOffer?, Plan) -> Unit,
    plan: Plan
) {
    // Monthly and Yearly offers are non-null parameters and always resolve. Quarterly with a null
    // quarterlyOffer makes error() throw IllegalStateException on click, and nothing is launched.
    val offerToLaunch =
        when (period) {
            SubscriptionPeriod.Monthly -> monthlyOffer
            SubscriptionPeriod.Quarterly -> quarterlyOffer ?: error("Quarterly offer is null")
            SubscriptionPeriod.Yearly -> yearlyOffer
        }

    launchGooglePurchaseFlow(offerToLaunch, plan)
}
