/*
 * Supplies the backup service with its three database file names. After a restore it merges the
 * temp database as the local side with the backup file as the server side, and the merged result
 * then replaces reminder.db.
 */
package com.dorlavan.reminder.sync;

import app.drivesync.DriveBackupService;

public class SyncService extends DriveBackupService
{

    @Override
    protected void beforeBackup()
    {

    }

    @Override
    protected String getTempDatabaseName()
    {
        return "reminder_local.db";
    }

    @Override
    protected String getDatabaseName()
    {
        return "reminder.db";
    }

    @Override
    protected String getBackupFileName()
    {
        return "reminder_server.db";
    }

    @Override
    protected void onRestored()
    {
        DatabaseSync sync=new DatabaseSync();
        sync.sync(this,getTempDatabaseName(),getBackupFileName());
    }
}
