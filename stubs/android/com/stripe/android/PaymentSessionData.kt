// Stand-in for Stripe's Android SDK (billing): the chosen payment state.
package com.stripe.android

import com.stripe.android.model.PaymentMethod

data class PaymentSessionData(val paymentMethod: PaymentMethod? = null, val useGooglePay: Boolean = false) {
    val isPaymentReadyToCharge: Boolean get() = paymentMethod != null || useGooglePay
}
