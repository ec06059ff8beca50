/*
 * Sets up the process: it configures and starts Bugsnag, routes Timber logs into it, loads React
 * Native and records the effective locale. The React host uses the autolinked package list plus
 * packages added by hand. Each configuration change is passed to the React instance. When the
 * effective locale differs from the stored one, the JS bundle is reloaded, the default Locale is
 * updated and WidgetProvider receives a refresh broadcast.
 */
package no.norsavik.app

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.bugsnag.android.Bugsnag
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import no.norsavik.app.nativeandroidlinking.NativeAndroidLinkingPackage
import no.norsavik.app.nativeesim.NativeEsimPackage
import no.norsavik.app.nativestorage.NativeStoragePackage
import no.norsavik.app.phonecalls.PhoneCallsPackage
import no.norsavik.app.widget.WidgetProvider
import java.util.Locale
import java.util.regex.Pattern
import timber.log.Timber

class MainApplication : Application(), ReactApplication {
  companion object {
    fun isOreoOrNewer() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    fun isLollipopOrNewer() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
  }

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          val packages = PackageList(this).packages
          // Packages that cannot be autolinked are added manually here
          packages.add(
              NativeStoragePackage())
          packages.add(NativeAndroidLinkingPackage())
          packages.add(FacebookPackage())
          packages.add(PhoneCallsPackage())
          packages.add(EmojiViewPackage())
          // NativeEsimPackage is registered only on API 28 (P) and newer; older devices run
          // without it.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packages.add(
              NativeEsimPackage())
          }
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // Values whose metadata keys match these patterns are redacted in reports. The LITERAL pattern
    // matches only the exact key credit_card_number, while the others match any key containing the
    // word.
    val config = com.bugsnag.android.Configuration.load(this)
    config.apiKey = "YOUR_BUGSNAG_API_KEY"
    config.releaseStage = "store"
    config.appVersion = "5.22.1"
    config.setRedactedKeys(setOf(
      Pattern.compile(".*password.*"),
      Pattern.compile(".*url.*"),
      Pattern.compile(".*requestUrl.*"),
      Pattern.compile("credit_card_number", Pattern.LITERAL)
    ))
    // Returning true keeps every event, so nothing is filtered here.
    config.addOnError { _ ->
      return@addOnError true
    }
    // Bugsnag is started before the tree is planted, so the first Timber error already reaches a
    // running client.
    Bugsnag.start(this, config)
    Timber.plant(BugsnagTree())

    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // The app-specific locale wins over the system one. Storing it here lets the first
    // configuration change compare against a real value rather than null.
    locale = (AppCompatDelegate.getApplicationLocales().get(0) ?: resources.configuration.locales.get(0)).toString()
  }

  /**
   * The locale at start, so only a configuration change that changes it counts as a new locale.
   */
  private var locale: String? = null

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // The React instance manager gets every configuration change, even when the locale stays the
    // same.
    reactNativeHost.reactInstanceManager.onConfigurationChanged(this, newConfig)

    // prefer the app-specific locale, fall back to the system one;
    // reload only when the effective locale changes
    val currentLocaleExplicit = AppCompatDelegate.getApplicationLocales().get(0)
    val configLocaleSystem = newConfig.locales.get(0)
    // Example: with the app locale set to nb, a system switch from en to de still yields nb, so
    // nothing reloads. With no app locale, en_US to de_DE triggers a reload.
    val newLocale = (currentLocaleExplicit ?: configLocaleSystem).toString()
    if (locale != newLocale) {
      locale = newLocale

      // The stored locale is updated before reloading, so a second change to the same locale does
      // not reload again.
      reloadBundle()

      Locale.setDefault(currentLocaleExplicit ?: configLocaleSystem)
      refreshWidget()
    }
  }

  /**
   * Reload failures are swallowed so a locale change never crashes the process.
   */
  private fun reloadBundle() {
    try {
      reactHost.reload("locale changed")
    } catch (_: Throwable) {
    }
  }

  /**
   * Sends the "refresh" action to WidgetProvider through an immutable broadcast PendingIntent.
   * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls instead of
   * creating new ones.
   */
  private fun refreshWidget() {
    val refreshIntent = Intent(this, WidgetProvider::class.java)
    refreshIntent.action = "refresh"
    val pendingIntent = PendingIntent
        .getBroadcast(
            this, 0 /* request code */,
                refreshIntent,
                FlagBuilder.GetUpdateCurrentFlag(false))
    try {
      // send throws CanceledException if the PendingIntent was cancelled; the trace is printed and
      // the refresh is skipped.
      pendingIntent.send()
    } catch (e: PendingIntent.CanceledException) {
      e.printStackTrace()
    }
  }
}
