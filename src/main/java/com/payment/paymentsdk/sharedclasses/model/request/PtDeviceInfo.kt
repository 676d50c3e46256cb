/*
 * Describes the device, app and plugin sending a request, as the device info in the request body;
 * every value is a string, and only appVersion may be null.
 */
package com.payment.paymentsdk.sharedclasses.model.request

data class PtDeviceInfo(
    val appId: String,
    val applicationIdentifier: String,
    val osName: String,
    val manufacturer: String,
    val model: String,
    val deviceDetails: String,
    val deviceOSVersion: String,
    val deviceOSVersionFriendly: String,
    val appVersion: String?,
    val sdkVersion: String,
    val createdOn: String,
    val screenResolutionWidth: String,
    val screenResolutionHeight: String,
    val systemLanguage: String,
    val deviceLanguage: String,
    val networkType: String,
    val pluginVersion: String,
    val pluginName: String
)
