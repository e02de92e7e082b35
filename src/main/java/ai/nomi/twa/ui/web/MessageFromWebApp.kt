/*
 * Defines the closed set of requests the web app can send over the bridge: each subclass is one
 * request kind, picked by its serial name, and its properties are that kind's JSON fields.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.data.SubscriptionPeriod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Messages sent from the web app over the JSON bridge. The `@SerialName`
 * strings are the type discriminators on the wire.
 */
@Serializable
sealed class MessageFromWebApp {
    /**
     * A data object carries no fields and decodes to one shared instance.
     */
    @Serializable
    @SerialName("webReady")
    data object WebReady : MessageFromWebApp()

    @Serializable
    @SerialName("loadInAppProductDetails")
    data class LoadInAppProductDetails(val productIds: List<String>) : MessageFromWebApp()

    /**
     * If the JSON omits period, decoding falls back to Yearly.
     */
    @Serializable
    @SerialName("launchSubscriptionPurchaseFlow")
    data class LaunchSubscriptionPurchaseFlow(
        val period: SubscriptionPeriod = SubscriptionPeriod.Yearly,
    ) : MessageFromWebApp()

    @Serializable
    @SerialName("purchaseCreditProduct")
    data class PurchaseCreditProduct(val productId: String) : MessageFromWebApp()

    /**
     * Every field is nullable with a null default, so a bare message decodes with all three null.
     */
    @Serializable
    @SerialName("goToSubscriptionScreen")
    data class GoToSubscriptionScreen(
        val source: String? = null,
        val period: SubscriptionPeriod? = null,
        val back: String? = null,
    ) : MessageFromWebApp()

    @Serializable
    @SerialName("requestInAppReview")
    data object RequestInAppReview : MessageFromWebApp()

    @Serializable
    @SerialName("reloadUser")
    data object ReloadUser : MessageFromWebApp()

    @Serializable
    @SerialName("signOut")
    data object SignOut : MessageFromWebApp()

    @Serializable
    @SerialName("requestNotificationAuthorization")
    data object RequestNotificationAuthorization : MessageFromWebApp()

    /**
     * Absent fields are filled with these default strings.
     */
    @Serializable
    @SerialName("requestAgeCheck")
    data class RequestAgeCheck(
        val provider: String = "GoogleAgeSignals",
        val context: String = "PolicyTrigger",
    ) : MessageFromWebApp()

    /**
     * Neither field has a default, so decoding fails if either is missing.
     */
    @Serializable
    @SerialName("openDiditAgeVerification")
    data class OpenDiditAgeVerification(
        val url: String,
        val sessionId: String,
    ) : MessageFromWebApp()
}
