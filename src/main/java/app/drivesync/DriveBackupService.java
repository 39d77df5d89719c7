package app.drivesync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A service that syncs the app database with the Drive app data folder.
 * All Drive requests run one after another on a single-thread executor.
 */
public abstract class DriveBackupService extends Service {
    /**
     * One thread keeps the list, download, delete and upload requests from overlapping, and runs
     * them in the order they were submitted.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private com.google.api.services.drive.Drive drive;
    /**
     * Any failed Drive task broadcasts its message, deletes the local copies and stops the
     * service.
     */
    private OnFailureListener failureListener = e -> broadcastError(e.toString());

    /**
     * Copy {@code srcDbFile} to {@code dbDestName}, replacing the existing
     * {@code dbDestName}.
     */
    public static void copyDatabase(Context ctx, String srcDbFile,
                                    String dbDestName) throws IOException {
        File srcDbPath = ctx.getDatabasePath(srcDbFile);
        File destDbPath = ctx.getDatabasePath(dbDestName);
        // delete the old copy so a new one can be written
        destDbPath.delete();
        try (InputStream input = new FileInputStream(srcDbPath);
             OutputStream output = new FileOutputStream(destDbPath)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file. Copying in 1 KB chunks keeps memory use flat for large
            // databases.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
        }
    }

    /**
     * Delete a file from drive, then upload the local backup.
     */
    private void deleteDriveFile(String fileId) {
        // The upload starts only after the remote delete succeeds. A failed delete goes to
        // failureListener, and nothing is uploaded.
        Task<Void> task = Tasks.call(mExecutor, () -> {
            drive.files().delete(fileId).execute();
            return null;
        });
        task.addOnFailureListener(failureListener);
        task.addOnSuccessListener(v -> this.uploadDatabase());
    }

    /**
     * Downloads the backup file from Drive into the local backup database
     * file, restores it and then deletes the remote file.
     */
    private void downloadFile(final String fileId) {
        File localFile = new File(getDatabasePath(getBackupFileName()).getPath());
        // Removes any stale local backup before the downloaded copy is written.
        localFile.delete();
        // Download the file content on the executor.
        Tasks.call(mExecutor, () -> {
            try (FileOutputStream out = new FileOutputStream(localFile)) {
                drive.files().get(fileId).executeMediaAndDownloadTo(out);
                out.flush();
            }
            broadcastProgress();
            // This runs on the executor thread, after the downloaded file has been fully written
            // and closed.
            onRestored();
            broadcastProgress();
            // This is queued on the same single thread, so the delete starts only after this task
            // returns.
            deleteDriveFile(fileId);
            return null;
        }).addOnFailureListener(failureListener);
    }

    /**
     * Broadcast an error, delete the local files, then stop the service.
     */
    private void broadcastError(String error) {
        // These action strings must match the filters of the receivers that listen for them.
        Intent intent = new Intent("intent_filter.receiver.error");
        intent.putExtra("intent_filter.receiver.error.extra", error);
        sendBroadcast(intent);
        // Local temp and backup files are removed on every error, so the next sync starts without
        // leftovers.
        deleteLocalFiles();
        stopSelf();
    }

    /**
     * Uploads the local backup database file to the Drive app data folder.
     * If no local backup file exists, {@link #onRestored()} is called first.
     */
    private void uploadDatabase() {
        // The backup file is read below, so it must exist once onRestored and beforeBackup have
        // run.
        if (!getDatabasePath(getBackupFileName()).exists()) {
            onRestored();
        }

        beforeBackup();

        // ByteArrayContent takes a byte array, so the whole backup is held in memory.
        ByteArrayOutputStream fileContentStream = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(getDatabasePath(getBackupFileName()))) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                fileContentStream.write(buffer, 0, length);
            }
            fileContentStream.flush();
            fileContentStream.close();
        } catch (Throwable e) {
            broadcastError(e.toString());
            return;
        }
        com.google.api.client.http.ByteArrayContent gcs = new com.google.api.client.http.ByteArrayContent("", fileContentStream.toByteArray());


        Task<String> task = Tasks.call(mExecutor, () -> {
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList("appDataFolder"))
                    .setName(getBackupFileName());
            com.google.api.services.drive.model.File googleFile = drive.files().create(metadata, gcs).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
        task.addOnFailureListener(failureListener);
        // Local copies are deleted only after Drive has returned the new file.
        task.addOnSuccessListener(resultId -> {
            broadcastProgress();
            deleteLocalFiles();
            sendBroadcast(new Intent("intent_filter.receiver.success"));
            stopSelf();
        });
    }

    /**
     * A helper method to broadcast backup progress.
     */
    private void broadcastProgress() {
        sendBroadcast(new Intent("intent_filter.receiver.progress"));
    }

    private void deleteLocalFiles() {
        getDatabasePath(getTempDatabaseName()).delete();
        getDatabasePath(getBackupFileName()).delete();

    }

    protected abstract void beforeBackup();

    protected abstract String getTempDatabaseName();

    protected abstract String getDatabaseName();

    protected abstract String getBackupFileName();

    /**
     * Copies the database to the temporary database, then restores from an
     * existing Drive backup or uploads a new one.
     */
    public void sync() {
        try {
            // The live database is copied to the temp name before any network work starts.
            copyDatabase(this, getDatabaseName(), getTempDatabaseName());
        } catch (IOException e) {
            broadcastError(e.toString());
            return;
        }
        broadcastProgress();

        Task<FileList> task = Tasks.call(mExecutor, () ->
                drive.files().list()
                        .setQ("name = '" + getBackupFileName() + "'")
                        .setSpaces("appDataFolder")
                        // request only the id and name fields
                        .setFields("files(id, name)")
                        .execute());
        task.addOnFailureListener(failureListener);
        task.addOnSuccessListener(list -> {
            // If several files share the name, only the first one returned is used.
            if (list.getFiles().size() != 0) {
                downloadFile(list.getFiles().get(0).getId());
            } else {
                this.uploadDatabase();
            }
            broadcastProgress();
        });
    }

    protected abstract void onRestored();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the sync on a background thread with the account passed in the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread. The database copy and Drive setup are moved off
        // it.
        new Thread(() -> {
            broadcastProgress();
            GoogleSignInAccount account =
                    intent.getParcelableExtra("intent_extra_sync_account");
            if (account != null) {
                drive = DriveSignIn.createDriveService(this, account);
                sync();
            } else {
                // A missing account is reported with a null error extra.
                broadcastError(null);
            }
        }).start();
        // The service is not restarted by the system if it is killed mid-sync.
        return START_NOT_STICKY;
    }


}
