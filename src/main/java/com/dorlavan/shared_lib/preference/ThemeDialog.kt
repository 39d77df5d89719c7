/*
 * Dialog for choosing an app theme from a fixed list of style resources, shown as a grid of
 * coloured circles with a check mark on the selected one, plus a dark-mode switch below API level
 * Q. Tapping a circle or flipping the switch stores the theme's resource entry name in default
 * shared preferences, along with the switch state when the switch exists. It then notifies the
 * listener with that name and dismisses. The selected resource id survives recreation through the
 * saved instance state.
 */
package com.dorlavan.shared_lib.preference

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.common.ViewUtil.dpToPx
import app.common.ViewUtil.setOvalBackground
import com.dorlavan.reminder.R

class ThemeDialog : DialogFragment() {
    /**
     * Holds 0 until setSelectedTheme or a restore runs; themeName resolves it through
     * getResourceEntryName, so by then it must name a real resource.
     */
    private var selectedTheme = 0
    private var listener: ThemeListener? = null
    /**
     * Created only below Q, so elsewhere it stays null and the night preference is not written.
     */
    private var nightSwitch: Switch? = null

    private val themeName: String
        get() {
            val context = context!!
            return context.resources.getResourceEntryName(selectedTheme)
        }

    fun setSelectedTheme(theme: Int) {
        selectedTheme = theme
    }

    private fun saveAndDismiss() {
        // The stored string is the style's entry name, the same form that findThemeByName matches
        // against.
        val themeName = themeName
        val prefs = PreferenceManager.getDefaultSharedPreferences(context!!)
        prefs.edit().putString("pref_theme_name", themeName).apply()
        nightSwitch?.let {
            prefs.edit().putBoolean("pref_theme_night", it.isChecked).apply()
        }
        if (listener != null) {
            listener!!.onThemeChanged(themeName)
        }
        dismiss()
    }

    private inner class ThemeAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return themes.size
        }

        override fun getItem(position: Int): Any {
            return themes[position]
        }

        override fun getItemId(position: Int): Long {
            // Every item reports id 0; clicks read the theme from the view tag, not from the id.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val theme = themes[position]
            val view: ImageView
            if (convertView == null) {
                view = ImageView(context)
                // set constant width and height
                val size = dpToPx(45)
                view.layoutParams = AbsListView.LayoutParams(size, size)
            } else {
                view = convertView as ImageView
            }
            // set the color on every call, as a recycled view may show another theme
            val primaryColor = ThemeUtils.instance.resolvePrimaryColor(context!!, theme)
            setOvalBackground(view, primaryColor)
            // The tag carries the style id, so the click handler can read the theme back from the
            // tapped view.
            view.tag = theme

            // show checkbox if checked theme
            if (selectedTheme == theme) {
                view.setImageResource(R.drawable.ic_checked)
                view.scaleType = ImageView.ScaleType.CENTER
                view.setColorFilter(Color.BLACK)
            } else {
                // Clearing the image removes a check mark left on a recycled view.
                view.setImageDrawable(null)
            }
            return view
        }
    }

    private fun createThemeGrid(): View {
        val margin = dpToPx(15)
        val grid = GridView(context)
        // With AUTO_FIT and STRETCH_COLUMN_WIDTH, the grid fits as many 45 dp columns as the width
        // allows, 15 dp apart, and spreads the leftover space across them.
        grid.columnWidth = dpToPx(45)
        grid.numColumns = GridView.AUTO_FIT
        grid.horizontalSpacing = margin
        grid.verticalSpacing = margin
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.adapter = ThemeAdapter()
        grid.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val theme = view?.tag
                selectedTheme = theme as Int
                saveAndDismiss()
            }
        }
        return grid
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under resTheme and read back in onViewStateRestored after recreation, so the
        // selection given through setSelectedTheme is kept.
        outState.putInt("resTheme", selectedTheme)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // restore last state
            selectedTheme = savedInstanceState.getInt("resTheme")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        dialog!!.setTitle(R.string.choose)

        val padding = dpToPx(20)
        val layout = LinearLayout(context)

        layout.gravity = Gravity.CENTER
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding);

        // Below Q the dark-mode switch is shown here; it starts checked when ThemeUtils reports
        // that day mode is off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val themeNightText = TextView(context)
            themeNightText.setText(R.string.pref_theme_dark)
            themeNightText.setPadding(0,0, padding, 0)
            themeNightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            nightSwitch = Switch(context)
            nightSwitch?.isChecked = !ThemeUtils.isDayMode(context!!)
            // Flipping the switch saves at once with the current selectedTheme and closes the
            // dialog.
            nightSwitch?.setOnCheckedChangeListener { _, _ -> saveAndDismiss() }

            val nightContainer = LinearLayout(context)
            nightContainer.gravity = Gravity.CENTER
            nightContainer.addView(themeNightText)
            nightContainer.addView(nightSwitch)
            nightContainer.setPadding(0,0,0, padding)

            layout.addView(nightContainer)
        }

        layout.addView(createThemeGrid())

        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setListener(listener: ThemeListener) {
        this.listener = listener
    }

    interface ThemeListener {
        fun onThemeChanged(themeName: String)
    }

    companion object ThemeHelper {
        /**
         * The order of this array sets both the grid order and the search order of
         * findThemeByName.
         */
        private val themes = intArrayOf(
            R.style.AppTheme_NoActionBar_Cyan,
            R.style.AppTheme_NoActionBar_Blue,
            R.style.AppTheme_NoActionBar_Purple,
            R.style.AppTheme_NoActionBar_Green,
            R.style.AppTheme_NoActionBar_Red,
            R.style.AppTheme_NoActionBar_Grey)

        /**
         * Scans the themes in order, comparing each style's entry name with themeStr, and returns
         * -1 when no name matches.
         */
        fun findThemeByName(ctx: Context, themeStr: String): Int {
            for (theme in themes) {
                val entryName =  ctx.resources.getResourceEntryName(theme)
                if (entryName == themeStr) return theme
            }

            return -1
        }
    }
}
