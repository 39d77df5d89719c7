/*
 * A shared do-nothing dialog click listener, used by MessageUtil as the confirm dialog's "No"
 * handler.
 */
package app.common;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    public static final EmptyClickListener instance = new EmptyClickListener();

    public final void onClick(DialogInterface dialog, int which) {
    }

    EmptyClickListener() {
    }
}
