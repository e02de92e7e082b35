/*
 * Flattens every MessageToWebApp subtype into one RawMessageToWebApp and encodes it with that
 * class's generated serializer, so the descriptor and output shape are RawMessageToWebApp's; only
 * encoding is supported.
 */
package ai.nomi.twa.ui.web

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MessageToWebAppSerializer : KSerializer<MessageToWebApp> {
    override val descriptor: SerialDescriptor = RawMessageToWebApp.serializer().descriptor

    override fun serialize(encoder: Encoder, value: MessageToWebApp) {
        // Each field is filled only for the subtype it belongs to and stays null otherwise; result
        // comes from AgeCheckResult first, then SubscriptionPurchaseResult.
        val payload = RawMessageToWebApp(
            type = if (value is MessageToWebApp.AgeCheckResult) {
                "AgeCheckResult"
            } else {
                // Other types send their runtime simple class name, or "Unknown" when there is
                // none, as for an anonymous object; AgeCheckResult is spelled out literally
                // instead.
                value::class.simpleName ?: "Unknown"
            },
            to = (value as? MessageToWebApp.Navigate)?.to,
            products = (value as? MessageToWebApp.InAppProductDetailsLoaded)?.products,
            provider = (value as? MessageToWebApp.AgeCheckResult)?.provider,
            result = (value as? MessageToWebApp.AgeCheckResult)?.result
                ?: (value as? MessageToWebApp.SubscriptionPurchaseResult)?.result,
            context = (value as? MessageToWebApp.AgeCheckResult)?.context,
            payload = (value as? MessageToWebApp.AgeCheckResult)?.payload,
            verificationSessionId = (value as? MessageToWebApp.DiditAgeVerificationCallback)?.sessionId,
            status = (value as? MessageToWebApp.DiditAgeVerificationCallback)?.status,
            code = (value as? MessageToWebApp.BridgeError)?.code,
            message = (value as? MessageToWebApp.BridgeError)?.message,
        )
        encoder.encodeSerializableValue(RawMessageToWebApp.serializer(), payload)
    }

    override fun deserialize(decoder: Decoder): MessageToWebApp {
        // Decoding is not supported; any call throws NotImplementedError.
        throw NotImplementedError()
    }
}
