package com.google.firebase.iid;

import java.util.UUID;

// Plain stand-in of Google's push-token service (firebase-iid needs Google's servers): the token is made once and kept.
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return TOKEN;
    }
}
