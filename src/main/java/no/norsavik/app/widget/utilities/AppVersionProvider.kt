package no.norsavik.app.widget.utilities

import android.content.Context

/**
 * The installed app's version name, sent with every widget request.
 */
class AppVersionProvider(private val context: Context) {
    fun getAppVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
