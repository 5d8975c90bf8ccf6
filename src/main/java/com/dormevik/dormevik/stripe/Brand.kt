/*
 * Maps a Stripe card to a card-brand icon: fromCard picks the constant for the card's brand, and
 * image returns that constant's drawable resource id. Any brand outside the six listed falls back
 * to UNKNOWN and its generic credit-card icon.
 */
package com.dormevik.dormevik.stripe

import com.dormevik.dormevik.R
import com.stripe.android.model.CardBrand
import com.stripe.android.model.PaymentMethod

enum class Brand(private val drawable: Int) {
    AMEX(R.drawable.stp_card_amex),
    DINERS(R.drawable.stp_card_diners),
    DISCOVER(R.drawable.stp_card_discover),
    JCB(R.drawable.stp_card_jcb),
    MASTERCARD(R.drawable.stp_card_mastercard),
    VISA(R.drawable.stp_card_visa),
    UNKNOWN(R.drawable.ic_credit_card);

    fun image(): Int = drawable

    companion object {
        fun fromCard(card: PaymentMethod.Card): Brand = when (card.brand) {
            CardBrand.AmericanExpress -> AMEX
            CardBrand.DinersClub -> DINERS
            CardBrand.Discover -> DISCOVER
            CardBrand.JCB -> JCB
            CardBrand.MasterCard -> MASTERCARD
            CardBrand.Visa -> VISA
            else -> UNKNOWN
        }
    }
}
