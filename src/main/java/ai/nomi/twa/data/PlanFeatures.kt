/*
 * Holds a plan's usage limits as plain Int counts, serializable with kotlinx.serialization.
 */
package ai.nomi.twa.data

import kotlinx.serialization.Serializable

@Serializable
data class PlanFeatures(
    val messageLimit: Int,
    val voiceMessageLimit: Int,
    val selfieLimit: Int,
    val nomiLimit: Int,
    val groupChatLimit: Int
)
