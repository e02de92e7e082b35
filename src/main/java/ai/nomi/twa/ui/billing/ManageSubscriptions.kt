/*
 * Renders the subscription-management controls for an existing subscriber: a two-button toggle
 * picks between moving to the active plan and changing the length of the current plan, a price
 * panel shows the offers for that mode, and a full-width button starts a purchase. Two remembered
 * states, the mode and the selected period, feed the toggle colours, the panel, the enable rule,
 * the button label and the footer. On click, launchPurchaseFlow picks the plan from the mode and
 * gets the matching offer from getSubscriptionOffer, then hands both to the caller's callback.
 * Quarterly offers may be null, and choosing quarterly without one throws at click time.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.Plan
import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.data.UserSubscriptionWithPlan
import ai.nomi.twa.ui.theme.Primary
import ai.nomi.twa.ui.theme.Primary100
import ai.nomi.twa.ui.theme.urbanist
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ManageSubscriptions(
    activePlan: Plan,
    activeMonthlyOffer: SubscriptionOffer,
    activeQuarterlyOffer: SubscriptionOffer?,
    activeYearlyOffer: SubscriptionOffer,
    userSubscription: UserSubscriptionWithPlan,
    userMonthlyOffer: SubscriptionOffer,
    userQuarterlyOffer: SubscriptionOffer?,
    userYearlyOffer: SubscriptionOffer,
    enabled: Boolean,
    launchGooglePurchaseFlow: (SubscriptionOffer, Plan) -> Unit
) {

    // The mode starts as UPDATE_PLAN. remember keeps it across recompositions, but it is not saved
    // across configuration changes.
    val changePlanState = remember {
        mutableStateOf(ChangePlanType.UPDATE_PLAN)
    }

    // The period defaults to Yearly and is shared by both panel branches, so switching mode keeps
    // the chosen period.
    val selectedPeriodState: MutableState<SubscriptionPeriod> = remember {
        mutableStateOf(SubscriptionPeriod.Yearly)
    }

    // Each panel gets this callback, so a period picked in either panel writes the one shared
    // state.
    val updatePeriodClick: (SubscriptionPeriod) -> Unit = { newPeriod ->
        selectedPeriodState.value = newPeriod
    }

    // The selected toggle button is drawn in filled Primary, and the other in light Primary100
    // with Primary text.
    val activeButtonColors = ButtonDefaults.buttonColors(
        containerColor = Primary,
        contentColor = Color.White
    )

    val inactiveButtonColors = ButtonDefaults.buttonColors(
        containerColor = Primary100,
        contentColor = Primary
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {

        // The colours are recomputed on each recomposition from the mode, so exactly one of the
        // two toggle buttons appears active.
        val updatePlanButtonColors = if (changePlanState.value == ChangePlanType.UPDATE_PLAN) {
            activeButtonColors
        } else {
            inactiveButtonColors
        }

        Button(
            onClick = {
                changePlanState.value = ChangePlanType.UPDATE_PLAN
            },
            colors = updatePlanButtonColors
        ) {
            Text("Update Plan")
        }

        Spacer(modifier = Modifier.width(10.dp))

        val changePlanLengthButtonColors =
            if (changePlanState.value == ChangePlanType.CHANGE_PLAN_LENGTH)
                activeButtonColors
            else
                inactiveButtonColors

        Button(
            onClick = {
                changePlanState.value = ChangePlanType.CHANGE_PLAN_LENGTH
            },
            colors = changePlanLengthButtonColors
        ) {
            Text("Change Plan Length")
        }

    }

    // In update mode the panel gets the active plan and its offers. The else branch gets the
    // user's current plan and that plan's offers, which are the same sets launchPurchaseFlow
    // chooses from.
    if (changePlanState.value == ChangePlanType.UPDATE_PLAN) {

        SubscriptionPricePanel(
            plan = activePlan,
            userSubscription = userSubscription,
            showPlanOffers = true,
            selectedPeriod = selectedPeriodState.value,
            monthlyOffer = activeMonthlyOffer,
            quarterlyOffer = activeQuarterlyOffer,
            yearlyOffer = activeYearlyOffer,
            enabled = enabled,
            updateSelectedPeriod = updatePeriodClick
        )

    } else {

        SubscriptionPricePanel(
            plan = userSubscription.plan,
            userSubscription = userSubscription,
            showPlanOffers = true,
            selectedPeriod = selectedPeriodState.value,
            monthlyOffer = userMonthlyOffer,
            quarterlyOffer = userQuarterlyOffer,
            yearlyOffer = userYearlyOffer,
            enabled = enabled,
            updateSelectedPeriod = updatePeriodClick
        )

    }


    // Disallow keeping the same length, and disallow updating to a shorter period than the current one
    val isSubscribeButtonEnabled =
        enabled && !(changePlanState.value == ChangePlanType.CHANGE_PLAN_LENGTH && userSubscription.period == selectedPeriodState.value) && !(changePlanState.value == ChangePlanType.UPDATE_PLAN && userSubscription.period.lengthInMonths() > selectedPeriodState.value.lengthInMonths())

    // The enable rule above blocks keeping the same period only in length-change mode, and a
    // shorter period only in update mode. For example, a Yearly subscriber choosing Monthly is
    // blocked in update mode but allowed in length-change mode. The click passes the state holders
    // themselves, so the mode and period are read when the button is pressed.
    Button(
        onClick = {
            launchPurchaseFlow(
                changePlanState = changePlanState,
                selectedPeriodState = selectedPeriodState,
                userSubscription = userSubscription,
                activePlan = activePlan,
                launchGooglePurchaseFlow = launchGooglePurchaseFlow,
                activeMonthlyOffer = activeMonthlyOffer,
                activeQuarterlyOffer = activeQuarterlyOffer,
                activeYearlyOffer = activeYearlyOffer,
                userMonthlyOffer = userMonthlyOffer,
                userQuarterlyOffer = userQuarterlyOffer,
                userYearlyOffer = userYearlyOffer,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = isSubscribeButtonEnabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Primary,
            contentColor = Color.White
        )
    ) {

        // The label repeats the selected mode, so the confirm button always names the action it
        // will start.
        val subscribeButtonText =
            if (changePlanState.value == ChangePlanType.UPDATE_PLAN) "Update Plan" else "Change Plan Length"

        Text(
            text = subscribeButtonText,
            style = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = urbanist
            )
        )

    }

    // Cancellation options are shown in both modes and depend only on the current subscription.
    CancelSubscriptionOptions(
        userSubscription
    )

    // The footer follows the period selected in the panel, not the user's current period.
    SubscriptionExplanationFooter(selectedPeriodState.value)

}

/**
 * The mode picks the offer set: the user's own offers for a length change, and the active plan's
 * offers otherwise. The period then picks one offer within that set. A Quarterly selection with a
 * null offer throws IllegalStateException, which escapes through launchPurchaseFlow into the
 * button's click handler, because nothing here catches it.
 */
