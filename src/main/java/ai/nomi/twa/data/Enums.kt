/*
 * Serializable enums for user, colour-scheme and subscription fields; SubscriptionPeriod adds its
 * length in months and two words for use in UI phrases.
 */
package ai.nomi.twa.data

import kotlinx.serialization.Serializable

@Serializable
enum class UserGender { Male, Female, NonBinary, Other }

@Serializable
enum class ColorScheme { Light, Dark, System }

@Serializable
enum class UserRole { User, Admin }

@Serializable
enum class SubscriptionStatus { Active, Trialing, PastDue, Canceled, Expired }

@Serializable
enum class SubscriptionType { Google, Apple, Stripe, Chargebee, Unknown }

@Serializable
enum class SubscriptionPeriod {
    Monthly,
    Quarterly,
    Yearly;

    /**
     * For example, Quarterly gives 3. Each `when` is exhaustive, so a new constant will not
     * compile until it is handled here and in both text methods.
     */
    fun lengthInMonths(): Int = when (this) {
        Monthly -> 1
        Quarterly -> 3
        Yearly -> 12
    }

    /** Follows "renew every". */
    fun renewalPeriod(): String = when (this) {
        Monthly -> "month"
        Quarterly -> "3 months"
        Yearly -> "year"
    }

    /** Follows "per" and "/". */
    fun displayUnit(): String = when (this) {
        Monthly -> "month"
        Quarterly -> "quarter"
        Yearly -> "year"
    }
}
