/*
 * Shows how to cancel a subscription by its type: for Google it gives a button that opens the Play
 * subscriptions page for the plan's product and this app's package, and for any other type a
 * centred note.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.SubscriptionType
import ai.nomi.twa.data.UserSubscriptionWithPlan
import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.theme.typography
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign

/** Tells how to cancel [subscription]; a Google one is cancelled on its Google Play page. */
@Composable
fun CancelSubscriptionOptions(subscription: UserSubscriptionWithPlan) {
    if (subscription.type == SubscriptionType.Google) {
        val uriHandler = LocalUriHandler.current
        val packageName = LocalContext.current.packageName
        // The URL is built from the plan's Google product id and the running app's package name;
        // for the launch fixture, sku=launch_subscription.
        OutlinedButton(onClick = {
            uriHandler.openUri(
                "https://play.google.com/store/account/subscriptions" +
                    "?sku=${subscription.plan.googleSubscriptionId}&package=$packageName"
            )
        }) {
            Text("Cancel on Google Play")
        }
    } else {
        // Apple, Stripe, Chargebee and Unknown subscriptions all get this text.
        BodyText(
            "This subscription was not bought through Google Play. Cancel it where you bought it.",
            typography.bodySmall,
            align = TextAlign.Center,
        )
    }
}
