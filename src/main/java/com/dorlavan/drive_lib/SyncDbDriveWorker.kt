/*
 * Syncs a local database with a copy kept on Drive as a background worker. Subclasses supply the
 * three database file names and the init and merge steps. doWork runs these steps in a fixed order
 * on the IO dispatcher: copy main to local, download the server copy, set up a server file if none
 * exists, merge, upload, then report progress 100. Only an IOException becomes a failure result
 * carrying an "error" entry.
 */
package com.dorlavan.drive_lib

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.google.gson.Gson

import drivesync.DriveAccount
import drivesync.DriveHelper

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SyncDbDriveWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    abstract fun getLocalDbName(): String
    abstract fun getServerDbName(): String
    abstract fun getMainDbName(): String
    abstract fun initServerDb()

    abstract fun mergeDatabases()

    private val driveHelper: DriveHelper

    init {
        // Requires the account as JSON under drive_account_extra in the input data; a missing
        // value throws here, before doWork ever runs.
        val account = inputData.getString("drive_account_extra")!!

        driveHelper = DriveHelper(context, Gson().fromJson(account, DriveAccount::class.java))
    }

    override suspend fun doWork(): Result {
        return try {
            withContext(Dispatchers.IO) {
                copyDatabase(getMainDbName(), getLocalDbName())

                driveHelper.downloadCopyDb(
                    getMainDbName(),
                    applicationContext.getDatabasePath(getLocalDbName()),
                    getMainDbName(),
                    getServerDbName(),
                    deleteIfNotFound = true
                )

                // If no server file exists at this path after the download, the subclass sets one
                // up before merging.
                if (!File(applicationContext.getDatabasePath(getServerDbName()).toString()).exists()) {
                    initServerDb()
                }

                mergeDatabases()

                driveHelper.uploadMainFile(
                    getServerDbName(),
                    getMainDbName(),
                    getMainDbName()
                )

                updateProgress(100)
            }

            Result.success()
        } catch (e: IOException) {
            Result.failure(
                workDataOf("error" to e.toString())
            )
        } finally {
            // Runs on success and on failure alike, so the temporary local and server copies never
            // outlive a sync; the main database is not touched here.
            applicationContext.getDatabasePath(getLocalDbName()).delete()
            applicationContext.getDatabasePath(getServerDbName()).delete()
        }
    }

    private fun copyDatabase(fromName: String, toName: String) {
        // copyTo does not overwrite by default, so a copy left over from an earlier run must be
        // deleted first or the copy would throw.
        applicationContext.getDatabasePath(toName).delete()
        val dbPath = applicationContext.getDatabasePath(fromName)
        val backupDBPath = applicationContext.getDatabasePath(toName)
        dbPath.copyTo(backupDBPath)
    }

    private fun updateProgress(progress: Int) =
        setProgressAsync(workDataOf("progress" to progress))
}
