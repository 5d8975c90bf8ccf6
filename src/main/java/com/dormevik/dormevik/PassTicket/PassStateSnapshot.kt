package com.dormevik.dormevik.PassTicket

import android.util.Pair
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassStatus
import java.util.Date

/**
 * An unchanging view of the passes; passesState is "" until the server's state has loaded. The
 * wallet lists the activated passes that have neither expired nor been refunded.
 */
class PassStateSnapshot(private val activated: List<Pass>, val inactive: List<PassOrPassGroup>, val passesState: String) {
    val active: List<Pass> = activated.filter { it.status != PassStatus.EXPIRED && it.status != PassStatus.REFUNDED }

    /** Any activated pass with this id, so that a refused activation can say why. */
    fun getActive(passId: String): Pass? = activated.firstOrNull { it.passId == passId }

    fun findEquivalentActivePasses(pass: Pass): List<Pass> =
        active.filter { it.agencyId == pass.agencyId && it.fare.fareId == pass.fare.fareId && it.status == pass.status }

    /** (1-based position of the pass among its equivalent active passes, their number) */
    fun getPassNumbers(pass: Pass): Pair<Int, Int> {
        val equivalent = findEquivalentActivePasses(pass)
        return Pair(equivalent.indexOfFirst { it.passId == pass.passId } + 1, equivalent.size)
    }

    fun findActiveOrActivatablePass(agencyGtfsId: String, fareId: String?): Pass? {
        val now = Date()
        val matches = { p: Pass -> p.agencyId == agencyGtfsId && (fareId == null || p.fare.fareId == fareId) }
        return active.firstOrNull { matches(it) && (it.hasValidTicket(now) || it.isInGrace(now)) }
            ?: inactive.flatMap { it.passes }.firstOrNull { matches(it) && it.isActivatable(now) }
    }

    companion object {
        /** Unactivated passes of the same agency, fare, pass book and window form one group. */
        fun group(inactive: List<Pass>): List<PassOrPassGroup> =
            inactive.groupBy { listOf(it.agencyId, it.fare.fareId, it.passBook?.passBookId, it.startTimestamp, it.endTimestamp) }
                .values.map { if (it.size == 1) PassOrPassGroup.SinglePass(it[0]) else PassOrPassGroup.PassGroup(it) }
    }
}
