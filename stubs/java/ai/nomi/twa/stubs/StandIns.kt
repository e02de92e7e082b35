// Sets up this machine's stand-ins before the app runs on the host (Robolectric): the backend
// stand-in, the Google account, and no framework credential service, so that androidx.credentials
// uses the Google account stand-in named in the host manifest; and a page with no messages yet.
package ai.nomi.twa.stubs

import android.content.Context
import org.robolectric.shadows.ShadowServiceManager

object StandIns {
    fun install() {
        BackendStandIn.start()
        GoogleAccountStandIn.mode = GoogleAccountStandIn.Mode.Account
        GoogleAccountStandIn.requests = 0
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        Page.reset()
    }
}
