package com.belnono.tunnel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The injector's settings, written by the client before it starts the injector, and the version
 * of the servers config in use. Kept in SharedPreferences.
 */
public class ConfigUtil {
    private static ConfigUtil sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private ConfigUtil(Context context) {
        // The application context, so the shared instance never holds on to an activity.
        this.mContext = context.getApplicationContext();
        this.mPrefs = this.mContext.getSharedPreferences("injector_config", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilt when given another application context. Synchronized so concurrent callers share one
     * instance.
     */
    public static synchronized ConfigUtil getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext())
            sInstance = new ConfigUtil(context);
        return sInstance;
    }

    private void put(String key, String value) {
        // apply() writes to disk later, but reads in this process see the new value at once.
        this.mPrefs.edit().putString(key, value).apply();
    }

    public void setServerName(String name) {
        put("ServerName", name);
    }

    public void setCustomPayload(boolean custom) {
        this.mPrefs.edit().putBoolean("CustomPayload", custom).apply();
    }

    public void setServerIP(String ip) {
        put("ServerIP", ip);
    }

    public String getServerIP() {
        return this.mPrefs.getString("ServerIP", "");
    }

    public void setSslPort(String port) {
        put("SslPort", port);
    }

    public String getSslPort() {
        // Ports are kept as strings. The defaults are "443", "1194" and "80" until set.
        return this.mPrefs.getString("SslPort", "443");
    }

    /** The OpenVPN TCP port of the server. */
    public void setSshPort(String port) {
        put("SshPort", port);
    }

    public String getSshPort() {
        return this.mPrefs.getString("SshPort", "1194");
    }

    /** The network's TunnelType: 2 is an HTTP payload through a proxy, 3 is TLS with an SNI host. */
    public void setConnectionType(int type) {
        this.mPrefs.edit().putInt("ConnectionType", type).apply();
    }

    public int getConnectionType() {
        // 2 when never set.
        return this.mPrefs.getInt("ConnectionType", 2);
    }

    public void setSni(String sni) {
        put("Sni", sni);
    }

    public String getSni() {
        return this.mPrefs.getString("Sni", "");
    }

    public void setPayload(String payload) {
        put("Payload", payload);
    }

    public String getPayload() {
        return this.mPrefs.getString("Payload", "");
    }

    public void setProxy(String proxy) {
        put("Proxy", proxy);
    }

    public String getProxy() {
        return this.mPrefs.getString("Proxy", "");
    }

    public void setProxyPort(String port) {
        put("ProxyPort", port);
    }

    public String getProxyPort() {
        return this.mPrefs.getString("ProxyPort", "80");
    }

    public void setConfigVersion(String version) {
        put("ConfigVersion", version);
    }

    /** The saved version, else the Version of the bundled Servers.js. */
    public String getConfigVersion() {
        // Once set, the saved version wins over the bundled file.
        String version = this.mPrefs.getString("ConfigVersion", null);
        if (version != null)
            return version;
        try (InputStream is = this.mContext.getAssets().open("Servers.js")) {
            // The "\\A" delimiter reads the whole asset as one token. Any failure, such as no
            // asset, an empty file, bad JSON or no Version, gives "".
            return new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next()).getString("Version");
        } catch (Exception e) {
            return "";
        }
    }
}
