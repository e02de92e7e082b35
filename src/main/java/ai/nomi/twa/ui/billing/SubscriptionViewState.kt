package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.UserWithProfile
import com.android.billingclient.api.ProductDetails

/**
 * Loading is the default status, so a new SubscriptionViewState() shows the loading screen.
 */
enum class SubscriptionViewStatus { Loading, Loaded, LoadFailed, PurchaseFailed, Purchasing }

enum class ChangePlanType { UPDATE_PLAN, CHANGE_PLAN_LENGTH }

/**
 * The offers are those of the active plan; the current ones are those of the plan the user holds.
 * Only quarterly offers may be missing from a plan.
 */
data class SubscriptionViewState(
    val status: SubscriptionViewStatus = SubscriptionViewStatus.Loading,
    val user: UserWithProfile? = null,
    val plan: Plan? = null,
    val productDetailsList: List<ProductDetails>? = null,
    val monthlyOffer: SubscriptionOffer? = null,
    val quarterlyOffer: SubscriptionOffer? = null,
    val yearlyOffer: SubscriptionOffer? = null,
    val currentMonthlyOffer: SubscriptionOffer? = null,
    val currentQuarterlyOffer: SubscriptionOffer? = null,
    val currentYearlyOffer: SubscriptionOffer? = null,
)
