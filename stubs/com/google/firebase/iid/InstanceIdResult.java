/*
 * Stand-in for Firebase's InstanceIdResult (the real one carries the registration token issued by
 * Google's servers): carries the install's token made by FirebaseInstanceId.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
