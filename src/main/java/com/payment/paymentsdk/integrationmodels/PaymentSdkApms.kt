package com.payment.paymentsdk.integrationmodels

/**
 * The alternative payment methods a configuration may offer.
 */
enum class PaymentSdkApms {
    UNION_PAY, STC_PAY, VALU, MEEZA_QR, OMAN_NET, KNET_CREDIT, KNET_DEBIT, FAWRY
}

/**
 * The method's name as the gateway knows it, e.g. STC_PAY gives "stcpay".
 */
fun PaymentSdkApms.getName(): String = name.replace("_", "").lowercase()
