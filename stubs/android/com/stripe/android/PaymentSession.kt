// Stand-in for Stripe's Android SDK (billing): no payment method is chosen unless a test sets testPaymentMethod.
package com.stripe.android

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.stripe.android.model.PaymentMethod

class PaymentSession(private val activity: ComponentActivity, val config: PaymentSessionConfig) {
    private var listener: PaymentSessionListener? = null
    private var data = PaymentSessionData()

    /** Fetches the customer's ephemeral key through the app's provider, then reports the session data. */
    fun init(listener: PaymentSessionListener) {
        this.listener = listener
        listener.onCommunicatingStateChanged(true)
        CustomerSession.getInstance().retrieveKey(object : EphemeralKeyUpdateListener {
            override fun onKeyUpdate(stripeResponseJson: String) {
                listener.onCommunicatingStateChanged(false)
                data = PaymentSessionData(testPaymentMethod)
                listener.onPaymentSessionDataChanged(data)
            }

            override fun onKeyUpdateFailure(responseCode: Int, message: String) {
                listener.onCommunicatingStateChanged(false)
                listener.onError(responseCode, message)
            }
        })
    }

    /** Opens the payment method picker; its answer comes back through handlePaymentData. */
    fun presentPaymentMethodSelection(selectedPaymentMethodId: String?) {
        activity.startActivityForResult(Intent(ACTION_SELECT_PAYMENT_METHOD), PAYMENT_METHODS_REQUEST_CODE)
    }

    fun handlePaymentData(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PAYMENT_METHODS_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return false
        }
        this.data = PaymentSessionData(testPaymentMethod)
        listener?.onPaymentSessionDataChanged(this.data)
        return true
    }

    interface PaymentSessionListener {
        fun onCommunicatingStateChanged(isCommunicating: Boolean)
        fun onError(errorCode: Int, errorMessage: String)
        fun onPaymentSessionDataChanged(data: PaymentSessionData)
    }

    companion object {
        const val PAYMENT_METHODS_REQUEST_CODE = 6000
        const val ACTION_SELECT_PAYMENT_METHOD = "com.stripe.android.SELECT_PAYMENT_METHOD"

        /** Test hook: the payment method the customer has, or picks in the picker. Null: none. */
        @JvmField
        var testPaymentMethod: PaymentMethod? = null
    }
}
