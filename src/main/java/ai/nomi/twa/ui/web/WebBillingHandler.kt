/*
 * Connects the web app to Google Play Billing for one-time credit products and subscriptions, and
 * returns each result as a MessageToWebApp. Each public call goes through withClient, which holds
 * a mutex, builds a fresh BillingClient, waits for it to connect and closes everything afterwards.
 * The client's purchase listener pushes each update into a channel. purchase launches the Play
 * flow and takes one update from that channel. For purchases, the account is checked with the
 * backend first, and completed purchases are reported to the backend afterwards; a second call
 * made while one is running fails at once instead of waiting.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.data.BackendApi
import ai.nomi.twa.data.GooglePlayProductPurchase
import ai.nomi.twa.data.GooglePlayPurchase
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.ui.common.microsToAmount

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

/**
 * backend is a factory, so each purchase call opens its own BackendApi and closes it through use
 * when the call ends, whether it returns or throws.
 */
internal class WebBillingHandler(
    private val activity: Activity,
    private val backend: () -> BackendApi,
) {
    /**
     * Only tryLock is used on this mutex, so it serves as a busy flag rather than a queue.
     */
    private val mutex = Mutex()

    /**
     * Throws if any returned product has no one-time offer, and the whole call then yields no
     * details. The result follows the order of Play's productDetailsList, not the order of ids.
     */
    suspend fun loadProducts(ids: List<String>): MessageToWebApp = withClient { client, _ ->
        MessageToWebApp.InAppProductDetailsLoaded(
            query(client, ids, BillingClient.ProductType.INAPP).map { product ->
                val offer = product.oneTimePurchaseOfferDetails
                    ?: throw IllegalStateException("Missing product offer")
                // priceAmountMicros is in millionths of the currency unit, so a price of 4.99
                // arrives as 4_990_000 before microsToAmount.
                InAppProductDetails(
                    productId = product.productId,
                    price = microsToAmount(offer.priceAmountMicros),
                    priceCurrency = offer.priceCurrencyCode,
                    formattedPrice = offer.formattedPrice,
                )
            },
        )
    }

    /**
     * The account is fetched before the billing flow opens, so a null fetchMe fails the request
     * before the user can pay.
     */
    suspend fun purchaseCredits(productId: String): MessageToWebApp = withClient { client, updates ->
        backend().use { api ->
            val me = api.fetchMe() ?: throw IllegalStateException("Authentication required")
            // single throws if Play returns no product with this id, or more than one.
            val product = query(client, listOf(productId), BillingClient.ProductType.INAPP)
                .single { it.productId == productId }
            val offer = product.oneTimePurchaseOfferDetails
                ?: throw IllegalStateException("Missing product offer")
            when (val result = purchase(client, updates, me.publicId, product, offerToken = null)) {
                PurchaseOutcome.Canceled -> MessageToWebApp.CreditPurchaseCanceled
                // A pending purchase is not recorded with the backend here; the web app only gets
                // an error message.
                PurchaseOutcome.Pending -> MessageToWebApp.BridgeError(
                    "PendingPurchase",
                    "Your purchase is awaiting payment confirmation.",
                )
                is PurchaseOutcome.Completed -> {
                    // The price sent to the backend comes from the queried offer, not from the
                    // purchase itself. A product mismatch throws partway through the loop, after
                    // any earlier purchases in the list have already been recorded.
                    result.purchases.forEach { purchase ->
                        if (productId !in purchase.products) {
                            throw IllegalStateException("Unexpected purchased product")
                        }
                        api.recordInAppPurchase(
                            GooglePlayProductPurchase(
                                packageName = purchase.packageName,
                                purchaseToken = purchase.purchaseToken,
                                price = microsToAmount(offer.priceAmountMicros),
                                priceCurrencyCode = offer.priceCurrencyCode,
                                productId = productId,
                            ),
                        )
                    }
                    MessageToWebApp.CreditPurchaseSucceeded
                }
            }
        }
    }

    suspend fun purchaseSubscription(period: SubscriptionPeriod): MessageToWebApp = withClient { client, updates ->
        backend().use { api ->
            val me = api.fetchMe() ?: throw IllegalStateException("Authentication required")
            // Only the first active plan is used. Its Google ids for the chosen period decide
            // which base plan is bought.
            val plan = api.fetchPlans().activePlans.firstOrNull()
                ?: throw IllegalStateException("No active subscription plan")
            val basePlan = when (period) {
                SubscriptionPeriod.Monthly -> plan.googleMonthlyPlanId
                SubscriptionPeriod.Quarterly -> plan.googleQuarterlyPlanId
                SubscriptionPeriod.Yearly -> plan.googleYearlyPlanId
            } ?: throw IllegalStateException("Subscription period is unavailable")
            val product = query(client, listOf(plan.googleSubscriptionId), BillingClient.ProductType.SUBS)
                .single { it.productId == plan.googleSubscriptionId }
            // The first Play offer whose basePlanId matches is taken, in the order Play lists
            // them.
            val offer = product.subscriptionOfferDetails
                ?.firstOrNull { it.basePlanId == basePlan }
                ?: throw IllegalStateException("Missing subscription offer")
            when (val result = purchase(client, updates, me.publicId, product, offer.offerToken)) {
                PurchaseOutcome.Canceled -> MessageToWebApp.SubscriptionPurchaseResult("Canceled")
                PurchaseOutcome.Pending -> MessageToWebApp.SubscriptionPurchaseResult("Pending")
                is PurchaseOutcome.Completed -> {
                    // The backend gets only the package name and purchase token for each
                    // subscription purchase.
                    result.purchases.forEach { purchase ->
                        if (plan.googleSubscriptionId !in purchase.products) {
                            throw IllegalStateException("Unexpected subscription product")
                        }
                        api.createNewSubscription(
                            GooglePlayPurchase(
                                packageName = purchase.packageName,
                                purchaseToken = purchase.purchaseToken,
                            ),
                        )
                    }
                    MessageToWebApp.SubscriptionPurchaseResult("Succeeded")
                }
            }
        }
    }

    /**
     * Runs block with a connected client and the channel that the client's listener feeds. It
     * releases the client, channel and mutex whether block returns or throws.
     */
    private suspend fun <T> withClient(
        block: suspend (BillingClient, Channel<Pair<BillingResult, List<Purchase>?>>) -> T,
    ): T {
        // The lock is taken before the try, so a caller that fails here never reaches the finally
        // and never unlocks a mutex held by someone else.
        if (!mutex.tryLock()) throw IllegalStateException("Another billing request is in progress")
        // With a buffered channel, trySend from the listener can store an update that arrives
        // before purchase calls receive. After the channel is closed, trySend just fails without
        // throwing.
        val updates = Channel<Pair<BillingResult, List<Purchase>?>>(Channel.BUFFERED)
        // Kept nullable so that endConnection in finally runs only once a client has been built.
        var client: BillingClient? = null
        try {
            val billingClient = BillingClient.newBuilder(activity.applicationContext)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
                )
                .setListener { result, purchases -> updates.trySend(result to purchases) }
                .build()
            client = billingClient
            // If setup does not finish within 30 s, a timeout exception ends the request and the
            // finally block still runs.
            withTimeout(BILLING_TIMEOUT_MS) {
                suspendCancellableCoroutine { continuation ->
                    billingClient.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(result: BillingResult) {
                            // After a timeout or cancellation, the continuation is no longer
                            // active. This check stops a late callback from resuming it a second
                            // time.
                            if (!continuation.isActive) return
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                continuation.resume(Unit)
                            } else {
                                continuation.resumeWithException(
                                    IllegalStateException("Billing setup failed: ${result.responseCode}"),
                                )
                            }
                        }

                        // Closing updates with the error wakes a purchase waiting in receive,
                        // which then throws this error instead of waiting out its 5-minute
                        // timeout.
                        override fun onBillingServiceDisconnected() {
                            val error = IllegalStateException("Billing service disconnected")
                            if (continuation.isActive) continuation.resumeWithException(error)
                            updates.close(error)
                        }
                    })
                }
            }
            // The return sits inside try, so the cleanup in finally happens only after block has
            // finished.
            return block(billingClient, updates)
        } finally {
            // The mutex is unlocked last, so the next request can start only after this client and
            // channel are shut down.
            client?.endConnection()
            updates.close()
            mutex.unlock()
        }
    }

    /**
     * Wraps the callback-based product query as a suspend call with the 30 s limit. A late
     * callback is ignored through the isActive check.
     */
    private suspend fun query(
        client: BillingClient,
        ids: List<String>,
        type: String,
    ): List<ProductDetails> = withTimeout(BILLING_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        ids.map {
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(it)
                                .setProductType(type)
                                .build()
                        },
                    )
                    .build(),
            ) { result, products ->
                if (!continuation.isActive) return@queryProductDetailsAsync
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(products.productDetailsList)
                } else {
                    continuation.resumeWithException(
                        IllegalStateException("Product query failed: ${result.responseCode}"),
                    )
                }
            }
        }
    }

    private suspend fun purchase(
        client: BillingClient,
        updates: Channel<Pair<BillingResult, List<Purchase>?>>,
        publicId: String,
        product: ProductDetails,
        offerToken: String?,
    ): PurchaseOutcome {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .also { builder -> offerToken?.let(builder::setOfferToken) }
            .build()
        // launchBillingFlow only reports whether the Play screen opened. The user's choice arrives
        // later through the listener and the updates channel.
        val launched = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productParams))
                .setObfuscatedAccountId(publicId)
                .build(),
        )
        if (launched.responseCode != BillingClient.BillingResponseCode.OK) {
            throw IllegalStateException("Unable to open billing: ${launched.responseCode}")
        }
        // Takes the next update from the channel. If the user does not finish within 5 minutes, a
        // timeout exception is thrown.
        val (result, purchases) = withTimeout(PURCHASE_TIMEOUT_MS) { updates.receive() }
        return when (result.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> PurchaseOutcome.Canceled
            BillingClient.BillingResponseCode.OK -> {
                // An OK code with a null or empty purchase list is treated as a failure.
                val completed = purchases.orEmpty()
                if (completed.isEmpty()) throw IllegalStateException("Purchase failed: ${result.responseCode}")
                // The checks run in order: a single PENDING purchase makes the outcome Pending
                // even if others are PURCHASED. Completed needs every purchase to be PURCHASED,
                // and any other mix throws.
                when {
                    completed.any { it.purchaseState == Purchase.PurchaseState.PENDING } -> PurchaseOutcome.Pending
                    completed.all { it.purchaseState == Purchase.PurchaseState.PURCHASED } -> PurchaseOutcome.Completed(completed)
                    else -> throw IllegalStateException("Unexpected purchase state")
                }
            }
            else -> throw IllegalStateException("Purchase failed: ${result.responseCode}")
        }
    }

    /**
     * The three outcomes of a billing flow that did not fail. Completed carries the purchases so
     * callers can report them to the backend.
     */
    private sealed interface PurchaseOutcome {
        data class Completed(val purchases: List<Purchase>) : PurchaseOutcome
        data object Canceled : PurchaseOutcome
        data object Pending : PurchaseOutcome
    }

    private companion object {
        const val BILLING_TIMEOUT_MS = 30_000L
        /**
         * 5 × 60 × 1 000 = 300 000 ms, the time the user has to finish the Play purchase screen.
         */
        const val PURCHASE_TIMEOUT_MS = 5L * 60L * 1_000L
    }
}
