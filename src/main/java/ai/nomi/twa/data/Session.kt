/*
 * A serializable token with its expiry time, encoded through InstantSerializer.
 */
package ai.nomi.twa.data

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Session(
    @Serializable(InstantSerializer::class)
    val expires: Instant,

    val token: String,
)
