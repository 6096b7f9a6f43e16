package com.belnono.tunnel.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.net.tunnel.proxy.R;

import com.belnono.tunnel.service.InjectorService;
import com.belnono.tunnel.service.OpenVPNService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

import net.openvpn.openvpn.PrefUtil;
import net.openvpn.openvpn.ProxyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity side of the VPN: binds OpenVPNService and InjectorService, reads the service's
 * state, sends it intents, and holds the helpers the client screen shares.
 */
public abstract class OpenVPNClientBase extends AppCompatActivity implements OpenVPNService.EventReceiver, InjectorService.InjectorListener {
    private static final String TAG = "OpenVPNClientBase";
    private static final String PREFIX = OpenVPNService.PREFIX;

    public interface EpkiPost {
        void post_dispatch(String alias);
    }

    protected InjectorService mInjector;
    private OpenVPNService mBoundService;
    private boolean mIsBound;
    private boolean mInjectorBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((OpenVPNService.LocalBinder) service).getService();
            mBoundService.client_attach(OpenVPNClientBase.this);
            post_bind();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    private final ServiceConnection mInjectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mInjector = ((InjectorService.LocalBinder) service).getService();
            mInjector.setListener(OpenVPNClientBase.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mInjector = null;
        }
    };

    protected void post_bind() {
    }

    protected void doBindService() {
        this.mIsBound = bindService(new Intent(this, OpenVPNService.class), this.mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void doUnbindService() {
        if (this.mIsBound) {
            if (this.mBoundService != null)
                this.mBoundService.client_detach(this);
            unbindService(this.mConnection);
            this.mBoundService = null;
            this.mIsBound = false;
        }
    }

    protected void dobindInjector() {
        this.mInjectorBound = bindService(new Intent(this, InjectorService.class), this.mInjectorConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindInjector() {
        if (this.mInjectorBound) {
            unbindService(this.mInjectorConnection);
            this.mInjector = null;
            this.mInjectorBound = false;
        }
    }

    /** Called by the injector once it listens; the client overrides it to connect. */
    @Override
    public void startOpenVPN() {
        android.util.Log.d(TAG, "injector ready");
    }

    public OpenVPNService getOpenVPNService() {
        return this.mBoundService;
    }

    protected boolean is_active() {
        return this.mBoundService != null && this.mBoundService.is_active();
    }

    protected OpenVPNService.EventMsg get_last_event() {
        return this.mBoundService != null ? this.mBoundService.get_last_event() : null;
    }

    protected OpenVPNService.EventMsg get_last_event_prof_manage() {
        return this.mBoundService != null ? this.mBoundService.get_last_event_prof_manage() : null;
    }

    protected OpenVPNService.ProfileList profile_list() {
        return this.mBoundService != null ? this.mBoundService.get_profile_list() : null;
    }

    protected OpenVPNService.Profile current_profile() {
        return this.mBoundService != null ? this.mBoundService.get_current_profile() : null;
    }

    protected OpenVPNService.ConnectionStats get_connection_stats() {
        return this.mBoundService != null ? this.mBoundService.get_connection_stats() : null;
    }

    protected ProxyList get_proxy_list() {
        return this.mBoundService != null ? this.mBoundService.get_proxy_list() : null;
    }

    private Intent service_intent(String action) {
        return new Intent(this, OpenVPNService.class).setAction(PREFIX + action);
    }

    protected void submitConnectIntent(String profile, String server, String proto, String ipv6, String timeout,
                                       String username, String password, boolean cache_password,
                                       String pk_password, String response,
                                       String epki_alias, String compression_mode,
                                       String proxy_name, String proxy_username, String proxy_password,
                                       boolean proxy_allow_creds_dialog, String gui_version) {
        startService(service_intent("CONNECT")
                .putExtra(PREFIX + "PROFILE", profile)
                .putExtra(PREFIX + "SERVER", server)
                .putExtra(PREFIX + "PROTO", proto)
                .putExtra(PREFIX + "IPv6", ipv6)
                .putExtra(PREFIX + "TIMEOUT", timeout)
                .putExtra(PREFIX + "USERNAME", username)
                .putExtra(PREFIX + "PASSWORD", password)
                .putExtra(PREFIX + "CACHE_PASSWORD", cache_password)
                .putExtra(PREFIX + "PK_PASSWORD", pk_password)
                .putExtra(PREFIX + "RESPONSE", response)
                .putExtra(PREFIX + "EPKI_ALIAS", epki_alias)
                .putExtra(PREFIX + "COMPRESSION_MODE", compression_mode)
                .putExtra(PREFIX + "PROXY_NAME", proxy_name)
                .putExtra(PREFIX + "PROXY_USERNAME", proxy_username)
                .putExtra(PREFIX + "PROXY_PASSWORD", proxy_password)
                .putExtra(PREFIX + "PROXY_ALLOW_CREDS_DIALOG", proxy_allow_creds_dialog)
                .putExtra(PREFIX + "GUI_VERSION", gui_version));
    }

    protected void submitDisconnectIntent(boolean stop_service) {
        startService(service_intent("DISCONNECT").putExtra(PREFIX + "STOP", stop_service));
    }

    protected void submitDeleteProfileIntentWithConfirm(final String profile_name) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_profile_confirm_title)
                .setMessage(profile_name)
                .setPositiveButton(R.string.delete_profile_confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startService(service_intent("DELETE_PROFILE").putExtra(PREFIX + "PROFILE", profile_name));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void submitRenameProfileIntent(String profile_name, String new_profile_name) {
        startService(service_intent("RENAME_PROFILE")
                .putExtra(PREFIX + "PROFILE", profile_name)
                .putExtra(PREFIX + "NEW_PROFILE", new_profile_name));
    }

    /** Asks the service for a UI reset event; when reflect is set, it comes back marked as this client's own. */
    protected void gen_ui_reset_event(boolean reflect) {
        if (this.mBoundService != null)
            this.mBoundService.gen_ui_reset_event(reflect ? this : null);
    }

    /** A pinned launcher shortcut that starts the client and connects the profile. */
    protected void createConnectShortcut(String profile_name, String label) {
        Intent intent = new Intent(this, OpenVPNClient.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(PREFIX + "AUTOSTART_PROFILE_NAME", profile_name);
        ShortcutManagerCompat.requestPinShortcut(this, new ShortcutInfoCompat.Builder(this, "connect:" + profile_name)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(this, R.drawable.ic_app_icon))
                .setIntent(intent)
                .build(), null);
    }

    protected void ok_dialog(String title, String message) {
        ok_dialog(title, message, null);
    }

    protected void ok_dialog(String title, String message, final Runnable on_dismiss) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        if (on_dismiss != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    on_dismiss.run();
                }
            });
        }
        dialog.show();
    }

    protected String resString(int res_id) {
        return getResources().getString(res_id);
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Seconds as H:MM:SS. */
    protected String render_duration(int seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    protected String get_gui_version(String name) {
        try {
            return String.format("%s %s", name, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }

    /** Defaults for the connection settings do_connect sends. */
    protected void init_default_preferences(PrefUtil prefs) {
        String[][] defaults = {{"vpn_proto", "adaptive"}, {"ipv6", "default"}, {"conn_timeout", "30"}, {"compression_mode", "yes"}};
        for (String[] d : defaults) {
            if (prefs.get_string(d[0]) == null)
                prefs.set_string(d[0], d[1]);
        }
    }

    /** The servers config: files/Servers.js once written (custom tweak, update), else the bundled one. */
    protected JSONObject getJSONObject() throws JSONException {
        File file = new File(getFilesDir(), "Servers.js");
        try (InputStream is = file.exists() ? new FileInputStream(file) : getAssets().open("Servers.js")) {
            return new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new JSONException("Servers.js: " + e.getMessage());
        }
    }

    protected JSONArray getServersArray() throws JSONException {
        return getJSONObject().getJSONArray("Servers");
    }

    protected JSONArray getNetworksArray() throws JSONException {
        return getJSONObject().getJSONArray("Networks");
    }

    protected JSONArray getSSLNetworks() throws JSONException {
        return getJSONObject().getJSONArray("SSLNetworks");
    }

    /** Starts the file chooser; its result carries RESULT_PATH. */
    protected void raise_file_selection_dialog(int request_code, int title_res_id) {
        startActivityForResult(new Intent(this, FileDialog.class)
                .putExtra(FileDialog.TITLE, resString(title_res_id))
                .putExtra(FileDialog.START_PATH, Environment.getExternalStorageDirectory().getPath()), request_code);
    }

    /** Hands a PKCS#12 file to the system's key store installer. */
    protected void import_pkcs12(String path) {
        try {
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_PKCS12, Files.readAllBytes(new File(path).toPath()));
            startActivity(intent);
        } catch (IOException e) {
            showToast("Import PKCS#12 Error: " + e.getMessage());
        }
    }

    /**
     * A profile that signs through an external key gets its key alias chosen once from the system's
     * key chain; the alias (or null) is then handed to post.
     */
    protected void resolveExternalPkiAlias(final OpenVPNService.Profile profile, final EpkiPost post) {
        if (profile == null || !profile.need_external_pki() || profile.get_epki_alias() != null) {
            post.post_dispatch(profile != null ? profile.get_epki_alias() : null);
            return;
        }
        KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {
            @Override
            public void alias(final String alias) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profile.set_epki_alias(alias);
                        post.post_dispatch(alias);
                    }
                });
            }
        }, null, null, null, -1, null);
    }
}
