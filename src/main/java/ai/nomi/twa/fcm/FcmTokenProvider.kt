/*
 * Keeps the Firebase Cloud Messaging token in private shared preferences and records which token
 * was last synced. getOrFetchToken returns the cached token, or fetches one from Firebase on the
 * IO dispatcher under a mutex and caches it. Caching a token clears the synced value, so it stays
 * unsynced until markSynced stores it.
 */
package ai.nomi.twa.fcm

import android.content.Context
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessaging
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

object FcmTokenProvider {

    private const val PREFS_NAME = "ai.nomi.twa.preferences"
    private const val TOKEN_KEY = "firebaseMessagingToken"
    private const val SENT_TOKEN_KEY = "firebaseMessagingTokenLastSynced"

    private val mutex = Mutex()

    fun getCachedToken(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(TOKEN_KEY, null)

    fun cacheToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putString(TOKEN_KEY, token)
                // Removing the synced value makes a newly cached token read as not yet synced,
                // even when it equals the previous one.
                remove(SENT_TOKEN_KEY)
            }
    }

    fun getLastSyncedToken(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(SENT_TOKEN_KEY, null)

    fun markSynced(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putString(SENT_TOKEN_KEY, token)
            }
    }

    suspend fun getOrFetchToken(context: Context): String? = withContext(Dispatchers.IO) {
        // The lock keeps concurrent callers from fetching twice, because a caller that waited
        // finds the token the first one cached.
        mutex.withLock {
            getCachedToken(context)?.let { return@withContext it }
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                cacheToken(context, token)
                token
            } catch (e: Exception) {
                SentryLogcatAdapter.w(
                    "FcmTokenProvider",
                    "Failed to fetch FCM token: ${e.message}"
                )
                // Failures are logged and returned as null instead of being thrown.
                null
            }
        }
    }
}
