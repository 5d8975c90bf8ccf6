// Stand-in for Stripe's Android SDK (billing): holds the app's key provider; asks it for a key when a payment session starts.
package com.stripe.android

import android.content.Context

class CustomerSession private constructor(private val keyProvider: EphemeralKeyProvider) {

    fun retrieveKey(listener: EphemeralKeyUpdateListener) {
        keyProvider.createEphemeralKey(API_VERSION, listener)
    }

    companion object {
        const val API_VERSION = "2020-03-02"
        private var instance: CustomerSession? = null

        @JvmStatic
        fun initCustomerSession(context: Context, ephemeralKeyProvider: EphemeralKeyProvider) {
            instance = CustomerSession(ephemeralKeyProvider)
        }

        @JvmStatic
        fun getInstance(): CustomerSession =
            instance ?: throw IllegalStateException("CustomerSession was not initialized")

        @JvmStatic
        fun endCustomerSession() {
            instance = null
        }
    }
}
