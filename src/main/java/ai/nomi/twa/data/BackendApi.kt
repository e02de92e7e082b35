/*
 * Wraps one HTTP client, built from the session token and install id, with suspend calls for the
 * current user, billing plans, Google Play purchase records, in-app reviews and Android push
 * registration. Every request goes through that shared client, so close must come after the last
 * call. fetchMe parses with its own lenient Json and reports failures to Sentry, while the other
 * calls use the client's typed body handling or ignore the response.
 */
package ai.nomi.twa.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.Json
import java.io.Closeable

/**
 * Backend API client for subscription management and push notifications.
 */
internal class BackendApi(sessionToken: String, installId: String) : Closeable {
    private val backendClient = buildBackendClient(sessionToken, installId)

    /**
     * Unknown keys are skipped so fetchMe still parses responses carrying fields UserWithProfile
     * does not declare; only fetchMe uses this instance.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun fetchMe(): UserWithProfile? {
        val response = backendClient.get("/api/me")
        // Any status but 200, including other 2xx codes, counts as failure: the body is logged and
        // null returned.
        if (response.status != HttpStatusCode.OK) {
            val body = response.body<String>()
            SentryLogcatAdapter.e(TAG, "status=${response.status} response=$body")
            return null
        }

        val responseBody = response.body<String>()
        // Parsing the raw text by hand keeps the body on hand to attach to the Sentry report when
        // decoding fails.
        return try {
            json.decodeFromString<UserWithProfile>(responseBody)
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to decode response body", e)
            Sentry.captureException(e) { scope ->
                scope.setExtra("response.body", responseBody)
            }

            null
        }
    }

    suspend fun fetchPlans(): ActivePlans {
        return backendClient.get("api/billing/plans").body<ActivePlans>()
    }

    suspend fun createNewSubscription(subscriptionPurchase: GooglePlayPurchase?): Boolean {
        val resp = backendClient.post("/api/billing/google/subscriptions") {
            setBody(subscriptionPurchase)
        }
        // Only 204 No Content yields true; a 200 or an error status yields false.
        return resp.status == HttpStatusCode.NoContent
    }

    /**
     * Records a completed Google Play one-time in-app purchase with the backend.
     */
    suspend fun recordInAppPurchase(purchase: GooglePlayProductPurchase?) {
        // The response is not inspected, so only exceptions thrown by the client reach the caller.
        backendClient.post("/api/billing/google/product-purchases") {
            setBody(purchase)
        }
    }

    suspend fun createInAppReview() {
        // Exceptions are reported to Sentry and not rethrown.
        try {
            backendClient.post("/api/in-app-reviews")
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    suspend fun createPushSubscription(token: String) {
        val subscription = NewAndroidPushSubscription(token)

        backendClient.post("/api/push-subscriptions/android") {
            setBody(subscription)
        }
    }

    override fun close() {
        backendClient.close()
    }

    companion object {
        private const val TAG = "BackendApi"
    }
}
