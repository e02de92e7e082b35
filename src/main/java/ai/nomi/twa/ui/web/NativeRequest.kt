/*
 * Runs one web-app command through a WebCommandHandler. If handling throws, it logs the error,
 * reports it to Sentry and sends the web app a failure reply chosen by command type.
 */
package ai.nomi.twa.ui.web

import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal suspend fun runNativeRequest(
    handler: WebCommandHandler, command: MessageFromWebApp, reply: (MessageToWebApp) -> Unit
) {
    try {
        handler.handle(command, reply)
    } catch (error: Exception) {
        // Real cancellation propagates; timeouts are reported to the web app as failures.
        if (error is CancellationException && error !is TimeoutCancellationException) throw error
        SentryLogcatAdapter.e("WebScreen", "Native request failed", error)
        Sentry.captureException(error)
        // Purchase, product-detail, subscription and age-check commands get their own failure
        // messages, and the age-check reply echoes the command's provider and context; any other
        // command gets a generic BridgeError.
        reply(
            when (command) {
                is MessageFromWebApp.PurchaseCreditProduct -> MessageToWebApp.CreditPurchaseFailed
                is MessageFromWebApp.LoadInAppProductDetails -> MessageToWebApp.LoadInAppProductDetailsFailed
                is MessageFromWebApp.LaunchSubscriptionPurchaseFlow -> MessageToWebApp.SubscriptionPurchaseResult(
                    "Failed"
                )
                is MessageFromWebApp.RequestAgeCheck -> MessageToWebApp.AgeCheckResult(command.provider, "Error", command.context)
                else -> MessageToWebApp.BridgeError(
                    "NativeFailure", "Unable to complete native request"
                )
            })
    }
}
