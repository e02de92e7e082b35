package ai.nomi.twa.ui.web

import kotlinx.serialization.Serializable

/** Price details of an in-app product. */
@Serializable
data class InAppProductDetails(
    val productId: String,
    val price: Double,
    val priceCurrency: String,
    val formattedPrice: String,
)
