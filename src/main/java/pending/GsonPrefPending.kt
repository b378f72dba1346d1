package com.chibatching.kotpref.gsonpref

import com.chibatching.kotpref.KotprefModel
import com.google.gson.Gson
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// TEMPORARY stand-in until the stubs branch's kotpref gson-support lands: a preference stored as
// Gson JSON text. Delete this file then.
inline fun <reified T : Any> KotprefModel.gsonPref(default: T, key: String): ReadWriteProperty<KotprefModel, T> {
    val type = object : com.google.gson.reflect.TypeToken<T>() {}.type
    return object : ReadWriteProperty<KotprefModel, T> {
        override fun getValue(thisRef: KotprefModel, property: KProperty<*>): T =
            thisRef.preferences.getString(key, null)?.let { Gson().fromJson<T>(it, type) } ?: default

        override fun setValue(thisRef: KotprefModel, property: KProperty<*>, value: T) {
            thisRef.preferences.edit().putString(key, Gson().toJson(value, type)).apply()
        }
    }
}
