package ai.nomi.twa.data

import kotlinx.serialization.Serializable

/**
 * Body of POST /auth/mobile/google; the picture URL is optional.
 */
@Serializable
data class GoogleSignInPayload(
    val email: String,
    val picture: String?,
    val idToken: String,
    val name: String,
)

/**
 * The session sits under the key "session" in the response.
 */
@Serializable
data class SignInResponse(val session: Session)

/**
 * Encodes as an object with the single key "token".
 */
@Serializable
data class NewAndroidPushSubscription(val token: String)
