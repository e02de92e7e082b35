/*
 * Fixed sample values for previews: a plan, a monthly Google subscription on that plan, and a
 * yearly offer in USD.
 */
package ai.nomi.twa.data

import ai.nomi.twa.ui.billing.SubscriptionOffer
import android.icu.util.Currency
import java.time.Instant

/** Sample values for the @Preview functions. */
object PlanFixtures {
    /**
     * All three Google base-plan ids are set, so previews see monthly, quarterly and yearly
     * options.
     */
    val launch = Plan(
        id = "launch",
        name = "Launch",
        description = "Everything you need to get started",
        preamble = "",
        featureDescriptions = listOf("Unlimited messages", "Voice chat"),
        tier = 1,
        googleSubscriptionId = "launch_subscription",
        googleMonthlyPlanId = "launch-monthly",
        googleQuarterlyPlanId = "launch-quarterly",
        googleYearlyPlanId = "launch-yearly",
    )
}

object SubscriptionFixtures {
    /**
     * The current period spans 1_702_592_000 − 1_700_000_000 = 2,592,000 seconds, which is 30
     * days, to match the Monthly period.
     */
    val monthlyGoogle = UserSubscriptionWithPlan(
        cancelAtPeriodEnd = false,
        created = Instant.ofEpochSecond(1_700_000_000),
        currency = Currency.getInstance("USD"),
        currentPeriodEnd = Instant.ofEpochSecond(1_702_592_000),
        currentPeriodStart = Instant.ofEpochSecond(1_700_000_000),
        period = SubscriptionPeriod.Monthly,
        price = 9.99,
        providerSubscriptionId = "purchase-token",
        status = SubscriptionStatus.Active,
        type = SubscriptionType.Google,
        plan = PlanFixtures.launch,
        nextPeriod = null,
    )
}

object SubscriptionOfferFixtures {
    /**
     * The arguments are positional, so they must follow SubscriptionOffer's constructor order:
     * price, period, currency, then the offer token.
     */
    val yearlyOffer = SubscriptionOffer(59.99, SubscriptionPeriod.Yearly, Currency.getInstance("USD"), "yearly-offer-token")
}
