package com.payment.paymentsdk.integrationmodels

import android.os.Parcel
import android.os.Parcelable
import com.payment.paymentsdk.sharedclasses.model.request.CardDiscounts

/**
 * Discount applied when the payment is done by card
 * @param discountCards User's cards digits that match the discount rules
 * @param discountValue percentage/fixed amount value of the discount
 * @param discountTitle title/description of this discount
 * @param isPercentage true/false, tells if [discountValue] is percentage or fixed value
 **/

data class PaymentSdkCardDiscount(
        val discountCards: List<String>,
        val discountValue: Double,
        val discountTitle: String,
        val isPercentage: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(discountCards)
        dest.writeDouble(discountValue)
        dest.writeString(discountTitle)
        // isPercentage is stored as 1 or 0 and read back with a non-zero test.
        dest.writeInt(if (isPercentage) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<PaymentSdkCardDiscount> {
        override fun createFromParcel(parcel: Parcel): PaymentSdkCardDiscount {
            // Reads follow the write order: string list, double, string, int flag. An empty card
            // list comes back empty, and a null list or title makes `!!` throw.
            return PaymentSdkCardDiscount(parcel.createStringArrayList()!!, parcel.readDouble(), parcel.readString()!!, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<PaymentSdkCardDiscount?> {
            return arrayOfNulls(size)
        }
    }
}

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
