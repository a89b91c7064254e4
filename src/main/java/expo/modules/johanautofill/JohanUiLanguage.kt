/*
 * Stores an optional Russian or English override in private shared preferences and picks between
 * paired strings with it, falling back to the first system locale when unset.
 */
package expo.modules.johanautofill

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object JohanUiLanguage {
    private const val PREFERENCES = "johan_ui_language"

    fun set(context: Context, language: String) {
        // Any other value throws IllegalArgumentException before preferences are touched.
        require(language == "ru" || language == "en" || language == "system") { "Unsupported language" }
        val saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        if (language == "system") {
            // Removing the key lets text fall back to the device locale.
            saved.remove("language")
        } else {
            saved.putString("language", language)
        }
        // commit writes synchronously; a false result throws IllegalStateException.
        check(saved.commit()) { "Could not save language" }
    }

    fun text(context: Context, russian: String, english: String): String {
        val value = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("language", null)
            ?: if (context.resources.configuration.locales[0]?.language == "ru") "ru" else "en"
        return if (value == "ru") russian else english
    }
}
