// Stand-in for Google sign-in's options (sign-in service not rebuilt): the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps only scope strings, and its Builder has no no-argument constructor and no id-token or
 * server-auth-code requests, unlike Google's.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton("profile"));

    private final Set<String> scopeUris;

    private GoogleSignInOptions(Set<String> scopeUris) {
        this.scopeUris = scopeUris;
    }

    ArrayList<String> getScopeUris() {
        return new ArrayList<>(scopeUris);
    }

    public static final class Builder {
        private final Set<String> scopeUris = new LinkedHashSet<>();

        public Builder(GoogleSignInOptions options) {
            scopeUris.addAll(options.scopeUris);
        }

        public Builder requestEmail() {
            scopeUris.add("email");
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            scopeUris.add(scope.getScopeUri());
            for (Scope s : scopes) scopeUris.add(s.getScopeUri());
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopeUris));
        }
    }
}
