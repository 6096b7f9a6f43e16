package net.openvpn.openvpn;

import android.content.SharedPreferences;

/**
 * Preference access for the client. The _by_profile forms keep one value per profile name, under
 * the key "profile-name.key".
 */
public class PrefUtil {
    private final SharedPreferences mSettings;

    public PrefUtil(SharedPreferences settings) {
        this.mSettings = settings;
    }

    /**
     * Profile "a.b" with key "c" and profile "a" with key "b.c" both give "a.b.c", so the two
     * pairs share one value.
     */
    private static String key_by_profile(String profile, String key) {
        return String.format("%s.%s", profile, key);
    }

    public String get_string(String key) {
        // Null when the key is absent.
        return this.mSettings.getString(key, null);
    }

    public void set_string(String key, String value) {
        // apply writes in the background, but readers see the new value at once.
        this.mSettings.edit().putString(key, value).apply();
    }

    /**
     * default_value is returned only when the key is absent.
     */
    public boolean get_boolean(String key, boolean default_value) {
        return this.mSettings.getBoolean(key, default_value);
    }

    public void set_boolean(String key, boolean value) {
        this.mSettings.edit().putBoolean(key, value).apply();
    }

    public String get_string_by_profile(String profile, String key) {
        return get_string(key_by_profile(profile, key));
    }

    public void set_string_by_profile(String profile, String key, String value) {
        set_string(key_by_profile(profile, key), value);
    }

    public boolean get_boolean_by_profile(String profile, String key, boolean default_value) {
        return get_boolean(key_by_profile(profile, key), default_value);
    }

    public void set_boolean_by_profile(String profile, String key, boolean value) {
        set_boolean(key_by_profile(profile, key), value);
    }
}