private fun getSubscriptionOffer(
    changePlanState: MutableState<ChangePlanType>,
    selectedPeriodState: MutableState<SubscriptionPeriod>,
    activeMonthlyOffer: SubscriptionOffer,
    activeQuarterlyOffer: SubscriptionOffer?,
    activeYearlyOffer: SubscriptionOffer,
    userMonthlyOffer: SubscriptionOffer,
    userQuarterlyOffer: SubscriptionOffer?,
    userYearlyOffer: SubscriptionOffer
): SubscriptionOffer {

    return if (changePlanState.value == ChangePlanType.CHANGE_PLAN_LENGTH) {

        when (selectedPeriodState.value) {
            SubscriptionPeriod.Monthly -> {
                userMonthlyOffer
            }

            SubscriptionPeriod.Quarterly -> {
                // Only the quarterly offers are nullable, so only this branch and its twin below
                // can throw.
                userQuarterlyOffer ?: throw IllegalStateException("Quarterly offer is null")
            }

            SubscriptionPeriod.Yearly -> {
                userYearlyOffer
            }
        }

    } else {

        when (selectedPeriodState.value) {
            SubscriptionPeriod.Monthly -> {
                activeMonthlyOffer
            }

            SubscriptionPeriod.Quarterly -> {
                activeQuarterlyOffer ?: throw IllegalStateException("Quarterly offer is null")
            }

            SubscriptionPeriod.Yearly -> {
                activeYearlyOffer
            }
        }

    }

}

/**
 * The plan and the offer are both chosen from the same mode value, so a length change pairs the
 * user's current plan with one of its own offers. Update mode pairs activePlan with one of the
 * active offers.
 */
private fun launchPurchaseFlow(
    changePlanState: MutableState<ChangePlanType>,
    selectedPeriodState: MutableState<SubscriptionPeriod>,
    activeMonthlyOffer: SubscriptionOffer,
    activeQuarterlyOffer: SubscriptionOffer?,
    activeYearlyOffer: SubscriptionOffer,
    userSubscription: UserSubscriptionWithPlan,
    userMonthlyOffer: SubscriptionOffer,
    userQuarterlyOffer: SubscriptionOffer?,
    userYearlyOffer: SubscriptionOffer,
    activePlan: Plan,
    launchGooglePurchaseFlow: (SubscriptionOffer, Plan) -> Unit
) {
    // CHANGE_PLAN_LENGTH keeps the user's current plan. Every other mode, which here means only
    // UPDATE_PLAN, targets activePlan.
    val planToSubscribeTo =
        if (changePlanState.value == ChangePlanType.CHANGE_PLAN_LENGTH) userSubscription.plan else activePlan

    val offerToSubscribeTo = getSubscriptionOffer(
        changePlanState = changePlanState,
        selectedPeriodState = selectedPeriodState,
        activeMonthlyOffer = activeMonthlyOffer,
        activeQuarterlyOffer = activeQuarterlyOffer,
        activeYearlyOffer = activeYearlyOffer,
        userMonthlyOffer = userMonthlyOffer,
        userQuarterlyOffer = userQuarterlyOffer,
        userYearlyOffer = userYearlyOffer,
    )

    // This runs only if getSubscriptionOffer returned, so the callback is never invoked for a
    // quarterly selection that has no offer.
    launchGooglePurchaseFlow(offerToSubscribeTo, planToSubscribeTo)
}
