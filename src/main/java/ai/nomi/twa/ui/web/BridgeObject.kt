/*
 * Message decoded from page JavaScript; source is null when the JSON omits it.
 */
package ai.nomi.twa.ui.web

import kotlinx.serialization.Serializable

@Serializable
class BridgeObject(
    val event: String,
    val source: String? = null
)
