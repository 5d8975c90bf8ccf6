// Stand-in for Stripe's Android SDK (billing): payment session settings.
package com.stripe.android

class PaymentSessionConfig private constructor(val canDeletePaymentMethods: Boolean, val shouldShowGooglePay: Boolean) {
    class Builder {
        private var canDelete = true
        private var showGooglePay = false
        fun setCanDeletePaymentMethods(canDelete: Boolean) = apply { this.canDelete = canDelete }
        /**
         * Ignored here, unlike Stripe's builder, which stores both shipping flags.
         */
        fun setShippingInfoRequired(required: Boolean) = this
        fun setShippingMethodsRequired(required: Boolean) = this
        fun setShouldShowGooglePay(show: Boolean) = apply { showGooglePay = show }
        fun build() = PaymentSessionConfig(canDelete, showGooglePay)
    }
}
