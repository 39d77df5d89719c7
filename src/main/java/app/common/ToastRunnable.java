/*
 * Holds a context, text and duration and shows the toast when run; MessageUtil posts it to the
 * main thread.
 */
package app.common;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Context context;
    final CharSequence text;
    final int duration;

    public final void run() {
        Toast.makeText(this.context, this.text, this.duration).show();
    }

    ToastRunnable(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }
}
