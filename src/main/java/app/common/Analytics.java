/*
 * Logs a Firebase Analytics select_content event carrying a content type and an optional item id.
 */
package app.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {
    /**
     * item_id is added only when itemId is non-null; a null ctx throws NullPointerException and
     * nothing is logged.
     */
    public static final void logSelectContent(Context ctx, String contentType, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        if (itemId != null) {
            bundle.putString("item_id", itemId);
        }
        if (ctx != null) {
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(ctx);
            instance.logEvent("select_content", bundle);
            return;
        }
        throw new NullPointerException();
    }

    private Analytics() {
    }
}
