// Stand-in for Stripe's Android SDK (billing): creates no payment method, so nothing is ever paid.
package com.stripe.android

import android.content.Context
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

class Stripe(context: Context, val publishableKey: String) {
    fun createPaymentMethod(
        paymentMethodCreateParams: PaymentMethodCreateParams,
        idempotencyKey: String? = null,
        callback: ApiResultCallback<PaymentMethod>
    ) {
        callback.onError(IllegalStateException("payments are not available"))
    }
}
