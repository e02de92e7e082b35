/*
 * Routes each message from the web app to the matching action: host-app callbacks, the billing
 * handler, or Google Play review and age-signal APIs. `handle` suspends while Play tasks and
 * billing calls finish. Only product, purchase and age-check commands answer through `reply`; age
 * verification passes `reply` on to its callback. The backend is a factory, so each use opens its
 * own API object and `use` closes it afterwards. One `WebBillingHandler` is kept for the life of
 * this handler.
 */
package ai.nomi.twa.ui.web

import ai.nomi.twa.data.BackendApi
import ai.nomi.twa.data.UserWithProfile

import android.app.Activity

import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.core.review.ReviewManagerFactory

import kotlinx.coroutines.tasks.await

internal class WebCommandHandler(
    private val activity: Activity,
    private val backend: () -> BackendApi,
    private val onSignOut: () -> Unit,
    private val onReloadUser: (UserWithProfile) -> Unit,
    private val onNavigateToBilling: (String?, String?, String?) -> Unit,
    private val onNotificationPermission: () -> Unit,
    private val onVerification: (MessageFromWebApp.OpenDiditAgeVerification, (MessageToWebApp) -> Unit) -> Unit,
) {
    /**
     * Built once, so every billing command goes through the same instance, using the same backend
     * factory as this handler.
     */
    private val billing = WebBillingHandler(activity, backend)

    /**
     * WebReady, SignOut, navigation, notification and review commands send nothing back through
     * `reply`.
     */
    suspend fun handle(command: MessageFromWebApp, reply: (MessageToWebApp) -> Unit) {
        when (command) {
            MessageFromWebApp.WebReady -> Unit
            MessageFromWebApp.SignOut -> onSignOut()
            // If `fetchMe` returns null, the user is signed out instead of reloaded.
            MessageFromWebApp.ReloadUser -> backend().use { api ->
                api.fetchMe()?.let(onReloadUser) ?: onSignOut()
            }

            is MessageFromWebApp.GoToSubscriptionScreen -> onNavigateToBilling(
                command.source,
                command.period?.name,
                command.back
            )

            MessageFromWebApp.RequestNotificationAuthorization -> onNotificationPermission()
            // Any failed review task propagates out of `handle`, because no catch surrounds this
            // call.
            MessageFromWebApp.RequestInAppReview -> requestInAppReview()
            is MessageFromWebApp.LoadInAppProductDetails ->
                reply(billing.loadProducts(command.productIds))

            is MessageFromWebApp.PurchaseCreditProduct ->
                reply(billing.purchaseCredits(command.productId))

            is MessageFromWebApp.LaunchSubscriptionPurchaseFlow ->
                reply(billing.purchaseSubscription(command.period))

            is MessageFromWebApp.OpenDiditAgeVerification -> onVerification(command, reply)
            is MessageFromWebApp.RequestAgeCheck -> {
                // Only the exact string "GoogleAgeSignals" reaches Play. For example, provider
                // "Other" yields result "Unavailable" with payload reason "UnsupportedProvider".
                val (status, diagnostics) = if (command.provider != "GoogleAgeSignals") {
                    "Unavailable" to mapOf("reason" to "UnsupportedProvider")
                } else {
                    try {
                        // The awaited value is destructured into status and diagnostics, the same
                        // as the pairs built in the other branches.
                        requestGoogleAgeSignals(activity).await()
                    } catch (exception: AgeSignalsException) {
                        // These error codes report the check as unavailable; any other code is an error.
                        val status = when (exception.errorCode) {
                            // For example, CLIENT_TRANSIENT_ERROR maps to "Unavailable", while any
                            // code missing from this list maps to "Error".
                            AgeSignalsErrorCode.API_NOT_AVAILABLE,
                            AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND,
                            AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE,
                            AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED,
                            AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED,
                            AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR,
                            -> "Unavailable"
                            else -> "Error"
                        }
                        // The error code is sent as text so the web app can tell which failure
                        // happened.
                        status to mapOf(
                            "reason" to "AgeSignalsException",
                            "errorCode" to exception.errorCode.toString(),
                        )
                    } catch (_: UnsupportedOperationException) {
                        "Unavailable" to mapOf("reason" to "UnsupportedOperation")
                    }
                }
                // The command's provider and context are echoed back, so the web app can match
                // this result to its request.
                reply(
                    MessageToWebApp.AgeCheckResult(
                        provider = command.provider,
                        result = status,
                        context = command.context,
                        payload = diagnostics,
                    )
                )
            }
        }
    }

    /**
     * The steps run in order: fetch review info, launch the flow, then record the review on the
     * backend. If either Play task fails, the backend call is never made.
     */
    private suspend fun requestInAppReview() {
        val manager = ReviewManagerFactory.create(activity)
        val info = manager.requestReviewFlow().await()
        manager.launchReviewFlow(activity, info).await()
        backend().use { it.createInAppReview() }
    }
}
