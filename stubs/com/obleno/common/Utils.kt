// Stand-in for the ad SDK's helpers: the app's version name.
package com.obleno.common

import android.content.Context

object Utils {
    fun getPackageVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
