/*
 * Opens a ThemeDialog with the current theme preselected that reports the choice back to the
 * ThemePreference, whose context must be an AppCompatActivity; returning false marks the click as
 * not handled.
 */
package com.dorlavan.shared_lib.preference

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference

internal class ThemeClickListener(private val themePreference: ThemePreference) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val dialog = ThemeDialog()
        dialog.setSelectedTheme(
            ThemeManager.instance.getThemeResId(themePreference.context)
        )
        dialog.setListener(themePreference)
        dialog.show((themePreference.context as AppCompatActivity).supportFragmentManager,  "")
        return false
    }
}
