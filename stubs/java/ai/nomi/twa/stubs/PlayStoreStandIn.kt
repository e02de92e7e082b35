// Stand-in for the Google Play store on the host: a Robolectric shadow of BillingClient.Builder
// whose build() hands out a client that connects at once, answers product queries from the
// catalogue in stubs/data/play-catalogue.json (Play's own product details format), and answers
// every purchase as not paid (the user backed out) unless a test's own call set the next purchase
// to complete or to be pending. Completed purchases are kept, so the backend stand-in can check
// the tokens it is sent, as the real backend asks Google Play.
package ai.nomi.twa.stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.*
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

object PlayStore {
    enum class Outcome { NotPaid, Completed, Pending }

    class Launch(val productId: String, val offerToken: String?, val replacementMode: Int?)

    private val catalogue = JSONObject(File("stubs/data/play-catalogue.json").readText()).getJSONArray("products")
    /** What the next purchase sheet ends in; only a test sets anything but NotPaid. */
    var nextPurchase = Outcome.NotPaid
    /** Purchase sheets opened, in order. */
    val launches = mutableListOf<Launch>()
    /** Completed purchases by token: product id and, for subscriptions, base plan id. */
    val purchases = mutableMapOf<String, Pair<String, String?>>()
    /** When false, the store answers every query with an error. */
    var available = true

    fun reset() {
        nextPurchase = Outcome.NotPaid
        launches.clear()
        purchases.clear()
        available = true
    }

    fun product(productId: String): JSONObject? =
        (0 until catalogue.length()).map { catalogue.getJSONObject(it) }.firstOrNull { it.getString("productId") == productId }

    /** The price of a product, or of one base plan of a subscription. */
    fun price(productId: String, basePlanId: String?): Double {
        val product = product(productId)!!
        val micros = if (basePlanId == null) {
            product.getJSONObject("oneTimePurchaseOfferDetails").getLong("priceAmountMicros")
        } else {
            val offers = product.getJSONArray("subscriptionOfferDetails")
            (0 until offers.length()).map { offers.getJSONObject(it) }.first { it.getString("basePlanId") == basePlanId }
                .getJSONArray("pricingPhases").getJSONObject(0).getLong("priceAmountMicros")
        }
        return micros / 1_000_000.0
    }

    internal fun details(json: JSONObject): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance(json.toString())
}

@Implements(BillingClient.Builder::class)
class BillingClientBuilderStandIn {
    @RealObject
    private lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    @Implementation
    fun build(): BillingClient = StandInBillingClient(checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
}

class StandInBillingClient(private val listener: PurchasesUpdatedListener) : BillingClient() {
    private val main = Handler(Looper.getMainLooper())
    private var ready = false

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    override fun startConnection(listener: BillingClientStateListener) {
        ready = true
        main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    override fun endConnection() { ready = false }
    override fun isReady() = ready
    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.CLOSED

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val requested = params.zza().map { it as QueryProductDetailsParams.Product }
        val found = requested.mapNotNull { wanted ->
            PlayStore.product(wanted.zza())?.takeIf { it.getString("type") == wanted.zzb() }?.let(PlayStore::details)
        }
        val code = if (PlayStore.available) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE
        main.post { listener.onProductDetailsResponse(result(code), QueryProductDetailsResult.create(if (PlayStore.available) found else emptyList(), emptyList())) }
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        val item = params.zzk().first() as BillingFlowParams.ProductDetailsParams
        val productId = item.zza().productId
        val offerToken = item.zzb()
        PlayStore.launches += PlayStore.Launch(productId, offerToken, item.subscriptionProductReplacementParams?.replacementMode)
        val outcome = PlayStore.nextPurchase
        PlayStore.nextPurchase = PlayStore.Outcome.NotPaid
        main.post {
            if (outcome == PlayStore.Outcome.NotPaid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
                return@post
            }
            val token = "play-" + UUID.randomUUID()
            val basePlanId = offerToken?.substringAfter(':')
            if (outcome == PlayStore.Outcome.Completed) PlayStore.purchases[token] = productId to basePlanId
            val purchase = JSONObject()
                .put("orderId", "GPA.stand-in.${PlayStore.launches.size}")
                .put("packageName", activity.packageName)
                .put("productIds", JSONArray(listOf(productId)))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", if (outcome == PlayStore.Outcome.Pending) 4 else 0)
                .put("purchaseToken", token)
                .put("quantity", 1)
                .put("acknowledged", false)
            // The signature is a fixed text, not Google Play's signature over the purchase JSON.
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(Purchase(purchase.toString(), "stand-in")))
        }
        return result(BillingResponseCode.OK)
    }

    // Not used by the app: answered as unsupported.
    private fun unsupported() = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)
    /**
     * Every feature is reported as FEATURE_NOT_SUPPORTED, unlike the real client, which answers OK
     * for the features the installed Play Store supports.
     */
    override fun isFeatureSupported(feature: String) = unsupported()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unsupported()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unsupported()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unsupported()
    /**
     * Nothing is acknowledged or consumed. The real client does both and answers OK on success.
     */
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = l.onAcknowledgePurchaseResponse(unsupported())
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = l.onConsumeResponse(unsupported(), "")
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = throw UnsupportedOperationException()
    override fun createBillingProgramReportingDetailsAsync(p: BillingProgramReportingDetailsParams, l: BillingProgramReportingDetailsListener) = throw UnsupportedOperationException()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = throw UnsupportedOperationException()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = throw UnsupportedOperationException()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = l.onAlternativeBillingOnlyAvailabilityResponse(unsupported())
    override fun isBillingProgramAvailableAsync(program: Int, l: BillingProgramAvailabilityListener) = throw UnsupportedOperationException()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = l.onExternalOfferAvailabilityResponse(unsupported())
    override fun launchExternalLink(a: Activity, p: LaunchExternalLinkParams, l: LaunchExternalLinkResponseListener) = throw UnsupportedOperationException()
    /**
     * Always an empty list, even after a completed purchase, unlike the real client, which lists
     * the purchases the user owns.
     */
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = l.onQueryPurchasesResponse(result(BillingResponseCode.OK), emptyList())
}
