/*
 * Draws the subscription price area as a rounded card in the primary-container colour, centred in
 * a row, and hands every input to SubscriptionPricePanelBody. The panel keeps no state of its own.
 * The selected period comes in from the caller, and changes go back out through
 * updateSelectedPeriod. A preview shows the card with sample USD offers.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.PlanFixtures
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.data.UserSubscriptionWithPlan
import android.icu.util.Currency
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Silences the warning about the nine parameters; they are passed through, not grouped.
 */
@Suppress("LongParameterList")
@Composable
fun SubscriptionPricePanel(
    plan: Plan,
    userSubscription: UserSubscriptionWithPlan?,
    showPlanOffers: Boolean,
    selectedPeriod: SubscriptionPeriod,
    monthlyOffer: SubscriptionOffer,
    quarterlyOffer: SubscriptionOffer?,
    yearlyOffer: SubscriptionOffer,
    enabled: Boolean,
    updateSelectedPeriod: (SubscriptionPeriod) -> Unit,
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {

        // Modifier order matters: clip comes before background so the colour fills only the
        // rounded shape, and padding comes after background so the 24dp inset sits inside the
        // coloured area.
        Box(
            modifier =
                Modifier
                    .width(425.dp)
                    .clip(RoundedCornerShape(48.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .padding(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // quarterlyOffer may be null and is passed on unchanged. The lambda forwards each
            // chosen period to the caller, who must feed it back as selectedPeriod for the
            // selection to change.
            SubscriptionPricePanelBody(
                userSubscription = userSubscription,
                showPlanOffers = showPlanOffers,
                monthlyOffer = monthlyOffer,
                yearlyOffer = yearlyOffer,
                quarterlyOffer = quarterlyOffer,
                selectedPeriod = selectedPeriod,
                plan = plan,
                enabled = enabled,
                updateSelectedPeriod = { period -> updateSelectedPeriod(period) },
            )
        }
    }
}

@Preview
@Composable
internal fun SubscriptionPricePanelPreview() {
    // At 340dp this box is narrower than the card's 425dp width, and width yields to the incoming
    // constraint, so the card previews at 340dp.
    Box(
        modifier = Modifier.width(340.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // selectedPeriod is fixed at Monthly and the callback does nothing, so taps in the preview
        // never change the selection.
        SubscriptionPricePanel(
            plan = PlanFixtures.launch,
            userSubscription = null,
            showPlanOffers = true,
            selectedPeriod = SubscriptionPeriod.Monthly,
            monthlyOffer =
                SubscriptionOffer(
                    price = 9.99,
                    period = SubscriptionPeriod.Monthly,
                    currency = Currency.getInstance("USD"),
                    token = "abc123",
                ),
            quarterlyOffer =
                SubscriptionOffer(
                    price = 24.99,
                    period = SubscriptionPeriod.Quarterly,
                    currency = Currency.getInstance("USD"),
                    token = "abc123",
                ),
            yearlyOffer =
                SubscriptionOffer(
                    price = 59.99,
                    period = SubscriptionPeriod.Yearly,
                    currency = Currency.getInstance("USD"),
                    token = "abc123",
                ),
            enabled = true,
            updateSelectedPeriod = {},
        )
    }
}
