package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's GetTokenResult: an ID token of the signed-in account. */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
