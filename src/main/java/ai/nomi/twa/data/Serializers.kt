/*
 * Provides three kotlinx serializers that map platform types to primitive values: an Instant as
 * ISO-8601 text or as epoch seconds, and a Currency as its code. Either Instant form can be
 * applied to a field, and the JSON must use the form chosen.
 */
package ai.nomi.twa.data

import android.icu.util.Currency
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** An Instant as ISO-8601 text, e.g. "2024-05-01T10:15:30Z". */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
    /**
     * Text that Instant.parse rejects throws DateTimeParseException, which fails the whole decode.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}

/** An Instant as whole seconds since the epoch. */
object EpochSecondsSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EpochSeconds", PrimitiveKind.LONG)
    /**
     * epochSecond drops the fraction, so 10.9 seconds is encoded as 10 and a round trip loses the
     * nanoseconds.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.epochSecond)
    override fun deserialize(decoder: Decoder): Instant = Instant.ofEpochSecond(decoder.decodeLong())
}

/** A currency as its ISO 4217 code, e.g. "USD". */
object CurrencySerializer : KSerializer<Currency> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Currency", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Currency) = encoder.encodeString(value.currencyCode)
    /**
     * A code that Currency.getInstance rejects throws IllegalArgumentException and fails the
     * decode.
     */
    override fun deserialize(decoder: Decoder): Currency = Currency.getInstance(decoder.decodeString())
}
