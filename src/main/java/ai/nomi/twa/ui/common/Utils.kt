/*
 * Small top-level and extension helpers for display: currency formatting, micros-to-amount
 * conversion, system-zone dates and UTF-8 URL encoding.
 */
package ai.nomi.twa.ui.common

import android.icu.math.BigDecimal
import android.icu.text.NumberFormat
import android.icu.util.Currency
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

fun Currency.formatAmount(amount: Double): String =
    NumberFormat.getCurrencyInstance().apply {
        maximumFractionDigits = this@formatAmount.defaultFractionDigits
        currency = this@formatAmount
    }.format(amount)

/**
 * Divides by one million at scale 4, rounding half up: 1_990_000 gives 1.99 and 15 gives 0.0.
 */
fun microsToAmount(amountMicros: Long): Double =
    BigDecimal(amountMicros)
        .setScale(4)
        .divide(BigDecimal(1_000_000), 4, BigDecimal.ROUND_HALF_UP)
        .toDouble()

fun Instant.atSystemZone(): ZonedDateTime =
    atZone(ZoneId.systemDefault())

fun String.urlEncode(): String =
    URLEncoder.encode(this, "UTF-8")
