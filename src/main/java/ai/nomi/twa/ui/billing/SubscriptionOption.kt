/*
 * Draws one selectable subscription plan as a rounded row showing the period name, the offer's
 * price per period unit, an optional per-month price and a checkbox. The caller owns the
 * selection: each piece of styling compares selectedPeriod with interval, and both the row and the
 * checkbox only report a tap through updateSelectedPeriod. Neither changes any state itself, so
 * the row looks selected only after the caller passes the new period back in.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.SubscriptionOfferFixtures
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.common.Checkbox
import ai.nomi.twa.ui.theme.Primary
import ai.nomi.twa.ui.theme.Primary200
import ai.nomi.twa.ui.theme.Grey400
import ai.nomi.twa.ui.theme.Grey600
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Taps on the row and on the checkbox do nothing while enabled is false, but the row is drawn the
 * same either way.
 */
@Composable
fun SubscriptionOption(
    interval: SubscriptionPeriod,
    offer: SubscriptionOffer,
    selectedPeriod: SubscriptionPeriod,
    enabled: Boolean,
    updateSelectedPeriod: (SubscriptionPeriod) -> Unit
) {
    // The selected row gets the full primary color for its border and title; every other row gets
    // the lighter primary shade.
    val selectedColor = if (selectedPeriod == interval) Primary else Primary200
    // Clipping and the border use the same 48 dp corner shape, so the background and the outline
    // share one rounded edge.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(48.dp))
        .border(2.dp, selectedColor, RoundedCornerShape(48.dp))
        .background(color = MaterialTheme.colorScheme.background)
        .height(70.dp)
        .padding(vertical = 0.dp, horizontal = 15.dp)

    // The whole row is clickable, so a tap anywhere has the same effect as a tap on the checkbox.
    Row(
        modifier.clickable {
            if (enabled) {
                updateSelectedPeriod(interval)
            }
        },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BodyText(
            interval.name,
            TextStyle(fontSize = 16.sp),
            FontWeight.Bold,
            color = selectedColor
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                BodyText(
                    offer.displayPrice(),
                    TextStyle(fontSize = 16.sp),
                    FontWeight.Bold,
                    color = if (selectedPeriod == interval) MaterialTheme.colorScheme.onBackground else Grey600
                )
                BodyText(
                    " / " + interval.displayUnit(),
                    TextStyle(fontSize = 16.sp),
                    color = if (selectedPeriod == interval) MaterialTheme.colorScheme.onBackground else Grey400,
                )
            }
            // A period whose length is one month or less shows no per-month line, since its price
            // is already the monthly price.
            if (interval.lengthInMonths() > 1) {
                BodyText(
                    "(" + offer.monthlyDisplayPrice() + " per month)", TextStyle(
                        fontSize = 12.sp
                    ),
                    color = if (selectedPeriod == interval) MaterialTheme.colorScheme.onBackground else Grey600,
                )
            }
        }

        // The checked state comes only from comparing selectedPeriod with interval, so the box
        // ticks only after the caller updates its selection.
        Checkbox(
            checked = selectedPeriod == interval,
            onClick = {
                if (enabled) {
                    updateSelectedPeriod(interval)
                }
            }
        )
    }
}

@Preview
@Composable
fun SubscriptionOptionPreview() {
    // The preview passes Yearly as both the interval and the selected period, so it shows the
    // selected styling and the per-month line.
    SubscriptionOption(
        SubscriptionPeriod.Yearly,
        SubscriptionOfferFixtures.yearlyOffer,
        SubscriptionPeriod.Yearly,
        true,
    ) {}
}
