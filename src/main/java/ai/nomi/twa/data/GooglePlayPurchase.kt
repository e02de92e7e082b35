/*
 * Serializable pair of a package name and a purchase token, for kotlinx.serialization.
 */
package ai.nomi.twa.data

import kotlinx.serialization.Serializable

@Serializable
data class GooglePlayPurchase (
    val packageName: String,
    val purchaseToken: String
)
