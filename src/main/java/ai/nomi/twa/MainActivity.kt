/*
 * Starts the app's UI: it reads a random install id from private preferences, or creates and
 * stores one, and composes one of three screens from saveable state. With no session token it
 * shows sign-in, which stores the new token; with a token it shows the web screen, or the billing
 * screen while `billing` holds its three arguments. Billing sets `startPath` to hand a path back
 * to the web screen when it closes. Signing out removes the stored token and clears `billing`.
 * Once a token exists, the push token is synced in an effect keyed on that token.
 */
package ai.nomi.twa

import ai.nomi.twa.data.BackendApi
import ai.nomi.twa.fcm.FcmTokenProvider
import ai.nomi.twa.ui.auth.SignInScreen
import ai.nomi.twa.ui.billing.BillingScreen
import ai.nomi.twa.ui.billing.SubscriptionViewModel
import ai.nomi.twa.ui.theme.NomiTheme
import ai.nomi.twa.ui.web.WebScreen
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored id is read first; only when it is absent is a UUID created and written back,
        // so later launches reuse it for as long as the preferences file survives.
        val installId = preferences.getString(INSTALL_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { id -> preferences.edit { putString(INSTALL_ID_KEY, id) } }

        setContent {
            NomiTheme {
                // The initial value comes from preferences only on first composition; after that,
                // rememberSaveable restores it across recreation. signInUser and signOut change
                // the preference and this state together so the two stay in step.
                var sessionToken by rememberSaveable { mutableStateOf(preferences.getString(SESSION_TOKEN_KEY, null)) }
                // Null lets the web screen choose its own start; the billing callbacks set a path
                // and sign-in resets it.
                var startPath by rememberSaveable { mutableStateOf<String?>(null) }
                // Set while the subscription screen shows: source, period and back path.
                var billing by rememberSaveable { mutableStateOf<List<String?>?>(null) }

                // Copied to a local because a delegated property cannot be smart-cast after the
                // null check.
                val token = sessionToken
                if (token == null) {
                    // The sign-in view model lives only as long as the signed-out screen, so each
                    // sign-out starts a fresh one.
                    val signInStore = remember { ViewModelStore() }
                    // Clearing the store when the signed-out branch leaves composition calls
                    // onCleared on the sign-in view model, and the next sign-out creates a new
                    // one.
                    DisposableEffect(signInStore) { onDispose { signInStore.clear() } }
                    SignInScreen(
                        vm = viewModel(viewModelStoreOwner = object : ViewModelStoreOwner { override val viewModelStore = signInStore }),
                        signInUser = { newToken, _ ->
                            preferences.edit { putString(SESSION_TOKEN_KEY, newToken) }
                            startPath = null
                            sessionToken = newToken
                        },
                        installId = installId,
                    )
                    // Returning here skips all signed-in content while there is no token.
                    return@NomiTheme
                }

                // The effect restarts for each new token and is cancelled when the token changes
                // or the branch leaves composition.
                LaunchedEffect(token) { syncPushToken(token, installId) }

                // Clearing `billing` as well makes the next sign-in open on the web screen, not on
                // a billing screen left from before.
                val signOut = {
                    preferences.edit { remove(SESSION_TOKEN_KEY) }
                    billing = null
                    sessionToken = null
                }
                // Element order is source, period, back, both where the list is built and where it
                // is destructured below.
                val billingArgs = billing
                if (billingArgs == null) {
                    WebScreen(
                        sessionToken = token,
                        onSignOut = signOut,
                        onNavigateToBilling = { source, period, back -> billing = listOf(source, period, back) },
                        onReloadUser = { user -> Log.d(TAG, "User ${user.publicId} reloaded") },
                        startPath = startPath,
                        installId = installId,
                    )
                } else {
                    // Destructuring a list reads elements 0 to 2. `billing` is set only to null or
                    // to a three-element list, so all three exist.
                    val (source, period, back) = billingArgs
                    // viewModel() with no owner uses the activity's store, so each opening of
                    // billing gets the same SubscriptionViewModel, unlike the sign-in one above.
                    BillingScreen(
                        source = source,
                        initialPeriod = period,
                        backUrl = back,
                        installId = installId,
                        sessionToken = token,
                        vm = viewModel(factory = SubscriptionViewModel.Factory),
                        onNavigateToWebSettings = {
                            startPath = SETTINGS_PATH
                            billing = null
                        },
                        onNavigateToWebUrl = { path ->
                            startPath = path
                            billing = null
                        },
                    )
                }
            }
        }
    }

    /** Hands the FCM token to the backend when it differs from the one last sent. */
    private suspend fun syncPushToken(sessionToken: String, installId: String) {
        // Any exception is logged and dropped. The token is marked synced only after the backend
        // call returns, so a failed send is tried again the next time the effect runs.
        try {
            // Without an FCM token there is nothing to send.
            val fcmToken = FcmTokenProvider.getOrFetchToken(this) ?: return
            if (fcmToken == FcmTokenProvider.getLastSyncedToken(this)) return
            // `use` closes the BackendApi after the call, whether it returns or throws.
            BackendApi(sessionToken, installId).use { it.createPushSubscription(fcmToken) }
            FcmTokenProvider.markSynced(this, fcmToken)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to send the push token", e)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Renaming this file or its keys would lose the stored install id and session token.
         */
        private const val PREFS_NAME = "ai.nomi.twa.preferences"
        private const val INSTALL_ID_KEY = "installId"
        private const val SESSION_TOKEN_KEY = "sessionToken"
        private const val SETTINGS_PATH = "/settings"
    }
}
