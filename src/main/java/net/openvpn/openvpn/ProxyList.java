package net.openvpn.openvpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named HTTP proxies, at most one of them enabled, saved as proxies.json in the files folder:
 * {"enabled": name, "proxies": [{"name", "host", "port", "username", "password"}]}.
 * The lists that the UI shows begin with the "None" entry.
 */
public class ProxyList {
    public static final String NONE = "None";
    public static final String FILE_NAME = "proxies.json";

    public static class Item {
        public String name;
        public String host;
        public String port;
        public String username;
        public String password;
    }

    private final File mFile;
    /**
     * Keeps the file's order for name lists and for save. A repeated name keeps its first position
     * but the later entry's fields.
     */
    private final Map<String, Item> mItems = new LinkedHashMap<>();
    private String mEnabled;

    public ProxyList(Context context) {
        this.mFile = new File(context.getFilesDir(), FILE_NAME);
        load();
    }

    private void load() {
        // No file leaves an empty list with no proxy enabled.
        if (!this.mFile.exists())
            return;
        try {
            // A read or parse error is logged and ends the load there. Items read before a bad
            // entry stay, and none is enabled.
            JSONObject obj = new JSONObject(new String(Files.readAllBytes(this.mFile.toPath()), "UTF-8"));
            JSONArray arr = obj.optJSONArray("proxies");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                Item item = new Item();
                // name and host are required; port is kept as text and defaults to "8080".
                item.name = p.getString("name");
                item.host = p.getString("host");
                item.port = p.optString("port", "8080");
                item.username = p.optString("username", null);
                item.password = p.optString("password", null);
                this.mItems.put(item.name, item);
            }
            // Runs after the items are in, so an enabled name that matches no item becomes null.
            set_enabled(obj.optString("enabled", null));
        } catch (IOException | JSONException e) {
            android.util.Log.e("ProxyList", "cannot read " + this.mFile, e);
        }
    }

    public void save() {
        // The file is rewritten in full on each save.
        try (OutputStream os = new FileOutputStream(this.mFile)) {
            JSONArray arr = new JSONArray();
            for (Item item : this.mItems.values()) {
                arr.put(new JSONObject().put("name", item.name).put("host", item.host).put("port", item.port)
                        .putOpt("username", item.username).putOpt("password", item.password));
            }
            // putOpt leaves "enabled" out when no proxy is enabled. It also leaves out null
            // credentials, which load reads back as null.
            JSONObject obj = new JSONObject().put("proxies", arr).putOpt("enabled", this.mEnabled);
            os.write(obj.toString(2).getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            android.util.Log.e("ProxyList", "cannot save " + this.mFile, e);
        }
    }

    public int size() {
        return this.mItems.size();
    }

    public Item get(String name) {
        return name != null ? this.mItems.get(name) : null;
    }

    /**
     * Null and "None" both mean no proxy.
     */
    public boolean is_none(String name) {
        return name == null || NONE.equals(name);
    }

    /**
     * "None" comes first when asked for, then the names in map order.
     */
    public String[] get_name_list(boolean include_none) {
        List<String> names = new ArrayList<>();
        if (include_none)
            names.add(NONE);
        names.addAll(this.mItems.keySet());
        return names.toArray(new String[0]);
    }

    /**
     * Returns null when none is enabled and include_none is false.
     */
    public String get_enabled(boolean include_none) {
        if (this.mEnabled == null && include_none)
            return NONE;
        return this.mEnabled;
    }

    public void set_enabled(String name) {
        // Only a listed name can be enabled; any other name, null included, clears the choice.
        this.mEnabled = this.mItems.containsKey(name) ? name : null;
    }

    /**
     * Removing the enabled proxy also clears the choice. Changes reach the file only on save().
     */
    public void remove(String name) {
        this.mItems.remove(name);
        if (name != null && name.equals(this.mEnabled))
            this.mEnabled = null;
    }

    public boolean has_saved_creds(String name) {
        Item item = get(name);
        // True if either the user name or the password is held.
        return item != null && (item.username != null || item.password != null);
    }

    /**
     * Clears them in memory only; save() writes the change.
     */
    public void forget_creds(String name) {
        Item item = get(name);
        if (item != null) {
            item.username = null;
            item.password = null;
        }
    }
}
