package pe.valvivex.emisor

import android.app.Activity
import android.app.AlertDialog
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Idioma de la app, aparte del del sistema.
 *
 * Desde 33 lo guarda el sistema ([LocaleManager.setApplicationLocales]); por
 * debajo se guarda en preferencias y la actividad se recrea con sus recursos
 * envueltos en el idioma elegido ([wrap]).
 */
object Language {

    /** Primero, el sistema: sin forzar nada. */
    private val TAGS = listOf("", "es", "en", "zh")

    fun current(context: Context): String =
        if (Build.VERSION.SDK_INT >= 33) {
            // An empty list means "follow the system" and reads as "". Only the language of the
            // first locale is kept, so "es-PE" reads as "es".
            context.getSystemService(LocaleManager::class.java)
                .applicationLocales
                .takeUnless { it.isEmpty }
                ?.get(0)?.language.orEmpty()
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "").orEmpty()
        }

    /** El idioma tal como se lee en él: "español", "English". */
    fun label(context: Context, tag: String = current(context)): String =
        if (tag.isEmpty()) {
            context.getString(R.string.language_auto)
        } else {
            val locale = Locale.forLanguageTag(tag)
            // For example, "es" gives "español", capitalised in its own locale as "Español".
            locale.getDisplayLanguage(locale).replaceFirstChar { it.uppercase(locale) }
        }

    /**
     * Arranca la actividad con sus recursos en el idioma elegido.
     * Solo hace falta por debajo de 33; desde 33 el sistema ya aplica el idioma
     * de la app.
     */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return base
        // An empty tag means the system language, so the context stays unwrapped.
        val tag = current(base).ifEmpty { return base }
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(configuration)
    }

    fun choose(activity: Activity, onChosen: () -> Unit = {}) {
        val current = current(activity)
        // A stored tag not in TAGS selects the first entry, which is the system language.
        val selected = TAGS.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle(R.string.language_title)
            .setSingleChoiceItems(
                TAGS.map { label(activity, it) }.toTypedArray(),
                selected,
            ) { dialog, chosen ->
                dialog.dismiss()
                // Picking the current entry again changes nothing and avoids a recreate, but
                // onChosen still runs.
                if (chosen != selected) set(activity, TAGS[chosen])
                onChosen()
            }
            .show()
    }

    private fun set(activity: Activity, tag: String) {
        if (Build.VERSION.SDK_INT >= 33) {
            // From 33 on, the system applies the change and recreates activities itself.
            activity.getSystemService(LocaleManager::class.java).applicationLocales =
                if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
        } else {
            // commit: el valor queda escrito antes de recrear.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).commit()
            activity.recreate()
        }
    }

    /**
     * Renaming PREFS or KEY loses saved choices below 33.
     */
    private const val PREFS = "language"
    private const val KEY = "tag"
}
