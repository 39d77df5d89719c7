/*
 * Declares a package-private subclass of l whose two a overloads each throw AbstractMethodError
 * when called, so a subclass reached through them must override both.
 */
package com.dorlavan.reminder.eventrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.l;

class ListScrollBase extends l {

    protected void a(int dx, int dy) {
        throw new AbstractMethodError();
    }

    protected void a(View view) {
        throw new AbstractMethodError();
    }
}
