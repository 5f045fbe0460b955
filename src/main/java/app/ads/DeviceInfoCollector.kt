/*
 * Reads the OS release, the model and the locale from platform statics, and the screen size in dp
 * from the context's configuration, then packs them all into a DeviceInfo proto.
 */
package app.ads

import android.content.Context
import android.os.Build
import proto.ApiMessages
import java.util.Locale

/**
 * Gathers the facts about the device that an ad request carries.
 */
class DeviceInfoCollector(private val context: Context) {
    fun collect(): ApiMessages.DeviceInfo {
        // Read on each call, so a rotation or resize between requests shows up in the next
        // request.
        val configuration = context.resources.configuration

        return ApiMessages.DeviceInfo.newBuilder()
            .setOsVersion(Build.VERSION.RELEASE)
            .setModel(Build.MODEL)
            .setScreenWidthDp(configuration.screenWidthDp)
            .setScreenHeightDp(configuration.screenHeightDp)
            .setLocale(Locale.getDefault().toLanguageTag())
            .build()
    }
}
