/*
 * Registers itself in `instance` and records the manifest versionName at startup; it creates the
 * billing lifecycle lazily on first access.
 */
package ai.nomi.twa

import ai.nomi.twa.ui.billing.BillingClientLifecycle
import android.app.Application

class NomiApp : Application() {
    val billingClientLifecycle by lazy { BillingClientLifecycle(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // A missing versionName becomes an empty string. Reading either property before this runs
        // throws UninitializedPropertyAccessException.
        appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }

    companion object {
        lateinit var instance: NomiApp
            private set

        /** The manifest's versionName. */
        lateinit var appVersion: String
            private set
    }
}
