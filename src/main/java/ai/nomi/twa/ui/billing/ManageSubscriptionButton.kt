/*
 * Picks what to show for managing a subscription from its type. Apple subscriptions get a centered
 * note sending the user to the iOS app, and Stripe, Chargebee and Unknown get a centered note
 * pointing to the website. Every other type gets a button that sets the caller-owned
 * isManagingSubscription flag to true. The caller observes that flag to run the cancel flow.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.SubscriptionType
import ai.nomi.twa.data.UserSubscriptionWithPlan
import ai.nomi.twa.ui.theme.urbanist
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
fun ManageSubscriptionButton(subscription: UserSubscriptionWithPlan, isManagingSubscription: MutableState<Boolean>) {
    // Any type not named in the first two branches falls into the else branch and shows the cancel
    // button.
    when (subscription.type) {
        SubscriptionType.Apple -> {
            Row(
                modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Your subscription is managed through the Apple App Store. You can manage your subscription in the Nomi.ai app on your iPhone or iPad.", color = MaterialTheme.colorScheme.onPrimaryContainer, style = TextStyle(textAlign = TextAlign.Center, fontFamily = urbanist, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                )
            }
        }

        // Unknown is grouped with the web providers, so an unrecognized type shows the website
        // note rather than the cancel button.
        SubscriptionType.Stripe, SubscriptionType.Chargebee, SubscriptionType.Unknown -> {
            Row(
                modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                text = "Your subscription was created through our web platform. You can manage your subscription on our website.", color = MaterialTheme.colorScheme.onPrimaryContainer, style = TextStyle(textAlign = TextAlign.Center, fontFamily = urbanist, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            )
            }
        }

        else -> {
            // The click only sets the shared flag. Writing the MutableState recomposes whatever
            // reads it, which is where cancellation actually happens.
            Button(onClick = {
                isManagingSubscription.value = true
                }) {
                    Text("Cancel Subscription")
                }
            }
        }
    }
