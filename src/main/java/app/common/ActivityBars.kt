/*
 * Wraps an activity's content in a shared layout that holds a toolbar, then makes that toolbar the
 * support action bar. setContentWithBar applies the theme, inflates a layout resource and passes
 * the view on to attachToBar.
 */
package app.common

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dorlavan.reminder.R
import com.dorlavan.shared_lib.preference.ThemeManager

object ActivityBars {
    @JvmStatic
    fun setContentWithBar(activity: AppCompatActivity, contentLayout: Int) {
        ThemeManager.applyTheme(activity)
        val inflater = LayoutInflater.from(activity)
        val contentView = inflater.inflate(contentLayout, null)
        attachToBar(activity, contentView)
    }

    @JvmStatic
    fun attachToBar(activity: AppCompatActivity, contentView: View) {
        val inflater = LayoutInflater.from(activity)

        val container = inflater.inflate(R.layout.act_custom_bar, null) as LinearLayout
        container.addView(contentView)
        activity.setContentView(container)
        // The lookup must come after setContentView, because only then is the container in the
        // activity's view tree; act_custom_bar must hold a Toolbar with id toolbar.
        val toolbar = activity.findViewById<View>(R.id.toolbar) as Toolbar
        activity.setSupportActionBar(toolbar)
    }
}
