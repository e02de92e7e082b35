package ai.nomi.twa.ui.web

import kotlinx.serialization.Serializable

/**
 * The flat shape every message to the web app takes on the wire: a type and only the fields that
 * message carries (null fields equal their default and are left out).
 */
@Serializable
data class RawMessageToWebApp(
    val type: String,
    val to: String? = null,
    val products: List<InAppProductDetails>? = null,
    val provider: String? = null,
    val result: String? = null,
    val context: String? = null,
    val payload: Map<String, String>? = null,
    val verificationSessionId: String? = null,
    val status: String? = null,
    val code: String? = null,
    val message: String? = null,
)
