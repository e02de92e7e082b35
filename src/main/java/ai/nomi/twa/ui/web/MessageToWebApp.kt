/*
 * Defines a sealed set of message types, each an object or data class marked serializable under a
 * fixed serial name. Serialization of the whole hierarchy goes through MessageToWebAppSerializer,
 * while each case also has its own generated serializer.
 */
package ai.nomi.twa.ui.web

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the class is sealed, every case is listed here, so a when over MessageToWebApp can be
 * exhaustive.
 */
@Serializable(with = MessageToWebAppSerializer::class)
sealed class MessageToWebApp {

    /**
     * Cases without data are data objects: there is one shared instance, it equals only itself,
     * and its toString is the type name.
     */
    @Serializable
    @SerialName("OnScreenKeyboardOpened")
    data object OnScreenKeyboardOpened : MessageToWebApp()

    @Serializable
    @SerialName("OnScreenKeyboardClosed")
    data object OnScreenKeyboardClosed : MessageToWebApp()

    @Serializable
    @SerialName("BridgeError")
    data class BridgeError(val code: String, val message: String) : MessageToWebApp()

    /**
     * The failure case carries no details, unlike InAppProductDetailsLoaded, whose list may also
     * be empty.
     */
    @Serializable
    @SerialName("LoadInAppProductDetailsFailed")
    data object LoadInAppProductDetailsFailed : MessageToWebApp()

    @Serializable
    @SerialName("InAppProductDetailsLoaded")
    data class InAppProductDetailsLoaded(val products: List<InAppProductDetails>) : MessageToWebApp()

    @Serializable
    @SerialName("SubscriptionPurchaseResult")
    data class SubscriptionPurchaseResult(val result: String) : MessageToWebApp()

    @Serializable
    @SerialName("CreditPurchaseSucceeded")
    data object CreditPurchaseSucceeded : MessageToWebApp()

    @Serializable
    @SerialName("CreditPurchaseFailed")
    data object CreditPurchaseFailed : MessageToWebApp()

    @Serializable
    @SerialName("CreditPurchaseCanceled")
    data object CreditPurchaseCanceled : MessageToWebApp()

    /**
     * payload defaults to null, so callers may leave it out.
     */
    @Serializable
    @SerialName("AgeCheckResult")
    data class AgeCheckResult(
        val provider: String,
        val result: String,
        val context: String,
        val payload: Map<String, String>? = null,
    ) : MessageToWebApp()

    @Serializable
    @SerialName("Navigate")
    data class Navigate(
        val to: String,
    ) : MessageToWebApp()

    /**
     * status likewise defaults to null when not given.
     */
    @Serializable
    @SerialName("DiditAgeVerificationCallback")
    data class DiditAgeVerificationCallback(val sessionId: String, val status: String? = null) : MessageToWebApp()
}
