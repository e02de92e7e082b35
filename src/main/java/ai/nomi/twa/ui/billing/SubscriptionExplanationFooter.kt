/*
 * Builds a subscription footer from two text blocks: a renewal notice whose wording comes from the
 * selected period, then a consent sentence with two tappable legal links. The link sentence is
 * first assembled as an annotated string and then passed to Text. The preview calls the footer
 * with a fixed period.
 */
package ai.nomi.twa.ui.billing

import ai.nomi.twa.data.SubscriptionPeriod
import ai.nomi.twa.ui.common.BodyText
import ai.nomi.twa.ui.theme.Primary
import ai.nomi.twa.ui.theme.typography
import ai.nomi.twa.ui.theme.urbanist
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Only the first notice depends on the argument, through selectedPeriod.renewalPeriod(), so
 * choosing another period recomposes it with new wording.
 */
@Composable
fun SubscriptionExplanationFooter(selectedPeriod: SubscriptionPeriod) {
    // Only the two linked phrases get the Primary colour. The rest of the sentence takes the
    // colour set on the Text below.
    val linkText = buildAnnotatedString {
        append("By purchasing a subscription, you agree to our ")
        // withLink adds a LinkAnnotation.Url span, so tapping the phrase opens that URL through
        // Compose's default link handling; the nested withStyle only colours the same phrase.
        withLink(link = LinkAnnotation.Url("https://app.example/terms-of-service")) {
            withStyle(style = SpanStyle(color = Primary)) {
                append("Terms of Service")
            }
        }
        // The leading and trailing spaces in these plain appends keep the linked phrases from
        // running into the surrounding words.
        append(" and acknowledge that you have read our ")
        withLink(link = LinkAnnotation.Url("https://app.example/privacy-policy")) {
            withStyle(style = SpanStyle(color = Primary)) {
                append("Privacy Policy")
            }
        }
        append(".")
    }

    // Children stack top to bottom: the renewal notice, an 8dp gap, the link sentence, and then
    // another 8dp gap.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The two sentences are joined with +, so the second literal must keep its leading
            // space.
            BodyText(
                text = "This is a recurring subscription that will renew every ${selectedPeriod.renewalPeriod()} until you cancel." +
                        " You can cancel your subscription at any time through the Subscription tab.",
                style = typography.bodySmall
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // merge keeps bodySmall's size and spacing and replaces only the colour and font. The link
        // spans keep their own Primary colour on top of it.
        Text(
            text = linkText,
            style = typography.bodySmall
                .merge(TextStyle(color = MaterialTheme.colorScheme.onBackground, fontFamily = urbanist)),
            modifier = Modifier.wrapContentSize(Alignment.Center),
        )
        // This trailing spacer leaves room below the footer.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Preview
@Composable
fun SubscriptionExplanationFooterPreview() {
    // Monthly is passed so the preview shows that period's renewal wording.
    SubscriptionExplanationFooter(SubscriptionPeriod.Monthly)
}
