/*
 * Renders the pricing panel of a plan: its name, the price for the selected billing period, its
 * description and a checklist of its features. Below that it shows either the selectable period
 * offers, or a sentence about the user's existing subscription. The selected period is owned by
 * the caller: the panel only reads selectedPeriod and reports taps through updateSelectedPeriod.
 * getSubscriptionDescription builds that sentence, and the preview wires the panel to fixture
 * data.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.PlanFixtures
import ai.nomi.twa.data.SubscriptionFixtures
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.data.UserSubscriptionWithPlan
import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.common.DateTimeFormats
import ai.nomi.twa.ui.common.atSystemZone
import ai.nomi.twa.ui.theme.Grey300
import ai.nomi.twa.ui.theme.Primary
import ai.nomi.twa.ui.theme.typography
import android.icu.util.Currency
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Expects an offer for whatever selectedPeriod holds; monthly and yearly offers are required,
 * while a null quarterlyOffer just hides that option.
 */
@Composable
fun SubscriptionPricePanelBody(
    userSubscription: UserSubscriptionWithPlan?,
    showPlanOffers: Boolean,
    monthlyOffer: SubscriptionOffer,
    yearlyOffer: SubscriptionOffer,
    quarterlyOffer: SubscriptionOffer?,
    selectedPeriod: SubscriptionPeriod,
    plan: Plan,
    enabled: Boolean,
    updateSelectedPeriod: (SubscriptionPeriod) -> Unit,
) {

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // An empty plan name skips the headline entirely rather than rendering a blank text.
        if (plan.name.isNotEmpty()) {
            BodyText(plan.name, typography.headlineLarge, FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picks the offer matching the selected period and formats its price. Only the
            // Quarterly branch can yield null, so selecting Quarterly while quarterlyOffer is null
            // throws IllegalArgumentException during composition.
            val displayPrice = when (selectedPeriod) {
                SubscriptionPeriod.Yearly -> yearlyOffer
                SubscriptionPeriod.Monthly -> monthlyOffer
                SubscriptionPeriod.Quarterly -> quarterlyOffer
            }?.displayPrice() ?: throw IllegalArgumentException("Offer not found")

            BodyText(
                text = displayPrice,
                style = TextStyle(fontSize = 24.sp),
                weight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The unit text comes from the selected period, so the price and its suffix always
            // describe the same offer.
            BodyText(
                text = "per ${selectedPeriod.displayUnit()}",
                style = TextStyle(fontSize = 16.sp),
                weight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }

        // The description row is skipped when the description is empty, like the name above.
        if (plan.description.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BodyText(
                    plan.description,
                    TextStyle(fontSize = 16.sp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }

        HorizontalDivider()

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Renders one row per feature string in list order, with a check icon, a fixed 25 dp
            // gap and then the text; an empty list leaves this column empty.
            plan.featureDescriptions.forEach {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Default.Check, contentDescription = "Icon", tint = Primary)
                    Spacer(modifier = Modifier.width(25.dp))
                    BodyText(it, weight = FontWeight.Medium)
                }
            }
        }

        // Options are stacked yearly, then quarterly (only when that offer exists), then monthly.
        // Each option receives the current selectedPeriod and enabled flag, and its selection is
        // forwarded unchanged to updateSelectedPeriod.
        if (showPlanOffers) {
            SubscriptionOption(
                SubscriptionPeriod.Yearly,
                yearlyOffer,
                selectedPeriod,
                enabled,
                { period -> updateSelectedPeriod(period) },
            )
            if (quarterlyOffer != null) {
                SubscriptionOption(
                    SubscriptionPeriod.Quarterly,
                    quarterlyOffer,
                    selectedPeriod,
                    enabled,
                    { period -> updateSelectedPeriod(period) },
                )
            }
            SubscriptionOption(
                SubscriptionPeriod.Monthly,
                monthlyOffer,
                selectedPeriod,
                enabled,
                { period -> updateSelectedPeriod(period) },
            )
        }

        // The subscription summary appears only when offers are hidden and a subscription exists.
        // When offers are hidden and there is no subscription, nothing follows the feature list.
        if (!showPlanOffers && userSubscription != null) {
            HorizontalDivider(
                Modifier
                    .fillMaxWidth()
                    .width(2.dp),
                color = Grey300)

            BodyText(
                text = getSubscriptionDescription(userSubscription),
                weight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Chooses the first matching case, so cancellation takes precedence. For example,
 * cancelAtPeriodEnd true with period Monthly and nextPeriod Yearly still yields the cancellation
 * text. The end date is shown in the device's time zone using the long date format.
 */
fun getSubscriptionDescription(subscription: UserSubscriptionWithPlan): String {
    val formattedDate = subscription.currentPeriodEnd.atSystemZone().format(DateTimeFormats.longDate)

    return when {
        subscription.cancelAtPeriodEnd ->
            "Your subscription was canceled. It will not renew when your current billing period ends on $formattedDate."
        // A nextPeriod that is null or equal to the current period falls through to the plain
        // renewal text. Otherwise the period is interpolated as its string form after the plan
        // name.
        subscription.nextPeriod != null && subscription.nextPeriod != subscription.period ->
            "When your current billing cycle ends on $formattedDate," +
                " your subscription will be switched to the ${subscription.plan.name} - ${subscription.nextPeriod}"
        else ->
            "Your subscription will automatically renew on $formattedDate."
    }
}

/**
 * With showPlanOffers false and a fixture subscription, the preview shows the subscription summary
 * instead of the offer options. It selects Monthly, so the 9.99 USD offer supplies the displayed
 * price.
 */
@Preview
@Composable
fun SubscriptionPricePanelBodyPreview() {
    SubscriptionPricePanelBody(
        userSubscription = SubscriptionFixtures.monthlyGoogle,
        showPlanOffers = false,
        monthlyOffer = SubscriptionOffer(
            price = 9.99,
            period = SubscriptionPeriod.Monthly,
            currency = Currency.getInstance("USD"),
            token = "abc123"
        ),
        yearlyOffer = SubscriptionOffer(
            price = 59.99,
            period = SubscriptionPeriod.Yearly,
            currency = Currency.getInstance("USD"),
            token = "abc123"
        ),
        quarterlyOffer = SubscriptionOffer(
            price = 24.99,
            period = SubscriptionPeriod.Quarterly,
            currency = Currency.getInstance("USD"),
            token = "abc456"
        ),
        selectedPeriod = SubscriptionPeriod.Monthly,
        plan = PlanFixtures.launch,
        enabled = true,
        updateSelectedPeriod = {},
    )
}
