// Stand-in for Stripe's Android SDK (billing): a saved payment method.
package com.stripe.android.model

data class PaymentMethod(val id: String?, val card: Card? = null) {
    data class Card(val brand: CardBrand, val last4: String?)
}

enum class CardBrand(val displayName: String) {
    AmericanExpress("American Express"),
    Discover("Discover"),
    JCB("JCB"),
    DinersClub("Diners Club"),
    Visa("Visa"),
    MasterCard("Mastercard"),
    UnionPay("UnionPay"),
    Unknown("Unknown")
}
