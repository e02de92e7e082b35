/*
 * Holds a plan's price as a Double amount plus a currency string, serializable with
 * kotlinx.serialization.
 */
package ai.nomi.twa.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanPrice(
    val price: Double,
    val currency: String
)
