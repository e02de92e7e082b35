/*
 * Draws the subscription page's top bar: a back-arrow button followed by a bold, centered title.
 * SubscriptionPageHeader reads the caller-owned managing flag and passes it, the subscription, the
 * top tier and the entry source to getTitle, which returns either a fixed string or the result of
 * getSourceTitle or getUpgradeTitle. Because the flag's value is read during composition, writing
 * to it elsewhere recomposes the header and changes the title. Unknown or null sources fall back
 * to a generic wording.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.R
import ai.nomi.twa.data.SubscriptionFixtures
import ai.nomi.twa.data.UserSubscriptionWithPlan
import ai.nomi.twa.ui.common.BodyText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The flag is held with remember, so it survives recomposition within the preview, and it starts
 * false, so the title depends on the fixture plan's tier compared with 1.
 */
@Preview
@Composable
fun SubscriptionPageHeaderPreview() {
    SubscriptionPageHeader(
        source = "default",
        subscription = SubscriptionFixtures.monthlyGoogle,
        isManagingSubscription = remember { mutableStateOf(false) },
        backArrowClick = {},
        maxPlanTier = 1,
    )
}

/**
 * The flag is passed as MutableState rather than Boolean so that reading its value here ties this
 * header's recomposition to later writes.
 */
@Composable
fun SubscriptionPageHeader(
    source: String?,
    subscription: UserSubscriptionWithPlan?,
    isManagingSubscription: MutableState<Boolean>,
    backArrowClick: () -> Unit,
    maxPlanTier: Int,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = backArrowClick,
        ) {
            Icon(
                ImageVector.vectorResource(id = R.drawable.ic_arrow_back),
                contentDescription = stringResource(id = R.string.back_arrow_button),
                tint = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.size(40.dp),
            )
        }
        // The title is recomputed on every recomposition and nothing is cached.
        BodyText(
            text = getTitle(maxPlanTier, subscription, isManagingSubscription.value, source),
            style = TextStyle(
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            ),
            weight = FontWeight.Bold,
            align = TextAlign.Center,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

// Managing takes precedence; without a subscription the title follows the source,
// and a plan below the top tier gets an upgrade title.
private fun getTitle(
    maxPlanTier: Int,
    subscription: UserSubscriptionWithPlan?,
    isManagingSubscription: Boolean,
    source: String?,
): String {
    return if (isManagingSubscription) {
        "Manage Subscriptions"
    } else if (subscription == null) {
        // With no subscription, source "Voice" yields "Voice Chat with your Nomi as much as you
        // want".
        getSourceTitle(source)
    } else if (subscription.plan.tier < maxPlanTier) {
        // A plan of tier 1 with maxPlanTier 2 and source "ArtRequest" yields "Get more daily art
        // requests!"; an equal or higher tier yields "Your Subscription".
        getUpgradeTitle(source)
    } else {
        "Your Subscription"
    }
}

/**
 * Only three sources get upgrade-specific wording; the others, including "Message" and null, take
 * the else branch.
 */
fun getUpgradeTitle(source: String?): String = when (source) {
    "ArtRequest" -> "Get more daily art requests!"
    "ActiveNomi" -> "Connect with more Nomis!"
    "SelfieRequest" -> "Get more daily selfie requests!"
    else -> "Get the most out of your Nomi subscription"
}

/**
 * Sources are compared by exact, case-sensitive equality, so "voice" falls through to the generic
 * title.
 */
fun getSourceTitle(source: String?): String = when (source) {
    "Message" -> "Continue talking with your Nomi"
    "ArtRequest" -> "Create more art with your Nomi!"
    "Voice" -> "Voice Chat with your Nomi as much as you want"
    "GroupChat" -> "Group Chat with your Nomis!"
    "ActiveNomi" -> "Connect with more Nomis"
    "SelfieRequest" -> "Get more photos from your Nomi"
    "ReactivateGroupChat" -> "Reactivate to continue your group chat"
    else -> "Take the next step with your Nomi"
}
