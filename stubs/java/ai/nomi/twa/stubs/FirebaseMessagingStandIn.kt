// Stand-in for Firebase Cloud Messaging on the host (a Robolectric shadow of FirebaseMessaging):
// there is no Firebase project here, so the messaging token is a random one made on this machine,
// kept until a test asks for a new one.
package ai.nomi.twa.stubs

import com.google.android.datatransport.TransportFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.heartbeatinfo.HeartBeatInfo
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.platforminfo.UserAgentPublisher
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(FirebaseMessaging::class)
class FirebaseMessagingStandIn {
    companion object {
        var token: String = newToken()
            private set
        var tokenRequests = 0

        fun newToken(): String = "fcm-" + UUID.randomUUID().toString().also { token = "fcm-$it" }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = ReflectionHelpers.callConstructor(
            FirebaseMessaging::class.java,
            ClassParameter.from(FirebaseApp::class.java, null),
            ClassParameter.from(FirebaseInstanceIdInternal::class.java, null),
            ClassParameter.from(Provider::class.java, null),
            ClassParameter.from(Provider::class.java, null),
            ClassParameter.from(FirebaseInstallationsApi::class.java, null),
            ClassParameter.from(Provider::class.java, null),
            ClassParameter.from(Subscriber::class.java, null),
        )
    }

    /** Firebase's own set-up needs a Firebase project; the stand-in needs nothing. */
    @Implementation
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun __constructor__(
        app: FirebaseApp?, iid: FirebaseInstanceIdInternal?, userAgent: Provider<UserAgentPublisher>?,
        heartBeat: Provider<HeartBeatInfo>?, installations: FirebaseInstallationsApi?,
        transport: Provider<TransportFactory>?, subscriber: Subscriber?,
    ) = Unit

    @Implementation
    fun getToken(): Task<String> {
        tokenRequests++
        return Tasks.forResult(token)
    }
}
