/*
 * Holds a user account record for kotlinx.serialization, with the optional profile and
 * subscription, and the plan features, nested; Instant fields use InstantSerializer.
 */
package ai.nomi.twa.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * No property has a default, so with a default Json configuration every key must be present when
 * decoding, even for nullable fields, which may still carry null.
 */
@Serializable
data class UserWithProfile(
    val id: Int,
    val name: String?,
    val email: String,
    @Serializable(with = InstantSerializer::class)
    val created: Instant,
    @Serializable(with = InstantSerializer::class)
    val updated: Instant,
    @Serializable(with = InstantSerializer::class)
    val emailVerified: Instant?,
    val image: String?,
    val role: UserRole,
    val publicId: String,
    val profile: Profile?,
    val authProvider: String?,
    val subscription: UserSubscriptionWithPlan?,
    val planFeatures: PlanFeatures
)
