// Stand-in for Stripe's Android SDK (billing): Google Pay tokenization settings.
package com.stripe.android

import android.content.Context
import org.json.JSONObject

class GooglePayConfig(private val context: Context) {
    val tokenizationSpecification: JSONObject
        get() = JSONObject()
            .put("type", "PAYMENT_GATEWAY")
            .put("parameters", JSONObject()
                .put("gateway", "stripe")
                .put("stripe:version", CustomerSession.API_VERSION)
                .put("stripe:publishableKey", PaymentConfiguration.getInstance(context).publishableKey))
}
