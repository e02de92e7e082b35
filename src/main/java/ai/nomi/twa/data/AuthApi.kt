/*
 * Sends Google and Apple sign-in payloads to the backend through one client created with the
 * instance, and returns the Session inside each SignInResponse reply. Call close when finished
 * with the instance.
 */
package ai.nomi.twa.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

class AuthApi {
    companion object {
        private const val TAG = "AuthApi"
    }
    private val backendClient = buildBackendClient()

    /**
     * Posts the Google sign-in payload to /auth/mobile/google and returns the session.
     */
    suspend fun signInWithGoogle(
        payload: GoogleSignInPayload?
    ): Session {
        val response: HttpResponse = backendClient.post("/auth/mobile/google") {
            setBody(payload)
        }

        // Only exactly 200 counts as success; any other status, including other 2xx codes, is
        // logged and then raised with the response body text.
        if (response.status != HttpStatusCode.OK) {
            SentryLogcatAdapter.e(TAG, "Error signing in with Google: ${response.status}")
            throw IllegalStateException("Error signing in with Google: ${response.bodyAsText()}")
        }

        return response.body<SignInResponse>().session
    }

    suspend fun signInWithApple(payload: AppleSignInPayload): Session {
        val response = backendClient.post("/auth/mobile/apple") {
            // Encoding to a mutable map lets appPlatform be added beside the payload fields
            // without changing AppleSignInPayload.
            val jsonObject = Json.encodeToJsonElement(payload).jsonObject.toMutableMap()
            jsonObject["appPlatform"] = JsonPrimitive("Android")
            setBody(JsonObject(jsonObject))
        }
        return response.body<SignInResponse>().session
    }

    /**
     * Releases the backend client held by this instance.
     */
    fun close() = backendClient.close()
}
