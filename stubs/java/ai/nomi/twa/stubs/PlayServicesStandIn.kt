// Stand-ins for Google Play's in-app review and age signals services on the host (Robolectric
// shadows of their factories): they hand out the libraries' own FakeReviewManager and
// FakeAgeSignalsManager, which a test can tell what to answer.
package ai.nomi.twa.stubs

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReviewManagerFactory::class)
class ReviewManagerFactoryStandIn {
    companion object {
        var created = 0

        @JvmStatic
        @Implementation
        fun create(context: Context): ReviewManager {
            created++
            return FakeReviewManager(context)
        }
    }
}

@Implements(AgeSignalsManagerFactory::class)
class AgeSignalsManagerFactoryStandIn {
    companion object {
        /** The device's age signals; a test sets what it answers next. */
        var manager = FakeAgeSignalsManager()

        @JvmStatic
        @Implementation
        fun create(@Suppress("UNUSED_PARAMETER") context: Context): AgeSignalsManager = manager
    }
}
