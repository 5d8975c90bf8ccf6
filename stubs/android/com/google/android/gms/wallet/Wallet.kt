// Stand-in for Google Pay (billing): hands out a payments client that is never ready to pay.
package com.google.android.gms.wallet

import android.app.Activity

class Wallet private constructor() {
    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION
            fun setEnvironment(environment: Int) = apply { this.environment = environment }
            fun build() = WalletOptions(environment)
        }
    }

    companion object {
        @JvmStatic
        fun getPaymentsClient(activity: Activity, options: WalletOptions?) = PaymentsClient(options)
    }
}
