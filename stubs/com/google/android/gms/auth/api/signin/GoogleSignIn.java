// Stand-in for Google sign-in (sign-in service not rebuilt). It keeps the signed-in account in the
// app's preferences. The sign-in's result intent names the chosen account under
// AccountManager.KEY_ACCOUNT_NAME and is granted the scopes its sign-in intent asked for.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "scopes";
    private static final String PREFS = "google_sign_in";
    /** The application whose preferences keep the account; set by the calls that take a context. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("email", null);
        if (email == null) return null;
        return new GoogleSignInAccount(email, new ArrayList<>(prefs.getStringSet("scopes", new HashSet<>())));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        prefs(activity);
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        ArrayList<String> scopes = data.getStringArrayListExtra(EXTRA_SCOPES);
        GoogleSignInAccount account = new GoogleSignInAccount(email, scopes == null ? new ArrayList<>() : scopes);
        // The account is saved only if an earlier call that takes a context has set appContext, so
        // without one, getLastSignedInAccount still returns null; the library's sign-in keeps the
        // account either way.
        if (appContext != null) {
            Set<String> scopeSet = new HashSet<>(account.getScopeUris());
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("email", email).putStringSet("scopes", scopeSet).apply();
        }
        return Tasks.forResult(account);
    }

    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }
}
