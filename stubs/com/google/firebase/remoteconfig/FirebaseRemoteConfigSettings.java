/*
 * Stand-in for Firebase Remote Config's settings. The stand-in fetches from a local file, so the
 * minimum fetch interval that the app asks for throttles nothing and is not kept.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
