/*
 * Serializable Apple sign-in data where email and name may be null.
 */
package ai.nomi.twa.data

import kotlinx.serialization.Serializable

@Serializable
data class AppleSignInPayload(
    val email: String?,
    val name: String?,
    val authorizationCode: String,
    val grantedScopes: List<String>
)
