// Stand-in for Stripe's Android SDK (billing): parameters for a new payment method.
package com.stripe.android.model

import org.json.JSONObject

class PaymentMethodCreateParams private constructor(val googlePayPaymentData: JSONObject) {
    companion object {
        @JvmStatic
        fun createFromGooglePay(googlePayPaymentData: JSONObject) = PaymentMethodCreateParams(googlePayPaymentData)
    }
}
