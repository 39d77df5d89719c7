/*
 * Merges a reminder database with its Drive copy row by row, keyed on uuid, and installs the
 * result as the main database. mergeDatabases first walks the local copy and resolves each row
 * against the server copy by its modified and deleted timestamps. It then drops rows deleted
 * locally and pulls in live server rows missing locally. The merged local copy replaces the main
 * database file through a temporary file, and any failure is reported and surfaces as an
 * IOException.
 */
package com.dorlavan.reminder.sync

import android.content.ContentValues
import android.content.Context

import androidx.work.WorkerParameters

import com.dorlavan.drive_lib.SyncDbDriveWorker

import dbutils.toContentValues
import dbutils.writeTo

import errors.ErrorReporter

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import reminderdb.ReminderDbHelper
import reminderdb.ServerDbHelper

class SyncWorker(context: Context, params: WorkerParameters) :
    SyncDbDriveWorker(context, params) {

    /**
     * These are the three file names returned to SyncDbDriveWorker; the local and server files are
     * temporary copies deleted after each run.
     */
    private val mainDbName: String = "reminder.db"
    private val localDbName: String = "notepadpic_local.db"
    private val serverDbName: String = "reminder_server.db"

    override fun initServerDb() {
        ServerDbHelper(applicationContext, serverDbName).close()
    }

    override fun getLocalDbName(): String {
        return localDbName
    }

    override fun getMainDbName(): String {
        return mainDbName
    }

    override fun getServerDbName(): String {
        return serverDbName
    }

    override fun mergeDatabases() {
        val context = applicationContext
        val localFile = ReminderDbHelper(context, getLocalDbName())
        val serverFile = ReminderDbHelper(context, getServerDbName())
        val local = localFile.writableDatabase
        val server = serverFile.writableDatabase

        // Merging databases

        val localCursor = local.query("reminder", null, null, null, null, null, null)
        while (localCursor?.moveToNext() == true) {
            val uuidAppID = arrayOf(localCursor.getString(localCursor.getColumnIndex("uuid")))

            val localModified = localCursor.getLong(localCursor.getColumnIndex("date_modified"))
            val localDeleted = localCursor.getLong(localCursor.getColumnIndex("date_deleted"))

            val serverCursor = server.query(
                "reminder", null, // columns
                "uuid=?", uuidAppID, null, null, null
            )
            // A uuid missing on the server is copied there as it is; the inner loop then has no
            // rows, so nothing else happens for that uuid.
            if (serverCursor == null || serverCursor.count == 0) {
                server.insert("reminder", null, localCursor.toContentValues())
            }
            while (serverCursor?.moveToNext() == true) {
                val serverModified =
                    serverCursor.getLong(serverCursor.getColumnIndex("date_modified"))
                val serverDeleted =
                    serverCursor.getLong(serverCursor.getColumnIndex("date_deleted"))

                // A date_deleted above zero counts as deleted. Example: local deleted at 500 and
                // server modified at 700, not deleted, so the server row wins and is written back
                // locally. Had the server been modified at 400, the local deletion time would be
                // copied to the server instead.
                when {

                    localDeleted > 0 && serverDeleted > 0 -> {
                        // deleted on both sides, nothing to merge
                    }

                    localDeleted > 0 -> { // local deleted, server not deleted
                        // if server modified after the local deletion then restore locally
                        if (localDeleted < serverModified) {
                            serverCursor.writeTo(local)
                        } else {
                            val contentValues = ContentValues()
                            contentValues.put("date_deleted", localDeleted)
                            server.update(
                                "reminder", contentValues, "uuid = ?",
                                arrayOf(uuidAppID[0])
                            )
                        }
                    }

                    serverDeleted > 0 -> { // server deleted, local not deleted
                        // if local modified after the server deletion then restore on server
                        if (serverDeleted < localModified) {
                            localCursor.writeTo(server)
                        } else {
                            val contentValues = ContentValues()
                            contentValues.put("date_deleted", serverDeleted)
                            local.update(
                                "reminder", contentValues, "uuid = ?",
                                arrayOf(uuidAppID[0])
                            )
                        }
                    }

                    // Neither side is deleted, so the newer date_modified wins; for example, local
                    // 900 against server 800 writes the local row to the server. Equal times leave
                    // both rows unchanged.
                    localModified != serverModified -> {
                        if (localModified > serverModified) {
                            localCursor.writeTo(server)
                        } else {
                            serverCursor.writeTo(local)
                        }
                    }
                }

            }
            serverCursor?.close()
        }
        localCursor?.close()

        // Runs after the first pass has already copied deletion times across. Rows marked deleted
        // are dropped from the local copy only, while the server copy keeps them with date_deleted
        // set.
        local.delete("reminder", "date_deleted is not null", null)


        val serverCursor2 = server.query("reminder", null, null, null, null, null, null)
        // The second pass goes over the server. A uuid absent locally is inserted only when its
        // date_deleted is null, so rows deleted on both sides, removed locally just above, are not
        // brought back.
        while (serverCursor2?.moveToNext() == true) {
            val uuidAppID =
                serverCursor2.getString(serverCursor2.getColumnIndex("uuid"))
            val cursorCheckLocal = local.query(
                "reminder", null,
                "uuid=?", arrayOf(uuidAppID), null, null, null
            )

            if (cursorCheckLocal == null || cursorCheckLocal.count == 0) {

                val notDeleted = serverCursor2.isNull(serverCursor2.getColumnIndex("date_deleted"))
                if (notDeleted) {
                    local.insert("reminder", null, serverCursor2.toContentValues())
                }
            }
            cursorCheckLocal?.close()
        }
        serverCursor2?.close()

        // Both helpers are closed before the local file is read for copying.
        localFile.close()
        serverFile.close()

        // The shared main-database helper is closed before its file is replaced, so no open
        // connection still points at the old file.
        ReminderDbHelper.getInstance(context).close()
        try {
            val targetFile = context.getDatabasePath(getLocalDbName())
            val outputFile = context.getDatabasePath(mainDbName)
            // The merged copy is written next to the main database first, so a failed copy leaves
            // the main database as it was.
            val copyFile = File(outputFile.path + ".tmp")

            try {
                FileInputStream(targetFile).use { inputStream: InputStream ->
                    FileOutputStream(copyFile).use { outStream: OutputStream ->
                        val buffer = ByteArray(1024)
                        var length: Int
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        while (inputStream.read(buffer).also { length = it } > 0) {
                            outStream.write(buffer, 0, length)
                        }
                        outStream.flush()
                    }
                }
            } catch (e: Throwable) {
                // Any read or write error is collapsed into one Throwable, which the outer catch
                // reports and wraps.
                throw Throwable("Fail")
            }
            // Delete the old main database only once the merged one has been copied in full.
            outputFile.delete()
            if (!copyFile.renameTo(outputFile)) throw Throwable("Fail")

        } catch (t: Throwable) {
            // Errors are reported, then rethrown as an IOException, so doWork returns failure
            // without uploading.
            ErrorReporter.report(context, t.toString())
            throw IOException(t)
        }
    }
}
