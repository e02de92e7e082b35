package ai.nomi.twa.data

import kotlinx.serialization.Serializable

/**
 * Wrapper matching a body whose list sits under the key "activePlans".
 */
@Serializable
data class ActivePlans(val activePlans: List<Plan>)

/**
 * A plan a user can subscribe to; a higher tier is a larger plan. The Google ids name the Play
 * subscription product and its base plan per period; a period the plan lacks is null.
 */
@Serializable
data class Plan(
    val id: String,
    val name: String,
    val description: String,
    val preamble: String,
    val featureDescriptions: List<String>,
    val tier: Int,
    val googleSubscriptionId: String,
    val googleMonthlyPlanId: String? = null,
    val googleQuarterlyPlanId: String? = null,
    val googleYearlyPlanId: String? = null,
)
