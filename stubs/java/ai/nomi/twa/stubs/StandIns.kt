// Sets up this machine's stand-ins before the app runs on the host (Robolectric): the backend
// stand-in, the Google account, and no framework credential service, so that androidx.credentials
// uses the Google account stand-in named in the host manifest; a page with no messages yet, and
// fresh Play review and age signals fakes; a Play store with no purchases, whose tokens the
// backend stand-in checks.
package ai.nomi.twa.stubs

import android.content.Context
import org.robolectric.shadows.ShadowServiceManager

object StandIns {
    fun install() {
        BackendStandIn.start()
        PlayStore.reset()
        BackendStandIn.verifyGooglePurchase = { token -> PlayStore.purchases[token] }
        GoogleAccountStandIn.mode = GoogleAccountStandIn.Mode.Account
        GoogleAccountStandIn.requests = 0
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        Page.reset()
        ReviewManagerFactoryStandIn.created = 0
        AgeSignalsManagerFactoryStandIn.manager = com.google.android.play.agesignals.testing.FakeAgeSignalsManager()
    }
}
