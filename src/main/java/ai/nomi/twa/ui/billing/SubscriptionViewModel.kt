/*
 * Loads the signed-in user and the backend's first active plan, then connects the Play billing
 * client and queries product details for that plan's subscription product, plus the user's current
 * plan's product when it differs. Each base plan it finds becomes a priced SubscriptionOffer, and
 * all of this is kept in one SubscriptionViewState flow that the UI reads through uiState. load
 * must run first, because launchPurchaseFlow needs the user and productDetailsList that it fills.
 * A finished purchase comes back through the listener registered in initializeBillingClient, is
 * sent to the backend, and the current offers are then rebuilt.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.NomiApp
import ai.nomi.twa.data.BackendApi
import ai.nomi.twa.data.GooglePlayPurchase
import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.data.UserWithProfile
import android.app.Activity
import android.icu.util.Currency
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.ReplacementMode
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import io.sentry.Sentry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes the application's shared BillingClientLifecycle and calls tearDown on it when the view
 * model is cleared, pairing with the setup call in initializeBillingClient.
 */
class SubscriptionViewModel(
    private val billingClientLifecycle: BillingClientLifecycle,
) : ViewModel() {
    companion object {
        private const val TAG = "SubscriptionViewModel"

        /**
         * The initializer casts the extras' application to NomiApp to reach
         * billingClientLifecycle, so the factory only works when the Application is a NomiApp;
         * otherwise the cast throws.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val application = this[APPLICATION_KEY] as NomiApp
                SubscriptionViewModel(
                    billingClientLifecycle = application.billingClientLifecycle,
                )
            }
        }
    }

    /**
     * Every status and data change goes through update on this private flow, and callers only see
     * the read-only uiState view of it.
     */
    private val state = MutableStateFlow(SubscriptionViewState())
    val uiState: StateFlow<SubscriptionViewState> = state.asStateFlow()

    override fun onCleared() {
        billingClientLifecycle.tearDown()
    }

    /**
     * The status is set to Loading before the coroutine starts, so the UI shows loading at once
     * rather than after the first network call.
     */
    fun load(sessionToken: String, installId: String) {
        state.update { it.copy(status = SubscriptionViewStatus.Loading) }

        viewModelScope.launch {
            // use closes the BackendApi when the block ends, whether it returns normally or
            // throws.
            BackendApi(sessionToken, installId).use { backendApi ->
                try {
                    val user = backendApi.fetchMe()
                    // Only the first active plan is used; an empty list throws here, which the
                    // catch below turns into LoadFailed.
                    val activePlan = backendApi.fetchPlans().activePlans[0]

                    // A null user stops the load with LoadFailed, and the billing client is then
                    // never set up.
                    if (user != null) {
                        state.update {
                            it.copy(
                                status = SubscriptionViewStatus.Loaded,
                                user = user,
                                plan = activePlan,
                            )
                        }

                        // Billing setup starts only after user and plan are in state, because the
                        // listener and launchPurchaseFlow later read the user from state.
                        initializeBillingClient(
                            sessionToken = sessionToken,
                            activePlan = activePlan,
                            installId = installId,
                            user = user,
                        )
                    } else {
                        state.update { it.copy(status = SubscriptionViewStatus.LoadFailed) }
                    }
                } catch (e: Exception) {
                    // Any failure while fetching is reported to Sentry and shown as LoadFailed,
                    // with no billing setup.
                    Sentry.captureException(e)
                    state.update { it.copy(status = SubscriptionViewStatus.LoadFailed) }
                }
            }
        }
    }

    private fun initializeBillingClient(
        sessionToken: String,
        activePlan: Plan,
        installId: String,
        user: UserWithProfile,
    ) {
        // Play calls this after every purchase flow, so this is where Purchasing moves on to a
        // later status.
        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            when {
                // A cancelled flow goes back to Loaded, so the user can pick an offer again.
                billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Log.d(TAG, "User canceled PurchasesUpdateListener")

                    state.update { it.copy(status = SubscriptionViewStatus.Loaded) }
                }

                billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                    Log.d(TAG, "purchasesUpdatedListener billingResult responseCode=OK")

                    // Only the first purchase in the list is sent to the backend.
                    val purchase = purchases[0]
                    val googlePlayPurchase = GooglePlayPurchase(
                        packageName = purchase.packageName,
                        purchaseToken = purchase.purchaseToken,
                    )

                    // Loading stays in place while the backend records the purchase and the user
                    // is fetched again.
                    state.update { it.copy(status = SubscriptionViewStatus.Loading) }
                    viewModelScope.launch {
                        try {
                            // The try wraps use, so errors from the backend calls and from closing
                            // both end as PurchaseFailed.
                            BackendApi(sessionToken, installId).use { backendApi ->
                                val result = backendApi.createNewSubscription(googlePlayPurchase)

                                if (result) {
                                    val meUser = backendApi.fetchMe()
                                    // The current plan is read from the refreshed user, so after a
                                    // successful purchase it is the plan just bought.
                                    val currentPlan = meUser?.subscription?.plan
                                    // first() on a StateFlow returns its current value at once,
                                    // here the product details stored by the setup query.
                                    val productDetailsList = state.first().productDetailsList
                                    // Only products queried at setup can match, so a plan that was
                                    // neither active nor current at load has no details here and
                                    // falls through to LoadFailed.
                                    val subscriptionOfferDetails =
                                        productDetailsList?.find { it.productId == currentPlan?.googleSubscriptionId }?.subscriptionOfferDetails

                                    if (subscriptionOfferDetails != null && currentPlan != null) {
                                        val monthlyOffer = subscriptionOfferDetails
                                            .find { it.basePlanId == currentPlan.googleMonthlyPlanId }
                                            ?.toSubscriptionOffer(SubscriptionPeriod.Monthly)
                                        val quarterlyOffer = subscriptionOfferDetails
                                            .find { it.basePlanId == currentPlan.googleQuarterlyPlanId }
                                            ?.toSubscriptionOffer(SubscriptionPeriod.Quarterly)
                                        val yearlyOffer = subscriptionOfferDetails
                                            .find { it.basePlanId == currentPlan.googleYearlyPlanId }
                                            ?.toSubscriptionOffer(SubscriptionPeriod.Yearly)
                                        // Only the user and the current offers change;
                                        // monthlyOffer, quarterlyOffer and yearlyOffer for the
                                        // active plan keep their earlier values.
                                        state.update {
                                            it.copy(
                                                status = SubscriptionViewStatus.Loaded,
                                                user = meUser,
                                                currentMonthlyOffer = monthlyOffer,
                                                currentQuarterlyOffer = quarterlyOffer,
                                                currentYearlyOffer = yearlyOffer,
                                            )
                                        }
                                    } else {
                                        // The purchase went through, but the new current offers
                                        // could not be built, so this reports a load failure
                                        // rather than a purchase failure.
                                        state.update { it.copy(status = SubscriptionViewStatus.LoadFailed) }
                                    }
                                } else {
                                    state.update { it.copy(status = SubscriptionViewStatus.PurchaseFailed) }
                                }
                            }
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                            state.update { it.copy(status = SubscriptionViewStatus.PurchaseFailed) }
                        }
                    }
                }

                else -> {
                    // Any other result comes here, including OK with a null purchase list. The
                    // code and debug message go to Sentry, and the status becomes PurchaseFailed.
                    Log.e(
                        TAG,
                        "purchasesUpdatedListener billingResult responseCode=${billingResult.responseCode}"
                    )
                    Sentry.captureMessage("purchasesUpdatedListener billingResult response code not OK") { scope ->
                        scope.setExtra("responseCode", billingResult.responseCode.toString())
                        scope.setExtra("debugMessage", billingResult.debugMessage)
                    }

                    state.update { it.copy(status = SubscriptionViewStatus.PurchaseFailed) }
                }
            }
        }

        // The billing connection reports through onSuccess or onError, and purchase results arrive
        // in the listener for as long as the connection lasts.
        billingClientLifecycle.setup(
            purchasesUpdatedListener = purchasesUpdatedListener,
            onError = {
                state.update { it.copy(status = SubscriptionViewStatus.LoadFailed) }
            },
            onSuccess = { billingClient ->
                val googleSubscriptionIds = mutableListOf(activePlan.googleSubscriptionId).apply {
                    // The list always holds the active plan's product; the current plan's product
                    // is added only when its plan id differs. So a user on another plan gets two
                    // products queried, and a user with no subscription or on the active plan gets
                    // one.
                    user.subscription?.let {
                        if (it.plan.id != activePlan.id) add(it.plan.googleSubscriptionId)
                    }
                }

                getSubscriptionProductDetails(
                    billingClient,
                    googleSubscriptionIds
                ) { billingUpdate, queryResult ->
                    val productDetailsList = queryResult.productDetailsList
                    // Success needs an OK code and offer details on the first product in the list;
                    // the other products are not checked here.
                    if (billingUpdate.responseCode == BillingClient.BillingResponseCode.OK
                        && productDetailsList.isNotEmpty()
                        && productDetailsList[0].subscriptionOfferDetails != null
                    ) {
                        // The active plan's product is looked up by id, since the query may return
                        // two products in either order.
                        val subscriptionOfferDetails =
                            productDetailsList.find { it.productId == activePlan.googleSubscriptionId }?.subscriptionOfferDetails
                        // With no subscription, currentPlan is null, no product id matches it, and
                        // all three current offers stay null.
                        val currentPlan = user.subscription?.plan
                        val currentSubscriptionOfferDetails =
                            productDetailsList.find { it.productId == currentPlan?.googleSubscriptionId }?.subscriptionOfferDetails

                        // toSubscriptionOffer can throw on a missing pricing phase or an unknown
                        // currency code, so building the offers is guarded and a failure shows
                        // LoadFailed.
                        try {
                            val monthlyOffer = subscriptionOfferDetails
                                ?.find { it.basePlanId == activePlan.googleMonthlyPlanId }
                                ?.toSubscriptionOffer(SubscriptionPeriod.Monthly)
                            val quarterlyOffer = subscriptionOfferDetails
                                ?.find { it.basePlanId == activePlan.googleQuarterlyPlanId }
                                ?.toSubscriptionOffer(SubscriptionPeriod.Quarterly)
                            val yearlyOffer = subscriptionOfferDetails
                                ?.find { it.basePlanId == activePlan.googleYearlyPlanId }
                                ?.toSubscriptionOffer(SubscriptionPeriod.Yearly)
                            val currentMonthlyOffer = currentSubscriptionOfferDetails
                                ?.find { it.basePlanId == currentPlan?.googleMonthlyPlanId }
                                ?.toSubscriptionOffer(SubscriptionPeriod.Monthly)
                            val currentQuarterlyOffer = currentSubscriptionOfferDetails
                                ?.find { it.basePlanId == currentPlan?.googleQuarterlyPlanId }
                                ?.toSubscriptionOffer(SubscriptionPeriod.Quarterly)
                            val currentYearlyOffer = currentSubscriptionOfferDetails
                                ?.find { it.basePlanId == currentPlan?.googleYearlyPlanId }
                                ?.toSubscriptionOffer(SubscriptionPeriod.Yearly)
                            // A single update stores the details that launchPurchaseFlow searches
                            // later, plus both sets of offers, so observers never see a
                            // half-filled state.
                            state.update {
                                it.copy(
                                    status = SubscriptionViewStatus.Loaded,
                                    productDetailsList = productDetailsList,
                                    monthlyOffer = monthlyOffer,
                                    quarterlyOffer = quarterlyOffer,
                                    yearlyOffer = yearlyOffer,
                                    currentMonthlyOffer = currentMonthlyOffer,
                                    currentQuarterlyOffer = currentQuarterlyOffer,
                                    currentYearlyOffer = currentYearlyOffer,
                                )
                            }
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                            state.update { it.copy(status = SubscriptionViewStatus.LoadFailed) }
                        }
                    } else {
                        Log.e(TAG, "Failed to load product details")
                        Sentry.captureMessage("Failed to load product details") { scope ->
                            scope.setExtra("responseCode", billingUpdate.responseCode.toString())
                            scope.setExtra("debugMessage", billingUpdate.debugMessage)
                        }

                        // A failed query or empty details leaves productDetailsList unset, so
                        // launchPurchaseFlow will find no product and do nothing.
                        state.update { it.copy(status = SubscriptionViewStatus.LoadFailed) }
                    }
                }
            },
        )
    }

    /**
     * Prices the offer from its first pricing phase only, and keeps offerToken so the purchase
     * flow can choose this exact base plan and offer.
     */
    private fun ProductDetails.SubscriptionOfferDetails.toSubscriptionOffer(
        period: SubscriptionPeriod
    ): SubscriptionOffer {
        val pricingPhase = pricingPhases.pricingPhaseList[0]
        // Play gives prices in micros, so 4_990_000 becomes 4.99.
        val price = pricingPhase.priceAmountMicros / 1_000_000.0
        // Uses the phase's ISO 4217 currency code, which the UI can use to format the price.
        val currency = Currency.getInstance(pricingPhase.priceCurrencyCode)

        return SubscriptionOffer(price, period, currency, offerToken)
    }

    /**
     * Does nothing unless load has stored the user and the product details for selectedPlan's
     * product.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        offer: SubscriptionOffer,
        selectedPlan: Plan,
    ) {
        val selectedProductDetails =
            state.value.productDetailsList?.find { it.productId == selectedPlan.googleSubscriptionId }
        val user = state.value.user

        if (selectedProductDetails != null && user != null) {
            val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(selectedProductDetails)
                .setOfferToken(offer.token)
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(user.publicId)

            // These replacement steps run only for a user who already has a subscription; new
            // subscribers get a plain purchase.
            user.subscription?.let {
                // Replacement mode depends on whether the tier goes up and how the period changes
                val replacementMode: Int
                // When moving to a higher tier, a current period longer than the offered one ends
                // the whole function with no flow launched and no status change. An equal period
                // is charged a prorated price, and a longer new period uses time proration.
                if (it.plan.tier < selectedPlan.tier) {
                    if (it.period.lengthInMonths() > offer.period.lengthInMonths()) return
                    else if (it.period == offer.period)
                        replacementMode = ReplacementMode.CHARGE_PRORATED_PRICE
                    else replacementMode = ReplacementMode.WITH_TIME_PRORATION
                } else {
                    // Same or lower tier: without proration when the new period is shorter than
                    // the current one, at full price otherwise.
                    if (offer.period.lengthInMonths() < it.period.lengthInMonths()) {
                        replacementMode = ReplacementMode.WITHOUT_PRORATION
                    } else {
                        replacementMode = ReplacementMode.CHARGE_FULL_PRICE
                    }
                }

                // The old product id tells Play which subscription product the new purchase
                // replaces.
                productDetailsParamsBuilder.setSubscriptionProductReplacementParams(
                    BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                        .setOldProductId(it.plan.googleSubscriptionId)
                        .setReplacementMode(replacementMode)
                        .build()
                )
                // The user's providerSubscriptionId serves as the old purchase token that Play
                // needs to find the subscription being replaced.
                billingFlowParamsBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(it.providerSubscriptionId)
                        .build()
                )
            }

            // Purchasing is set before launch. The result arrives in purchasesUpdatedListener,
            // which sets the next status.
            state.update { it.copy(status = SubscriptionViewStatus.Purchasing) }
            // The BillingResult from launchBillingFlow is not read here; outcomes are handled only
            // in the listener.
            billingClientLifecycle.client?.launchBillingFlow(
                activity,
                billingFlowParamsBuilder.setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
                    .build()
            )
        }
    }
}
