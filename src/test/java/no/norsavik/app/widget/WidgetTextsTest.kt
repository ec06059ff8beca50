/*
 * Checks that Locales.overrideLocale gives the Bokmål must-log-in text for both Norwegian language
 * codes, nb and nn, and the English text for any other language tried. The JVM's default locale is
 * restored after each test.
 */
package no.norsavik.app.widget

import java.util.Locale
import no.norsavik.app.R
import no.norsavik.app.widget.utilities.Locales
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetTextsTest {
    /**
     * Captured when the test instance is created, so restore undoes both the test's setDefault and
     * any change made by overrideLocale.
     */
    private val original = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(original)

    private fun mustLogInText(language: String): String {
        Locale.setDefault(Locale(language))
        return Locales.overrideLocale(RuntimeEnvironment.getApplication()).getString(R.string.must_log_in)
    }

    @Test
    fun norwegianDevicesGetBokmalAndOthersEnglish() {
        val bokmal = "Logg inn i appen for å se abonnementene dine."
        assertEquals(bokmal, mustLogInText("nb"))
        assertEquals(bokmal, mustLogInText("nn"))
        assertEquals("Log in to the app to see your subscriptions.", mustLogInText("de"))
        // The last default set was German, yet the default is now English, so overrideLocale also
        // changes the JVM default for a language without its own texts.
        assertEquals("en", Locale.getDefault().language)
    }
}
