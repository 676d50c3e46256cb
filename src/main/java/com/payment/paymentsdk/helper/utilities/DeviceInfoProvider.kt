/*
 * Collects device, OS, screen, locale, network and app details from an Activity into a
 * PtDeviceInfo. Each getter reads live system state at call time, so every buildDeviceInfo call
 * produces a fresh snapshot with a new timestamp. The caller supplies the plugin name and version;
 * the other fields come from Build, the PackageManager, display metrics, locale settings and
 * NetworkUtils.
 */
package com.payment.paymentsdk.helper.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import com.payment.paymentsdk.sharedclasses.model.request.PtDeviceInfo
import java.util.Date
import java.util.Locale

/**
 * DeviceInfoProvider
 * ------------------
 * Provides access to device, network, and application information.
 */
class DeviceInfoProvider(private val activity: Activity) {

    private fun getSdkVersion(): String = "6.8.1"

    private fun getManufacturer(): String = Build.MANUFACTURER

    private fun getModel(): String = Build.MODEL

    private fun getOsName(): String = "Android"

    @Suppress("DEPRECATION")
    private fun getPackageInfo(): PackageInfo? =
        activity.packageManager?.getPackageInfo(activity.packageName, 0)

    /**
     * Null if the package info or its versionName is unavailable.
     */
    private fun getAppVersion(): String? =
        getPackageInfo()?.versionName

    private fun getPackageName(): String = activity.packageName

    /**
     * Epoch milliseconds, later sent as a decimal string in createdOn.
     */
    private fun getCurrentTimeMillis(): Long = Date().time

    fun getOsVersion(): String = Build.VERSION.RELEASE

    @Suppress("DEPRECATION")
    private fun getDisplayMetrics(): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        // From API 30 the Activity's own display gives real metrics, which include system bars;
        // older versions use the window manager's default display, whose metrics leave out decor.
        // If display is null, width and height stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(displayMetrics)
        } else {
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        return displayMetrics
    }

    private fun getScreenHeight(): Int = getDisplayMetrics().heightPixels

    private fun getScreenWidth(): Int = getDisplayMetrics().widthPixels

    /**
     * Process default locale, which can differ from the device-wide setting read in
     * getDeviceLanguage.
     */
    fun getSystemLanguage(): String = Locale.getDefault().language

    /**
     * Reads the system Resources configuration, which gives the device's language and ignores the
     * app's locale overrides; API 28 and later take the first entry of the locale list.
     */
    private fun getDeviceLanguage(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Resources.getSystem().configuration.locales[0].language
        else
            Resources.getSystem().configuration.locale.language

    /**
     * Returns "wifi" when NetworkUtils.isWifi reports Wi-Fi; every other result maps to "lte".
     */
    @SuppressLint("MissingPermission")
    fun getNetworkType(): String =
        if (NetworkUtils.isWifi(activity)) "wifi" else "lte"

    /**
     *  BUILD DEVICE INFO
     */
    fun buildDeviceInfo(pluginName: String, pluginVersion: String): PtDeviceInfo {
            // Display metrics are read twice here, once for the width and once for the height, and
            // OS version fills both the raw and friendly fields.
            return PtDeviceInfo(
                appId = "",
                applicationIdentifier = getPackageName(),
                osName = getOsName(),
                manufacturer = getManufacturer(),
                model = getModel(),
                deviceDetails = "",
                deviceOSVersion = getOsVersion(),
                deviceOSVersionFriendly = getOsVersion(),
                appVersion = getAppVersion(),
                sdkVersion = getSdkVersion(),
                createdOn = getCurrentTimeMillis().toString(),
                screenResolutionWidth = getScreenWidth().toString(),
                screenResolutionHeight = getScreenHeight().toString(),
                systemLanguage = getSystemLanguage(),
                deviceLanguage = getDeviceLanguage(),
                networkType = getNetworkType(),
                    pluginVersion = pluginVersion,
                    pluginName = pluginName
                )
            }
}
