package app.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Carries toast arguments to the main thread. run must be called there, which MessageUtil ensures
 * by posting to the main looper.
 */
final class ToastRunnable implements Runnable {
    final Context val$context;
    final CharSequence val$text;
    final int val$duration;

    public final void run() {
        Toast.makeText(this.val$context, this.val$text, this.val$duration).show();
    }

    ToastRunnable(Context context, CharSequence text, int duration) {
        this.val$context = context;
        this.val$text = text;
        this.val$duration = duration;
    }
}
