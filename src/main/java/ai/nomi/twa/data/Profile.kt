/*
 * A serializable record of a profile: name, gender, birth, creation and update times, timezone,
 * color scheme and three counts.
 */
package ai.nomi.twa.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization has no built-in serializer for java.time.Instant, so each Instant field
 * names InstantSerializer explicitly.
 */
@Serializable
data class Profile(
    val name: String,
    val gender: UserGender,

    @Serializable(InstantSerializer::class)
    val birthdate: Instant,

    @Serializable(InstantSerializer::class)
    val created: Instant,

    @Serializable(InstantSerializer::class)
    val updated: Instant,

    val timezone: String,

    val colorScheme: ColorScheme,

    val nomiCount: Int,
    val activeNomiCount: Int,
    val activeGroupChatCount: Int,
)
