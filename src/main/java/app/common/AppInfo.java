package app.common;

import android.content.Context;

/**
 * Facts about the installed app.
 */
public final class AppInfo {
    public static String getAppName(Context ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    private AppInfo() {
    }
}
