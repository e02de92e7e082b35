/*
 * Serializable record of one Google Play product purchase, with its token, price and currency.
 */
package ai.nomi.twa.data

import kotlinx.serialization.Serializable

@Serializable
data class GooglePlayProductPurchase(
    val packageName: String,
    val purchaseToken: String,
    val price: Double,
    val priceCurrencyCode: String,
    val productId: String
)
