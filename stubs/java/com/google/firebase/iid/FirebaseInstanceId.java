package com.google.firebase.iid;

/**
 * Stand-in for the push registration service, which is not to be had here: no token is ever
 * issued, so requests carry an empty registration id.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Always empty here, while Firebase's getToken gives null until a token is issued.
     */
    public String getToken() {
        return "";
    }
}
