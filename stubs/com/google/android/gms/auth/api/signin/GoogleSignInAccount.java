// Stand-in for Google sign-in's account (sign-in service not rebuilt): an e-mail and the granted
// scopes, parcelable so it can travel as an intent extra.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Carries only an e-mail and scope strings, so Google's getters for id, id token and profile are
 * absent here.
 */
public class GoogleSignInAccount implements Parcelable {
    private final String email;
    private final ArrayList<String> scopeUris;

    GoogleSignInAccount(String email, List<String> scopeUris) {
        this.email = email;
        this.scopeUris = new ArrayList<>(scopeUris);
    }

    /**
     * A null e-mail makes the Account constructor throw here, whereas Google's getAccount returns
     * null.
     */
    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        Set<Scope> scopes = new HashSet<>();
        for (String uri : scopeUris) scopes.add(new Scope(uri));
        return scopes;
    }

    ArrayList<String> getScopeUris() {
        return scopeUris;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeStringList(scopeUris);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            String email = in.readString();
            ArrayList<String> scopes = new ArrayList<>();
            in.readStringList(scopes);
            return new GoogleSignInAccount(email, scopes);
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
