// Stand-in for Firebase's InstanceIdResult (a registration with Google's server, not reachable here): holds the token.
package com.google.firebase.iid;

public final class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
