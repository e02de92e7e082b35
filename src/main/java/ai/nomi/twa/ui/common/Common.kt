/*
 * Shared UI helpers: a full-screen progress spinner, a walk from any context to its activity, a
 * check that notifications can be posted, and a long localised date formatter.
 */
package ai.nomi.twa.ui.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun LoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/** Unwraps context wrappers down to the hosting activity. */
fun Context.findActivity(): Activity {
    var context = this
    // Each wrapper's baseContext is followed until an Activity appears. An application context
    // ends at a context that is not a wrapper, so the walk stops and throws.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    throw IllegalStateException("No activity in this context")
}

object PermissionsUtil {
    /** Whether the app may post notifications: the runtime permission (API 33+) and the user's switch. */
    fun getNotificationsPermission(context: Context): Boolean {
        // Below API 33 there is no runtime permission, so only the user's switch decides.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // Both must hold: a granted permission with notifications switched off still returns
        // false.
        return granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}

object DateTimeFormats {
    /**
     * The formatter needs a value with date fields, such as LocalDate or ZonedDateTime; formatting
     * a bare Instant throws.
     */
    val longDate: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
}
