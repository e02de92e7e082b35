/*
 * Models a subscription with its plan for kotlinx.serialization, decoding the three instants
 * through EpochSecondsSerializer and the currency through CurrencySerializer, and turns the raw
 * price into display text.
 */
package ai.nomi.twa.data

import ai.nomi.twa.ui.common.formatAmount
import android.icu.util.Currency
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class UserSubscriptionWithPlan(
    val cancelAtPeriodEnd: Boolean,
    @Serializable(with = EpochSecondsSerializer::class)
    val created: Instant,
    @Serializable(with = CurrencySerializer::class)
    val currency: Currency,
    @Serializable(EpochSecondsSerializer::class)
    val currentPeriodEnd: Instant,
    @Serializable(EpochSecondsSerializer::class)
    val currentPeriodStart: Instant,
    val period: SubscriptionPeriod,
    val price: Double,
    val providerSubscriptionId: String,
    val status: SubscriptionStatus,
    val type: SubscriptionType,
    val plan: Plan,
    val nextPeriod: SubscriptionPeriod?,
) {
    /**
     * Delegates to the formatAmount extension on the decoded currency, passing price as the raw
     * Double with no rounding here.
     */
    fun displayPrice(): String {
        return currency.formatAmount(price)
    }
}
