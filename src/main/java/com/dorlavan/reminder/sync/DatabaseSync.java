/*
 * Merges the reminder table of a server database into a local one and back, matching rows by uuid
 * and settling conflicts with their date_modified and date_deleted times. sync opens both files,
 * runs syncTable, closes them, and copies the merged local file over reminder.db. syncTable first
 * walks the local rows, pushing new rows to the server and resolving edits and deletions in either
 * direction. It then drops local rows marked deleted and pulls server rows that exist only on the
 * server and are not deleted.
 */
package com.dorlavan.reminder.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.MessageUtil;

import com.dorlavan.reminder.ReminderDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class DatabaseSync
{
    /**
     * Both handles are set by sync before syncTable runs and are used only until sync closes their
     * helpers.
     */
    private SQLiteDatabase serverDb;
    private SQLiteDatabase localDb;

    /**
     * Every column but _id is copied as text, so each database assigns its own _id and rows are
     * matched by uuid. date_deleted is forced to null, so copying a row also clears any deletion
     * mark on the target.
     */
    private ContentValues cursorToValues(Cursor cursor)
    {
        ContentValues values=new ContentValues();
        for(int i=0;i<cursor.getColumnCount();i++)
        {
            if(cursor.getColumnNames()[i].equals("_id")) continue;
            values.put(cursor.getColumnNames()[i], cursor.getString(i));
        }
        values.putNull("date_deleted");
        return values;
    }

    /**
     * Overwrites the target row with the same uuid; when the target has no such row, update
     * changes nothing and nothing is inserted.
     */
    private void copyRow(Cursor cursor, SQLiteDatabase dbTo, String tableName)
    {
        String uuid=cursor.getString(cursor.getColumnIndex("uuid"));
        ContentValues values=cursorToValues(cursor);
        updateRowByUuid(dbTo, tableName, values, uuid);
    }

    private void updateRowByUuid(SQLiteDatabase dbTo, String tableName, ContentValues values
            ,String uuid)
    {
        dbTo.update(tableName, values, "uuid = ?",
                new String[]{uuid});
    }

    private void syncTable(String tableName)
    {
        Cursor lcCursor=localDb.query(tableName,null,null,null,null,null,null);
        while(lcCursor!=null && lcCursor.moveToNext())
        {
            String uuid=lcCursor.getString(lcCursor.getColumnIndex("uuid"));
            // A null date_deleted reads as 0 from the cursor, so a value above 0 means deleted.
            long lcMdf=lcCursor.getLong(lcCursor.getColumnIndex("date_modified"));
            long lcDel=lcCursor.getLong(lcCursor.getColumnIndex("date_deleted"));
            Cursor srCursor=serverDb.query(tableName,null,"uuid=?",
                    new String[]{uuid},null,null,null);
            // A local row missing on the server is inserted there, unless it is deleted.
            if((srCursor==null || srCursor.getCount()==0) && lcDel<=0) serverDb.insert(tableName,null,cursorToValues(lcCursor));
            while(srCursor!=null && srCursor.moveToNext())
            {
                long srMdf=srCursor.getLong(srCursor.getColumnIndex("date_modified"));
                long srDel=srCursor.getLong(srCursor.getColumnIndex("date_deleted"));
                // Example: a local delete at 100 against a server edit at 200 restores the row
                // locally from the server, while a local delete at 300 marks the server row
                // deleted at 300.
                if(lcDel>0 && srDel>0)
                {
                    // удалено с обеих сторон
                }
                else if(lcDel>0) // удаляли локально
                {
                    if(lcDel<srMdf)  // серверная модификация позднее
                    {
                        copyRow(srCursor, localDb, tableName);
                        // удаление отменяется локально
                    }
                    else
                    {
                        ContentValues values=new ContentValues();
                        values.put("date_deleted", lcDel);
                        updateRowByUuid(serverDb, tableName, values, uuid);
                    }
                }
                else if(srDel>0) // удаляли на сервере
                {
                    if(srDel<lcMdf)  // модификация локально позднее
                    {
                        copyRow(lcCursor, serverDb, tableName);
                        // удаление отменяется на сервере
                    }
                    else // удаляли на сервере
                    {
                        ContentValues values=new ContentValues();
                        values.put("date_deleted", srDel);
                        updateRowByUuid(localDb, tableName, values, uuid);
                    }
                }
                else if(lcMdf==srMdf) continue; // данные одинаковы
                else if(lcMdf>srMdf) // локально позднее, то обновление на сервере
                {
                    copyRow(lcCursor, serverDb, tableName);
                }
                else  // обновление локально
                {
                    copyRow(srCursor, localDb, tableName);
                }
            }
            if(srCursor!=null)
                srCursor.close();
        }
        if(lcCursor!=null)
            lcCursor.close();

        // Local rows carrying a deletion mark are now removed, while the server rows keep theirs.
        localDb.delete(tableName, "date_deleted is not null", null);

        // Second pass: server rows absent locally are inserted there unless the server marks them
        // deleted.
        lcCursor=serverDb.query(tableName,null,null,null,null,null,null);
        while(lcCursor!=null && lcCursor.moveToNext()) {
            String uuid = lcCursor.getString(lcCursor.getColumnIndex("uuid"));
            Cursor srCursor = localDb.query(tableName, null, "uuid=?",
                    new String[]{uuid}, null, null, null);
            if((srCursor==null || srCursor.getCount()==0)
                    && lcCursor.isNull(lcCursor.getColumnIndex("date_deleted")))
               // чтобы не рисовать удаленное
            {
                localDb.insert(tableName, null, cursorToValues(lcCursor));
            }
            if(srCursor!=null) srCursor.close();
        }
        if(lcCursor!=null) lcCursor.close();
    }

    /**
     * Any error, including a failed open, returns false; the try block closes both streams.
     */
    private static boolean copyFile(File src, File dst)
    {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    /**
     * The copy is written beside the target, which is replaced only once the copy is complete.
     * Failures are shown to the user instead of thrown.
     */
    private static void copyDatabase(Context context, String fromName, String toName)
    {
        try
        {
            File oldDbFile = context.getDatabasePath(fromName);
            File newDbFile = context.getDatabasePath(toName);
            File tmpDbFile = new File(newDbFile.getPath() + ".tmp");

            if (!copyFile(oldDbFile, tmpDbFile))
            {
                throw new Throwable("Fail");
            }
            // The old target is removed first because renameTo does not reliably replace an
            // existing file.
            newDbFile.delete();
            if (!tmpDbFile.renameTo(newDbFile))
            {
                throw new Throwable("Fail");
            }
        }
        catch (Throwable e)
        {
            MessageUtil.showError(context, e.toString());
        }
    }

    /**
     * The helpers are closed before the local file is copied, so the copy of localDbPath that
     * replaces reminder.db holds the merged data.
     */
    void sync(Context context, String localDbPath, String serverDbPath)
    {
        ReminderDatabase lcHelper=new ReminderDatabase(context,localDbPath);
        ReminderDatabase srHelper=new ReminderDatabase(context,serverDbPath);
        localDb=lcHelper.getWritableDatabase();
        serverDb=srHelper.getWritableDatabase();
        syncTable("reminder");
        lcHelper.close();
        srHelper.close();
        ReminderDatabase.openReadable(context).close();
        copyDatabase(context,localDbPath, "reminder.db");
    }
}
