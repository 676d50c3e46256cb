@file:JvmName("PaymentSdkCardDiscountKt")

package com.payment.paymentsdk.integrationmodels

import com.payment.paymentsdk.sharedclasses.model.request.CardDiscounts

/**
 * discountValue goes into either the percentage or the fixed field, depending on isPercentage. The
 * cards are comma-joined, so ["4111","5200"] becomes "4111,5200".
 */
fun PaymentSdkCardDiscount.toCardDiscounts() = if (this.isPercentage) {
    CardDiscounts(
        discountPercentageValue = this.discountValue,
        cardTypes = this.discountCards.joinToString(","),
        discountTitle = this.discountTitle
    )
} else {
    CardDiscounts(
        discountFixValue = this.discountValue,
        cardTypes = this.discountCards.joinToString(","),
        discountTitle = this.discountTitle
    )
}
