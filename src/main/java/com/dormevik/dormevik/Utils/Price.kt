/*
 * Price holds an amount in hundredths of the currency unit together with a currency code, and
 * formats it with the default locale. The companion builds display text from a base price and an
 * optional discounted price. formatWithDiscount shows the original struck through followed by the
 * discounted price in a highlight colour. formatDescription returns a plain string of whichever
 * price applies. formatFinal shows only the applicable price, coloured when discounted. Each FP
 * variant converts Fare.Price values with from and then delegates.
 */
package com.dormevik.dormevik.Utils

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan

import com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types.Fare

import java.util.Locale

class Price(
    val amount: Int,
    val currency: String
) {
    companion object {
        val DISCOUNTED_COLOR = Color.parseColor("#00B1D6")
        fun from(p: Fare.Price): Price = Price(p.amount, p.currency)

        /**
         * Each span covers exactly the text appended with it, and the separating space stays
         * unstyled, e.g. "$12.50 $10.00" with only the first amount struck through.
         */
        fun formatWithDiscount(price: Price, discountedPrice: Price?): CharSequence {
            return if (discountedPrice != null) {
                SpannableStringBuilder()
                    .append(
                        price.print(),
                        StrikethroughSpan(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    .append(" ")
                    .append(
                        discountedPrice.print(),
                        ForegroundColorSpan(DISCOUNTED_COLOR),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
            } else {
                price.print()
            }
        }

        fun formatWithDiscountFP(price: Fare.Price, discountedPrice: Fare.Price?): CharSequence {
            return formatWithDiscount(from(price), discountedPrice?.let { from(it) })
        }

        fun formatDescription(price: Price, discountedPrice: Price?): String {
            return if (discountedPrice != null) {
                discountedPrice.print()
            } else {
                price.print()
            }
        }

        fun formatDescriptionFP(price: Fare.Price, discountedPrice: Fare.Price?): String {
            return formatDescription(from(price), discountedPrice?.let { from(it) })
        }

        /**
         * With no discount, the plain string is returned with no span.
         */
        fun formatFinal(price: Price, discountedPrice: Price?): CharSequence {
            return if (discountedPrice != null) {
                SpannableStringBuilder()
                    .append(
                        discountedPrice.print(),
                        ForegroundColorSpan(DISCOUNTED_COLOR),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
            } else {
                price.print()
            }
        }

        fun formatFinalFP(price: Fare.Price, discountedPrice: Fare.Price?): CharSequence {
            return formatFinal(from(price), discountedPrice?.let { from(it) })
        }
    }

    fun printNumber(): String {
        // The amount is divided by 100, so 1234 gives "12.34". The "(" flag shows negatives in
        // parentheses and "," adds locale grouping, e.g. -123456 gives "(1,234.56)" in an English
        // locale.
        return String.format(Locale.getDefault(), "%(,.2f", amount.toDouble() / 100.0)
    }

    /**
     * In "$%" the dollar sign is literal, while "$currency" is a Kotlin template. USD gives
     * "$12.34", CAD gives "CA$12.34", and any other code is prefixed as is, e.g. 500 in EUR gives
     * "EUR5.00".
     */
    fun print(): String {
        return if (currency == "USD") {
            String.format(Locale.getDefault(), "$%(,.2f", amount.toDouble() / 100.0)
        } else if (currency == "CAD") {
            String.format(Locale.getDefault(), "CA$%(,.2f", amount.toDouble() / 100.0)
        } else {
            String.format(Locale.getDefault(), "$currency%(,.2f", amount.toDouble() / 100.0)
        }
    }
}
