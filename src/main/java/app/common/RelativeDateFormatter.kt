/*
 * Turns a Calendar into a short day label. It gives the today or tomorrow string when one applies;
 * otherwise it gives a weekday prefix plus the locale's default date pattern, and keeps the year
 * only when it differs from the current year.
 */
package app.common

import android.content.Context
import android.text.format.DateUtils
import com.dorlavan.reminder.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

object RelativeDateFormatter {
    /**
     * Matches the year field together with the non-letter characters and quoted literals around
     * it, so removing it also drops separators: "MMM d, y" loses ", y" and becomes "MMM d".
     */
    private val yearPattern =
        Pattern.compile("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*")

    @JvmStatic
    fun formatRelative(ctx: Context, cal: Calendar): String {
        return when {
            DateUtils.isToday(cal.timeInMillis) -> ctx.getString(R.string.today)
            isTomorrow(cal) -> ctx.getString(R.string.tomorrow)
            else -> {
                val today = Calendar.getInstance()
                val displayYear = today.get(Calendar.YEAR) != cal.get(Calendar.YEAR)
                val format = getDateFormat("EEE, ", displayYear)
                format.format(cal.time)
            }
        }
    }
    
    private fun getDatePattern(includeYear: Boolean): String {
        val df = DateFormat.getDateInstance() as SimpleDateFormat
        if (!includeYear) {
            df.applyPattern(yearPattern.matcher(df.toPattern()).replaceAll(""))
        }
        return df.toPattern()
    }
    
    @JvmStatic
    fun getDateFormat(prependPattern: String, includeYear: Boolean): SimpleDateFormat {
        val strPattern = getDatePattern(includeYear)
        return SimpleDateFormat(prependPattern + strPattern, Locale.getDefault())
    }

    @JvmStatic
    fun isTomorrow(calendar: Calendar): Boolean {
        // Shifting back one day turns the check into isToday; for a calendar at 10:00 tomorrow,
        // the shifted time is 10:00 today.
        val tomorrowMs = calendar.timeInMillis - 1000L * 60 * 60 * 24
        return DateUtils.isToday(tomorrowMs)
    }
    
}
