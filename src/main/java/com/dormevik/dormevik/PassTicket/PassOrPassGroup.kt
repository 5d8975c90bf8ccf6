/*
 * Models a wallet row as one pass or a group of passes, both exposed through a passes list and an
 * inactive pass, if any, to activate.
 */
package com.dormevik.dormevik.PassTicket

import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Pass
import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.PassStatus

/** A wallet row: one pass, or several equivalent inactive passes shown together. */
sealed class PassOrPassGroup {
    abstract val passes: List<Pass>
    abstract val someInactivePass: Pass?

    class SinglePass(val pass: Pass) : PassOrPassGroup() {
        override val passes get() = listOf(pass)
        override val someInactivePass get() = if (pass.status == PassStatus.UNACTIVATED) pass else null
    }

    class PassGroup(override val passes: List<Pass>) : PassOrPassGroup() {
        /**
         * Throws on an empty list; PassStateSnapshot.group only builds a group from two or more
         * passes.
         */
        override val someInactivePass get() = passes.first()
    }
}
