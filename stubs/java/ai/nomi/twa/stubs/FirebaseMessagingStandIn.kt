// Stand-in for Firebase Cloud Messaging on the host (a Robolectric shadow of FirebaseMessaging):
// there is no Firebase project here, so the messaging token is a random one made on this machine,
// kept until a test asks for a new one.
package ai.nomi.twa.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class FirebaseMessagingStandIn {
    companion object {
        var token = "fcm-${UUID.randomUUID()}"
            private set

        /** The token changes, as Firebase rotates it now and then. */
        fun newToken(): String {
            token = "fcm-${UUID.randomUUID()}"
            return token
        }

        /**
         * Firebase's constructors need a Firebase project (their arguments already call into it),
         * so the instance is allocated without one and Robolectric attaches this shadow to it.
         */
        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging {
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
                .apply { isAccessible = true }.get(null)
            val instance = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
                .invoke(unsafe, FirebaseMessaging::class.java) as FirebaseMessaging
            FirebaseMessaging::class.java.getDeclaredMethod("\$\$robo\$init").apply { isAccessible = true }.invoke(instance)
            return instance
        }
    }

    /**
     * Completes at once with a token made on this machine. The real getToken waits for Firebase to
     * issue one.
     */
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)
}
