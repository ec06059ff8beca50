/*
 * Returns a Context whose locale is Norwegian Bokmål when the default language is nb or nn and
 * English otherwise. It also sets that locale as the process-wide JVM default.
 */
package no.norsavik.app.widget.utilities

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

class Locales {

    companion object {

        fun overrideLocale(context: Context): Context {

            val configuration = Configuration(context.resources.configuration)
            val currentLocale = Locale.getDefault().language
            // Example: default "nn" gives Locale("nb"), and "de" gives Locale("en").
            val locale = if (currentLocale == "nb" || currentLocale == "nn" || currentLocale == "nb-NO" || currentLocale == "nn-NO") {
                Locale("nb")
            } else {
                Locale("en")
            }

            Locale.setDefault(locale)
            configuration.setLocale(locale)

            // The chosen locale goes first, then the existing defaults. The LinkedHashSet drops a
            // repeat while keeping order, so nb with [en_US] gives [nb, en_US].
            val setOfLocale: LinkedHashSet<Locale> = linkedSetOf(locale)
            val existingLocales: LocaleList = LocaleList.getDefault()
            val locales = MutableList(existingLocales.size()) { index -> existingLocales[index] }
            setOfLocale.addAll(locales)

            configuration.setLocales(LocaleList(*setOfLocale.toTypedArray()))

            return context.createConfigurationContext(configuration)
        }
    }
}
