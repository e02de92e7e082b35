/*
 * Renders the subscription billing screen from a SubscriptionViewModel's state, and compares
 * dotted version strings. BillingScreen starts a load keyed on the session token and install id,
 * then shows a failure or loading screen until the user, active plan and required offers are all
 * present. It then picks one of three layouts by comparing the user's subscription tier with the
 * active plan's tier. Those layouts share state holders for the selected period, cancellation
 * management and period editing, so they can change them. Purchases go through the view model,
 * using the activity found from the current context.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.common.LoadingScreen
import ai.nomi.twa.ui.common.findActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun BillingScreen(
    source: String?,
    initialPeriod: String?,
    backUrl: String?,
    installId: String,
    sessionToken: String,
    vm: SubscriptionViewModel,
    onNavigateToWebSettings: () -> Unit,
    onNavigateToWebUrl: (String) -> Unit
) {
    val uiState by vm.uiState.collectAsState()
    // The period is matched against enum names exactly, so a null or unmatched value such as
    // "yearly" falls back to Yearly. Because remember has no keys, a later change to initialPeriod
    // does not reset the selection.
    val selectedPeriod = remember {
        mutableStateOf(initialPeriod?.let { period ->
            SubscriptionPeriod.entries.firstOrNull { it.name == period }
        } ?: SubscriptionPeriod.Yearly)
    }
    // Child layouts get these two as MutableState and can set them, and backArrowClick reads both
    // to decide whether back undoes an edit or leaves the screen.
    val periodEdited = remember { mutableStateOf(false) }
    val keepCancelled = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    val activity = context.findActivity()

    // Runs again whenever either key changes. The purchase failure screen's report action makes
    // the same load call.
    LaunchedEffect(sessionToken, installId) {
        vm.load(sessionToken, installId)
    }

    // Destructuring is positional, so this list must follow the component order of the state
    // class; the fourth component is discarded.
    val (status, user, activePlan, _, monthlyOffer, quarterlyOffer, yearlyOffer, currentMonthlyOffer, currentQuarterlyOffer, currentYearlyOffer) =
        uiState

    // Each of these statuses returns early, so nothing below renders for them; any other status
    // falls through to the content checks.
    when {
        status == SubscriptionViewStatus.LoadFailed -> {
            LoadFailedScreen(onNavigateToWebSettings)
            return
        }

        status == SubscriptionViewStatus.PurchaseFailed -> {
            PurchaseFailedScreen(
                onNavigateToWebSettings = onNavigateToWebSettings,
                onReport = {
                    vm.load(sessionToken, installId)
                },
            )
            return
        }

        status == SubscriptionViewStatus.Loading -> {
            LoadingScreen()
            return
        }
    }

    // Subscribed users also need at least one offer of their current plan before the page can be shown
    if (user == null || activePlan == null || monthlyOffer == null || yearlyOffer == null || (
                user.subscription != null &&
                        currentYearlyOffer == null && currentMonthlyOffer == null && currentQuarterlyOffer == null
                )
    ) {
        LoadingScreen()
        return
    }

    fun launchGooglePurchaseFlow(offer: SubscriptionOffer, plan: Plan) {
        vm.launchPurchaseFlow(activity, offer, plan)
    }

    // When the subscription is set to cancel at period end, is on the active plan's tier and
    // keepCancelled is on, period changes are ignored and the selection stays put.
    fun updateSelectedPeriod(period: SubscriptionPeriod) {
        val subscription = user.subscription
        if (subscription?.cancelAtPeriodEnd == true && subscription.plan.tier == activePlan.tier && keepCancelled.value) {
            return
        }
        selectedPeriod.value = period
    }

    // The first press clears both modes and resets the selection to the subscription's period,
    // leaving it unchanged if there is no subscription. Only when neither mode is on does back
    // leave the screen, to backUrl if given, otherwise to web settings.
    fun backArrowClick() {
        if (periodEdited.value || keepCancelled.value) {
            periodEdited.value = false
            keepCancelled.value = false
            user.subscription?.let { selectedPeriod.value = it.period }
        } else if (backUrl != null) {
            onNavigateToWebUrl(backUrl)
        } else {
            onNavigateToWebSettings()
        }
    }

    Scaffold { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .verticalScroll(scrollState)
                    .padding(start = 24.dp, end = 24.dp, top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SubscriptionPageHeader(source, user.subscription, keepCancelled, { backArrowClick() }, activePlan.tier)

                // With no subscription the purchase panel uses the active plan's offers;
                // quarterlyOffer may be null and is passed through as such.
                if (user.subscription == null) {
                    if (activePlan.preamble.isNotEmpty()) {
                        BodyText(activePlan.preamble, align = TextAlign.Center)
                    }
                    ConfirmSubscriptionPanel(
                        subscriptionStatus = status,
                        plan = activePlan,
                        selectedPeriod = selectedPeriod.value,
                        monthlyOffer = monthlyOffer,
                        quarterlyOffer = quarterlyOffer,
                        yearlyOffer = yearlyOffer,
                        launchGooglePurchaseFlow = { offer, plan -> launchGooglePurchaseFlow(requireNotNull(offer), plan) },
                        updateSelectedPeriod = { period -> updateSelectedPeriod(period) },
                        disabled = false,
                    )
                } else if (user.subscription.plan.tier >= activePlan.tier) {
                    // The check above lets any single current-plan offer through, but these layouts
                    // need both monthly and yearly, so they fall back to loading without them.
                    if (currentMonthlyOffer != null && currentYearlyOffer != null) {
                        // Used when the subscription's tier is at or above the active plan's. This
                        // layout shows only the current plan's offers and gets selectedPeriod as a
                        // state holder, so it can set the period directly as well as through
                        // updateSelectedPeriod.
                        HighTierSubscription(
                            subscriptionStatus = status,
                            subscription = user.subscription,
                            selectedPeriod = selectedPeriod,
                            monthlyOffer = currentMonthlyOffer,
                            quarterlyOffer = currentQuarterlyOffer,
                            yearlyOffer = currentYearlyOffer,
                            isManagingSubscription = keepCancelled,
                            updateSelectedPeriod = { period -> updateSelectedPeriod(period) },
                            launchGooglePurchaseFlow = { offer, newPlan -> launchGooglePurchaseFlow(offer, newPlan) },
                        )
                    } else {
                        LoadingScreen()
                    }
                } else {
                    if (currentMonthlyOffer != null && currentYearlyOffer != null) {
                        // For a subscription below the active plan's tier, this layout receives
                        // both the active plan's offers and the user's current-plan offers.
                        // periodEdited is passed in as showActivePlan.
                        LowTierSubscription(
                            subscriptionStatus = status,
                            activePlan = activePlan,
                            activeMonthlyOffer = monthlyOffer,
                            activeQuarterlyOffer = quarterlyOffer,
                            activeYearlyOffer = yearlyOffer,
                            subscription = user.subscription,
                            userMonthlyOffer = currentMonthlyOffer,
                            userQuarterlyOffer = currentQuarterlyOffer,
                            userYearlyOffer = currentYearlyOffer,
                            selectedPeriod = selectedPeriod.value,
                            updateSelectedPeriod = { period -> updateSelectedPeriod(period) },
                            launchGooglePurchaseFlow = { offer, newPlan -> launchGooglePurchaseFlow(offer, newPlan) },
                            isManagingSubscription = keepCancelled,
                            showActivePlan = periodEdited,
                            source = source,
                        )
                    } else {
                        LoadingScreen()
                    }
                }
            }
        }
    }
}

/**
 * Returns true when existingVersion is at least newVersion, walking only newVersion's numeric
 * parts. For existing "1.10" and new "1.9", 9 < 10 gives true. For existing "1.2" and new "1.2.1",
 * existing runs out at the third part and gives false. For existing "1.2.3" and new "1.2", the
 * loop finishes and gives true. A part that is not an integer, such as "2-beta" or an empty
 * string, makes toInt throw NumberFormatException.
 */
fun isVersionGte(existingVersion: String, newVersion: String): Boolean {
    val existingArray = existingVersion.split(".").map { it.toInt() }
    val newArray = newVersion.split(".").map { it.toInt() }
    for (i in newArray.indices) {
        if (i >= existingArray.size) return false
        if (newArray[i] > existingArray[i]) return false
        if (newArray[i] < existingArray[i]) return true
    }
    return true
}
