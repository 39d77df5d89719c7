/*
 * Starts the document-picker intents and moves bytes between the URIs they return.
 * openDocumentPicker and createDocument deliver results to the calling fragment under request
 * codes 11 and 10. The settings fragment reads those codes, then uses copyFile to move the data
 * and getFileName to check the picked name.
 */
package com.dorlavan.shared_lib.preference;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class BackupHelper
{
    /**
     * Single shared instance; getFileName is an instance method reached through it.
     */
    public static final BackupHelper instance = new BackupHelper();

    private BackupHelper()
    {
    }

    public static final void openDocumentPicker(Fragment fragment, String mimeType)
    {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");

        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeType);
        // Request code 11 marks a restore pick in the fragment's onActivityResult.
        fragment.startActivityForResult(intent, 11);
    }

    public static final void createDocument(Fragment fragment, String fileName, String mimeType)
    {
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");

        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeType);
        intent.putExtra("android.intent.extra.TITLE", fileName);
        // Request code 10 marks a backup target; the title extra pre-fills the suggested file
        // name.
        fragment.startActivityForResult(intent, 10);
    }

    /**
     * Returns true only if the whole copy finished without any Throwable. Every failure, including
     * a null descriptor, is logged to Crashlytics and reported as false instead of thrown.
     */
    public static final boolean copyFile(Context ctx, Uri uriIn, Uri uriOut)
    {
        boolean success = true;
        FileInputStream fisIn = null;
        FileOutputStream fisOut = null;

        try
        {
            ParcelFileDescriptor parcelFileDescriptorIn;

            if ((parcelFileDescriptorIn = ctx.getContentResolver().openFileDescriptor(uriIn, "r")) == null)
                Intrinsics.throwNpe();

            fisIn = new FileInputStream(parcelFileDescriptorIn.getFileDescriptor());

            ParcelFileDescriptor parcelFileDescriptorOut;

            if ((parcelFileDescriptorOut = ctx.getContentResolver().openFileDescriptor(uriOut, "w")) == null)
                Intrinsics.throwNpe();

            fisOut = new FileOutputStream(parcelFileDescriptorOut.getFileDescriptor());
            byte[] buffer = new byte[1024];
            int read;

            // Stops at the first count of zero or less; FileInputStream returns -1 at end of
            // stream.
            while ((read = fisIn.read(buffer)) > 0)
            {
                fisOut.write(buffer, 0, read);
            }

            fisOut.flush();
            fisOut.close();
            fisIn.close();
        }
        catch (Throwable e)
        {
            Crashlytics.logException(e);
            success = false;
        }
        finally
        {
            // After a failure the streams are still open; closing a closed stream does nothing.
            try
            {
                if (fisOut != null)
                    fisOut.close();
                if (fisIn != null)
                    fisIn.close();
            }
            catch (Throwable e)
            {
                Crashlytics.logException(e);
            }
        }

        return success;
    }

    public final String getFileName(Context ctx, Uri uri)
    {
        // For content URIs the provider's display-name column is used. If the query gives no row,
        // the code falls through to the path.
        if (Intrinsics.areEqual(uri.getScheme(), "content"))
        {
            try (Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    return cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            }
        }

        String path;
        if ((path = uri.getPath()) == null)
            Intrinsics.throwNpe();

        // Name after the '/' separator, or null when there is none
        String result = null;
        int cut;
        // Example: path "/docs/backup.db" gives "backup.db"; a path with no '/' gives null.
        if ((cut = path.lastIndexOf('/')) != -1)
        {
            result = path.substring(cut + 1);
        }

        return result;
    }
}
