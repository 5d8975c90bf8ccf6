package com.dormevik.dormevik.PurchasePass

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dormevik.dormevik.stripe.WrappedPaymentSessionData
import com.stripe.android.PaymentSessionData

/**
 * State shared by PurchaseActivity and its fragments. The flags start false, so the checkout
 * button is usable until a purchase or payment request is in flight.
 */
class PurchaseViewModel : ViewModel() {
    val loadingAgency = MutableLiveData<Boolean>(false)
    val purchasing = MutableLiveData<Boolean>(false)
    val communicating = MutableLiveData<Boolean>(false)
    val paymentSessionData = MutableLiveData<WrappedPaymentSessionData>()

    fun onCommunicatingStateChanged(isCommunicating: Boolean) {
        communicating.value = isCommunicating
    }

    fun onPaymentSessionDataChanged(data: PaymentSessionData) {
        paymentSessionData.value = WrappedPaymentSessionData(data, data.useGooglePay)
    }
}
