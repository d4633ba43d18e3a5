/*
 * Stand-in for the commons library's app settings. premium_version is read from the app's default
 * preferences and is false unless set; nothing in the app sets it, as billing answers unpaid.
 */
package com.simplemobiletools.commons.extensions

import android.content.Context
import android.preference.PreferenceManager

val Context.baseConfig: BaseConfig
    get() = BaseConfig(this)

class BaseConfig(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    val premium_version: Boolean
        get() = prefs.getBoolean("premium_version", false)
}
