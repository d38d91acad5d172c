/*
 * Loads the legal-document index bundled in assets once per process and exposes its version, its
 * document list and each document's HTML. It also stores the version the user accepted in the
 * "settings" shared preferences. get builds the single instance from the application context.
 */
package com.calnodor.app.legal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Locale

class LegalDocs private constructor(
    private val context: Context,
    index: JSONObject,
) {
    /**
     * getString throws if the index has no "version", so construction fails.
     */
    val version: String = index.getString("version")

    data class Doc(val kind: String, val langs: List<String>, val titles: Map<String, String>) {
        // Falls back to English when the document has no translation for the app language.
        fun langFor(appLang: String): String = if (appLang in langs) appLang else "en"
        // getValue throws when neither the app language nor "en" has a title.
        fun title(appLang: String): String = titles[appLang] ?: titles.getValue("en")
    }

    val docs: List<Doc> = index.getJSONArray("docs").let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // With langs ["en", "de"] and app language "fr", langFor returns "en".
            val langs = o.getJSONArray("langs").let { a -> (0 until a.length()).map { k -> a.getString(k) } }
            val t = o.getJSONObject("titles")
            Doc(o.getString("kind"), langs, t.keys().asSequence().associateWith { k -> t.getString(k) })
        }
    }

    /**
     * For kind "privacy" and lang "de", this reads "legal/privacy.de.html"; a missing asset throws
     * an IOException.
     */
    fun html(kind: String, lang: String): String =
        context.assets.open("legal/$kind.$lang.html").bufferedReader().use { it.readText() }

    /**
     * Null until a version is stored; apply writes to disk asynchronously.
     */
    var acceptedVersion: String?
        get() = prefs().getString("legal_accepted", null)
        set(value) { prefs().edit().putString("legal_accepted", value).apply() }

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    companion object {
        @Volatile private var instance: LegalDocs? = null

        // Double-checked locking with @Volatile means the index is parsed at most once, even when
        // several threads race.
        fun get(context: Context): LegalDocs = instance ?: synchronized(this) {
            instance ?: run {
                val raw = context.assets.open("legal/index.json").bufferedReader().use { it.readText() }
                LegalDocs(context.applicationContext, JSONObject(raw)).also { instance = it }
            }
        }

        fun appLang(): String = Locale.getDefault().language
    }
}
