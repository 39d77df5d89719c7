/*
 * Shows user messages as toasts, a snackbar and a yes/no dialog. Toasts go through the private
 * showToast, which posts a ToastRunnable to a Handler on the main looper, so toast and showError
 * can be called from any thread and the toast appears once the main thread runs it. The dialog and
 * snackbar are built and shown directly on the calling thread.
 */
package app.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorlavan.reminder.R;
import com.google.android.material.snackbar.Snackbar;

public final class MessageUtil {
    private MessageUtil() {
    }

    public static final void showError(Context ctx, CharSequence text) {
        // The label comes from R.string.error and the text follows it, giving a bold red "label: "
        // prefix.
        String format = String.format("<b><font color='red'>%s: </font></b>%s",
                ctx != null ? ctx.getString(R.string.error) : null, text);
        // Html.fromHtml turns the markup into styled text; with a null ctx the label is formatted
        // as the text "null".
        instance.showToast(ctx, Html.fromHtml(format), Toast.LENGTH_LONG);
    }

    public static final boolean toast(Context ctx, CharSequence text) {
        // Returns whether the toast was posted to the main thread.
        return instance.showToast(ctx, text, Toast.LENGTH_SHORT);
    }

    /**
     * ctx must be non-null, since it builds the dialog and supplies the system yes/no labels;
     * yesListener runs on the positive button.
     */
    public static final void showConfirmDialog(Context ctx, String quesString, DialogInterface.OnClickListener yesListener) {
        AlertDialog create = new AlertDialog.Builder(ctx).create();
        create.setMessage(quesString);
        // "No" only closes the dialog.
        create.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.yes), yesListener);
        create.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.no), EmptyClickListener.instance);
        create.show();
    }

    /**
     * The action is labelled with the system "yes" string and calls listener; a null view throws
     * NullPointerException instead of showing anything.
     */
    public static final void showSnackbar(View view, int resId, android.view.View.OnClickListener listener) {
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
            snackbar.setAction(android.R.string.yes, listener);
            snackbar.show();
            return;
        }
        throw new NullPointerException();
    }

    /**
     * Handler.post returns false when the main looper is exiting, and then no toast appears.
     */
    private final boolean showToast(Context ctx, CharSequence text, int duration) {
        return new Handler(Looper.getMainLooper()).post(new ToastRunnable(ctx, text, duration));
    }

    /**
     * The static methods reach the private showToast through this shared instance.
     */
    public static final MessageUtil instance = new MessageUtil();
}
