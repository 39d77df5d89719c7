/*
 * Signs a user in to Google with the Drive app-data scope on behalf of an activity and reports the
 * account through a Listener. It also builds a Drive client, registers a receiver for sync
 * broadcasts, checks connectivity and starts a sync service. signIn either reports a cached
 * account that already has the scope or launches the sign-in screen with request code 20. The host
 * activity must forward that result's code and data to onSignInResult, which reports success or
 * error to the listener. The same scope string is used in the sign-in options, the cached-account
 * check and the Drive credential.
 */
package app.drivesync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.drive.Drive;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class DriveSignIn {

    /**
     * Callbacks for the sign-in outcome; onError gets null when the result code was not OK, and
     * the exception's toString when reading the account from the result failed.
     */
    public interface Listener {
        void onSignedIn(GoogleSignInAccount account);
        void onError(String e);
    }

    private Listener listener;
    /**
     * Held weakly, so this object does not by itself keep the activity from being collected;
     * signIn and startSyncService read it through get().
     */
    private WeakReference<Activity> activityRef;

    public DriveSignIn(Activity activity, Listener listener) {
        this.listener = listener;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Builds a Drive client whose OAuth2 credential covers only the app-data scope and acts as the
     * given account, using the java.net HTTP transport and Gson for JSON.
     */
    static Drive createDriveService(Context context, GoogleSignInAccount account) {
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(context,
                        Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(account.getAccount());

        return new Drive.Builder(
                new NetHttpTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                credential).build();
    }

    /**
     * Subscribes the receiver to the progress, success and error actions in one filter; under
     * Android's rules the caller must unregister it later.
     */
    public static void registerSyncReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_filter.receiver.progress");
        filter.addAction("intent_filter.receiver.success");
        filter.addAction("intent_filter.receiver.error");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Returns false when there is no connectivity service. On Q and above it checks whether the
     * active network has a Wi-Fi, cellular or Ethernet transport. Below Q it uses the deprecated
     * NetworkInfo connected state.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
            return networkCapabilities != null && (
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        else {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    /**
     * Also used by SyncActivity to sign out, so both sign-in and sign-out use a client built from
     * the same options.
     */
    static GoogleSignInOptions buildSignInOptions() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        return builder.build();
    }

    public void signIn() {
        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(activityRef.get());
        // A cached account is only reported if it was granted the app-data scope; otherwise the
        // user is prompted again to grant it.
        if (account != null && account.getGrantedScopes().
                contains(new Scope("https://www.googleapis.com/auth/drive.appdata"))) {
            this.listener.onSignedIn(account);
        } else {
            GoogleSignInClient signInClient =
                    com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activityRef.get(), buildSignInOptions());
            // The outcome arrives in the activity's onActivityResult under request code 20 and
            // must be passed on to onSignInResult.
            activityRef.get().startActivityForResult(signInClient.getSignInIntent(), 20);
        }
    }

    public void onSignInResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The task may finish later, so the listener can be called after this method returns.
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            task.addOnSuccessListener(account -> listener.onSignedIn(account));
            task.addOnFailureListener(e -> listener.onError(e.toString()));
        }
        else this.listener.onError(null);
    }

    public void startSyncService(GoogleSignInAccount account, Class serviceClass) {
        Intent intent = new Intent(activityRef.get(), serviceClass);
        // The account goes into the intent as a Parcelable extra; the started service must read it
        // under this same key.
        intent.putExtra("intent_extra_sync_account", account);
        activityRef.get().startService(intent);
    }

}
