/*
 * Stand-in for Firebase Remote Config, whose service can't be had here. Its "server" is a
 * properties file on this machine, named by the system property firebase.remoteconfig.file:
 * fetchAndActivate reads it and makes its values the active ones, and fails when it can't be
 * read, keeping the values already active. getString gives "" for a key with no value.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String VALUES_FILE_PROPERTY = "firebase.remoteconfig.file";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private Properties active = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Properties fetched = new Properties();
        try (Reader reader = new FileReader(System.getProperty(VALUES_FILE_PROPERTY, ""))) {
            fetched.load(reader);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(active);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        return active.getProperty(key, "");
    }
}
