package net.openvpn.openvpn;

import android.content.SharedPreferences;

/**
 * Saved passwords, one per type ("pk" for the private key, "auth" for the account) and profile.
 */
public class PasswordUtil {
    private final SharedPreferences mSettings;

    public PasswordUtil(SharedPreferences settings) {
        this.mSettings = settings;
    }

    /**
     * Type "auth" and profile "office" give the key "pwd.auth.office".
     */
    private static String key(String type, String profile) {
        return String.format("pwd.%s.%s", type, profile);
    }

    public String get(String type, String profile) {
        // Null when nothing is saved for this type and profile.
        return this.mSettings.getString(key(type, profile), null);
    }

    public void set(String type, String profile, String password) {
        // apply writes to disk in the background, but reads see the new value at once.
        this.mSettings.edit().putString(key(type, profile), password).apply();
    }

    public void remove(String type, String profile) {
        this.mSettings.edit().remove(key(type, profile)).apply();
    }
}
