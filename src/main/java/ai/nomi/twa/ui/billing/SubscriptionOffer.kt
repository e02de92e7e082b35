package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.ui.common.formatAmount
import android.icu.util.Currency

data class SubscriptionOffer(
    val price: Double,
    val period: SubscriptionPeriod,
    val currency: Currency,
    val token: String
) {
    /**
     * Returns the price in a human-readable format.
     */
    fun displayPrice(): String = currency.formatAmount(price)

    /**
     * Returns the monthly equivalent price in a human-readable format.
     */
    fun monthlyDisplayPrice(): String {
        // This is floating-point division with no rounding before formatting. For example, 60.0
        // over a 12-month period gives 5.0 per month.
        val monthlyPrice = price / period.lengthInMonths()
        return currency.formatAmount(monthlyPrice)
    }
}
