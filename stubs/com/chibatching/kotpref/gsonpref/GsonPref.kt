// Stand-in for kotpref's gson-support (com.chibatching.kotpref:gson-support, not served here):
// gsonPref, a KotprefModel property stored as Gson JSON in a string preference, built on the
// served kotpref's public AbstractPref delegate. Only the members the app calls.
package com.chibatching.kotpref.gsonpref

import android.content.SharedPreferences
import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.pref.AbstractPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.reflect.KProperty

/**
 * A property of type T kept as JSON under key (the property's name when null). Reads give default
 * while nothing (or JSON null) is stored.
 */
inline fun <reified T : Any> KotprefModel.gsonPref(
    default: T,
    key: String? = null,
    commitByDefault: Boolean = commitAllPropertiesByDefault
): AbstractPref<T> = GsonPref(object : TypeToken<T>() {}.type, default, key, commitByDefault)

class GsonPref<T : Any>(
    private val type: Type,
    private val default: T,
    override val key: String?,
    private val commitByDefault: Boolean
) : AbstractPref<T>() {

    override fun getFromPreference(property: KProperty<*>, preference: SharedPreferences): T {
        val json = preference.getString(preferenceKey, null) ?: return default
        return gson.fromJson<T>(json, type) ?: default
    }

    override fun setToPreference(property: KProperty<*>, value: T, preference: SharedPreferences) {
        val editor = preference.edit().putString(preferenceKey, gson.toJson(value, type))
        if (commitByDefault) editor.commit() else editor.apply()
    }

    override fun setToEditor(property: KProperty<*>, value: T, editor: SharedPreferences.Editor) {
        editor.putString(preferenceKey, gson.toJson(value, type))
    }

    private companion object {
        val gson = Gson()
    }
}
