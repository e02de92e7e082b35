/*
 * Asks Play Age Signals for access from the given activity and fetches the signals only when
 * access is shared. Both outcomes become a pair of an age band and a string map of details for the
 * caller. An exception thrown by a mapper inside onSuccessTask fails the returned Task, and so
 * does a failure of either Play call.
 */
package ai.nomi.twa.ui.web

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsStatus

fun requestGoogleAgeSignals(activity: Activity): Task<Pair<String, Map<String, String>>> {
    // The !! throws a NullPointerException if the factory returns null.
    val ageSignalsManager = AgeSignalsManagerFactory.create(activity.applicationContext)!!
    val accessRequest = AgeSignalsAccessRequest.builder().setActivity(activity).build()
    // Once access is granted (SHARED) the signals are fetched; any other status is reported
    // without them.
    return ageSignalsManager.requestAgeSignalsAccess(accessRequest).onSuccessTask { access ->
        if (access.ageSignalsStatus() != AgeSignalsStatus.SHARED) {
            Tasks.forResult(mapGoogleAgeSignalsAccess(access.ageSignalsStatus()))
        } else {
            ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
                .onSuccessTask { result ->
                    Tasks.forResult(mapGoogleAgeSignals(result))
                }
        }
    }
}

/**
 * Only NOT_SHARED and VERIFICATION_REQUIRED are expected here; anything else, including null,
 * fails the task.
 */
fun mapGoogleAgeSignalsAccess(ageSignalsStatus: Int?): Pair<String, Map<String, String>> {
    val reason = when (ageSignalsStatus) {
        AgeSignalsStatus.NOT_SHARED -> "NotShared"
        AgeSignalsStatus.VERIFICATION_REQUIRED -> "VerificationRequired"
        else -> error("Unexpected age signals access status: $ageSignalsStatus")
    }
    // Without shared signals no age is known, so the band is always Unknown and the map records
    // the raw status and the reason.
    return "Unknown" to mapOf(
        "ageSignalsStatus" to ageSignalsStatus.toString(),
        "reason" to reason,
    )
}

fun mapGoogleAgeSignals(signals: AgeSignalsResult): Pair<String, Map<String, String>> {
    val ageLower = signals.ageLower()
    val ageUpper = signals.ageUpper()
    // These checks throw IllegalArgumentException on a negative bound or a reversed range, which
    // fails the task; either bound may be missing.
    require(ageLower == null || ageLower >= 0) { "Negative ageLower: $ageLower" }
    require(ageUpper == null || ageUpper >= 0) { "Negative ageUpper: $ageUpper" }
    require(ageLower == null || ageUpper == null || ageLower <= ageUpper) {
        "Invalid age range: $ageLower..$ageUpper"
    }
    // Example: 18..null gives Adult and 13..17 gives Minor. A range of 16..20 spans 18 and gives
    // Unknown, as does null..null. The range check above means the first two cases can never both
    // match.
    val ageBand = when {
        ageLower != null && ageLower >= 18 -> "Adult"
        ageUpper != null && ageUpper < 18 -> "Minor"
        else -> "Unknown"
    }
    return ageBand to buildMap {
        put("ageSignalsStatus", AgeSignalsStatus.SHARED.toString())
        put("ageRangeSource", signals.ageRangeSource().toString())
        // A missing bound is written as the text null rather than dropped.
        put("ageLower", ageLower.toString())
        put("ageUpper", ageUpper.toString())
        put(
            "significantChangeStatus",
            signals.significantChangeStatus().toString(),
        )
        signals.significantChangeApprovalDate()?.let { approvalDate ->
            put("significantChangeApprovalDate", approvalDate.toInstant().toString())
        }
        // A null or blank install id is left out of the map entirely.
        signals.installId()?.takeIf { it.isNotBlank() }?.let { installId ->
            put("installId", installId)
        }
    }
}
