package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, which is not part of this project: the push token, made
 * once and kept for the life of the process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here. Firebase's getToken gives null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
