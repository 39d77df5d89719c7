/*
 * Dialog that asks the user to rate the app. A rating below 4 shows a feedback text field, and a
 * higher rating hides it. On OK, a visible non-empty field sends its text as a feedback email,
 * while a hidden field sends the user to the store listing; in both cases the rating is logged.
 * Every dismissal is reported to RatingHelper, and the companion shows the dialog and reads the
 * app's version name.
 */
package com.dorlavan.shared_lib.preference

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.common.AppInfo
import app.common.MessageUtil
import app.common.RatingHelper
import app.common.Analytics.logSelectContent
import com.dorlavan.reminder.R

class ReviewDialog : DialogFragment() {

    /**
     * Assigned in onCreateDialog; the OK handler reads its visibility to learn which branch the
     * last rating chose.
     */
    private lateinit var mEditText: EditText

    private fun updateEditVisibility(rating: Float) {
        // For example, 3.5 shows the field and 4.0 hides it.
        mEditText.visibility = if (rating < 4) View.VISIBLE else View.GONE
    }

    private fun openMarket() {
        try {
            val market = Intent(Intent.ACTION_VIEW)
            // Any failure, such as no app handling the market scheme, is reported through
            // MessageUtil instead of being thrown.
            market.data = Uri.parse("market://" + AboutActivity.linkBuilder.buildStoreLink(context!!))
            context!!.startActivity(market)
        } catch (t: Throwable) {
            MessageUtil.showError(context, t.toString())
        }
    }

    private fun sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI targets email apps; the subject is the word Review, then
        // the app name, then the version in parentheses.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.developer_mail), null))
        val subject = String.format(
            "%s %s (%s)",
            "Review",
            AppInfo.getAppName(context!!),
            ReviewHelper.getAppVersion(context!!)
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, mEditText.text)
        activity!!.startActivity(Intent.createChooser(intent, getString(R.string.write_to_developer)))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.fr_review, null)
        mEditText = dialogView.findViewById<View>(R.id.edit_text) as EditText

        val ratingBar = dialogView.findViewById<View>(R.id.rating_bar) as RatingBar

        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { bar: RatingBar?, rating: Float, fromUser: Boolean ->
                updateEditVisibility(rating)

                if (rating < 4) {
                    RatingHelper.onLowRating(context!!, mEditText)
                } else {
                    RatingHelper.onHighRating(context!!, mEditText)
                }
            }

        // Sets the field for the bar's starting rating, because the listener fires only on later
        // changes.
        updateEditVisibility(ratingBar.rating)

        return AlertDialog.Builder(activity)
            .setMessage(R.string.write_please_review)
            .setView(dialogView)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {

                    // The field's visibility, not the rating, picks the branch; an empty field
                    // sends nothing.
                    if (mEditText.visibility == View.VISIBLE) {
                        val text = mEditText.text.toString()
                        if (text.isNotEmpty()) {
                            sendFeedbackEmail()
                        }
                    } else {
                        val txtRateHere = getString(R.string.please_rate_here)
                        MessageUtil.toast(context, txtRateHere)
                        openMarket()
                    }

                    // The rating is logged after either branch, even when no email is sent.
                    val rating = ratingBar.rating.toString()
                    logSelectContent(context, "Рэйтинг приложения", rating)
                }
            })
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether it comes from OK, Cancel or the back button.
        RatingHelper.markDismissed(activity!!)
    }

    companion object ReviewHelper {
        fun getAppVersion(ctx: Context): String {
            val pInfo: PackageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val version = pInfo.versionName
            // versionName can be null, and then an empty string is returned.
            return version ?: ""
        }

        fun showReviewDialog(activity: FragmentActivity) {
            val dialog = ReviewDialog()
            dialog.show(activity.supportFragmentManager, "review_dialog")
        }
    }
}
