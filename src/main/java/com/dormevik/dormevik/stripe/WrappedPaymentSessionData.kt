package com.dormevik.dormevik.stripe

import com.stripe.android.PaymentSessionData

/**
 * The payment session state together with the app's own Google Pay choice, which the purchase
 * screens check before the Stripe payment method.
 */
data class WrappedPaymentSessionData(val paymentSessionData: PaymentSessionData, val useGooglePay: Boolean)
