package com.payment.paymentsdk.integrationmodels

import android.os.Parcel
import android.os.Parcelable
import com.payment.paymentsdk.sharedclasses.model.request.CardApproval

/**
 * Card user approval settings, used to validate the card before payment.
 * @param validationUrl URL of the service that the user's card details are sent to in order to validate the card
 * @param binLength Length of the card bin value for which the card user approval step runs
 * @param blockIfNoResponse If true, the authorization request is not made when the validation server gives no (or an invalid) response
**/

data class PaymentSdkCardApproval(val validationUrl: String, val binLength: Int, val blockIfNoResponse: Boolean) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(validationUrl)
        dest.writeInt(binLength)
        // The Boolean is stored as an Int, 1 for true and 0 for false. The reader treats any
        // non-zero value as true.
        dest.writeInt(if (blockIfNoResponse) 1 else 0)

    }

    companion object CREATOR : Parcelable.Creator<PaymentSdkCardApproval> {
        override fun createFromParcel(parcel: Parcel): PaymentSdkCardApproval {
            // Reads follow the write order: string, int, int flag. If validationUrl is null, the
            // `!!` throws.
            return PaymentSdkCardApproval(parcel.readString()!!, parcel.readInt(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<PaymentSdkCardApproval?> {
            return arrayOfNulls(size)
        }
    }
}

fun PaymentSdkCardApproval.toCardApproval() = CardApproval(validationUrl, binLength, blockIfNoResponse)
