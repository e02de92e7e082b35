/*
 * Holds at most one Play Billing client. setup ends any earlier connection, builds a client wired
 * to the given purchase listener with pending one-time purchases enabled, then connects and
 * reports either success with the client or an error. tearDown ends the connection and clears the
 * field. getSubscriptionProductDetails asks a connected client for subscription products by id and
 * passes the result back unchanged.
 */
package ai.nomi.twa.ui.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult

/** Owns the app's Play Billing connection for the subscription screen. */
class BillingClientLifecycle(private val context: Context) {
    var client: BillingClient? = null
        private set

    fun setup(
        purchasesUpdatedListener: PurchasesUpdatedListener,
        onError: () -> Unit,
        onSuccess: (BillingClient) -> Unit,
    ) {
        // Tearing down first keeps a repeated setup from leaving an earlier connection open.
        tearDown()
        val billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // The field is set before the connection finishes, so it can be non-null while not yet
        // usable; work should wait for onSuccess.
        client = billingClient
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Every response code other than OK goes to onError.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) onSuccess(billingClient)
                else onError()
            }

            // A disconnect can come after a successful setup, so onError may follow onSuccess on
            // the same client.
            override fun onBillingServiceDisconnected() = onError()
        })
    }

    fun tearDown() {
        client?.endConnection()
        client = null
    }
}

/** Queries the subscription products with the given ids. */
fun getSubscriptionProductDetails(
    client: BillingClient,
    productIds: List<String>,
    onResult: (BillingResult, QueryProductDetailsResult) -> Unit,
) {
    val params = QueryProductDetailsParams.newBuilder()
        .setProductList(
            productIds.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            },
        )
        .build()
    // The callback runs asynchronously. Every id in this one query is typed SUBS, so one-time
    // products are not looked up here.
    client.queryProductDetailsAsync(params) { result, details -> onResult(result, details) }
}
