/*
 * Renders the billing section for a user already on a high-tier subscription: a price panel for
 * choosing a billing period, followed by either a manage button or, while managing, a change
 * button and cancel options. On entering composition, the selected period is reset to the
 * subscription's current period. Pressing the change button maps the selected period to its offer
 * and passes that offer, together with the current plan, to the purchase callback.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.data.UserSubscriptionWithPlan
import ai.nomi.twa.ui.theme.Primary
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun HighTierSubscription(
  subscriptionStatus: SubscriptionViewStatus,
  subscription: UserSubscriptionWithPlan,
  selectedPeriod: MutableState<SubscriptionPeriod>,
  monthlyOffer: SubscriptionOffer,
  quarterlyOffer: SubscriptionOffer?,
  yearlyOffer: SubscriptionOffer,
  isManagingSubscription: MutableState<Boolean>,
  updateSelectedPeriod: (SubscriptionPeriod) -> Unit,
  launchGooglePurchaseFlow: (offer: SubscriptionOffer, plan: Plan) -> Unit,
) {
  // The constant key makes this run once per entry into composition, so recompositions do not
  // overwrite the period the user has since picked.
  LaunchedEffect(true) {
    selectedPeriod.value = subscription.period

  }

  // The panel's controls are disabled while a purchase is in progress.
  val enabled = subscriptionStatus != SubscriptionViewStatus.Purchasing

  SubscriptionPricePanel(
    subscription.plan,
    subscription,
    isManagingSubscription.value,
    selectedPeriod.value,
    monthlyOffer,
    quarterlyOffer,
    yearlyOffer,
    enabled,
    updateSelectedPeriod
  )

  Column(
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    if (isManagingSubscription.value) {
      // A subscription already set to cancel at period end gets no change button, only the cancel
      // options.
      if (!subscription.cancelAtPeriodEnd) {
        // The button stays disabled until the user selects a period different from the current
        // one, so a change to the same period cannot be submitted.
        Button(
          onClick = {
            launchPurchaseFlow(
              selectedPeriod,
              monthlyOffer,
              yearlyOffer,
              quarterlyOffer,
              launchGooglePurchaseFlow,
              subscription
            )
          },
          modifier = Modifier.fillMaxWidth(),
          enabled = subscription.period != selectedPeriod.value,
          colors = ButtonDefaults.buttonColors(
            containerColor = Primary,
            contentColor = Color.White
          )
        ) {
          Text(text = "Change subscription")
        }
        Spacer(Modifier.height(8.dp))
      }
      CancelSubscriptionOptions(subscription = subscription)
    } else {
      ManageSubscriptionButton(subscription, isManagingSubscription)
    }
  }

}


private fun launchPurchaseFlow(
  selectedPeriod: MutableState<SubscriptionPeriod>,
  monthlyOffer: SubscriptionOffer,
  yearlyOffer: SubscriptionOffer,
  quarterlyOffer: SubscriptionOffer?,
  launchGooglePurchaseFlow: (offer: SubscriptionOffer, plan: Plan) -> Unit,
  subscription: UserSubscriptionWithPlan
) {
  // Monthly and Yearly always have an offer; choosing Quarterly while quarterlyOffer is null
  // throws inside the click handler.
  val offer = when (selectedPeriod.value) {
    SubscriptionPeriod.Monthly -> monthlyOffer
    SubscriptionPeriod.Yearly -> yearlyOffer
    SubscriptionPeriod.Quarterly -> quarterlyOffer
      ?: throw IllegalStateException("Quarterly offer is null")
  }
  // Only the period changes here; the plan passed on is always the subscription's current plan.
  launchGooglePurchaseFlow(offer, subscription.plan)
}
