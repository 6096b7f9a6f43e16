package com.belnono.tunnel.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.net.tunnel.proxy.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.suke.widget.SwitchButton;
import com.belnono.tunnel.adapter.Adapter;
import com.belnono.tunnel.core.ConfigParser;
import com.belnono.tunnel.core.Connection;
import com.belnono.tunnel.core.PasswordCache;
import com.belnono.tunnel.core.VpnProfile;
import com.belnono.tunnel.helper.GeneratorHelper;
import com.belnono.tunnel.json.JsonManager;
import com.belnono.tunnel.service.InjectorService;
import com.belnono.tunnel.service.OpenVPNService;
import com.belnono.tunnel.utils.AppRemote;
import com.belnono.tunnel.utils.ConfigUtil;
import com.belnono.tunnel.utils.ExceptionHandler;
import com.belnono.tunnel.utils.ExpireDate;
import com.belnono.tunnel.utils.StatisticsGraphData;
import com.belnono.tunnel.view.CircleProgressBar;
import com.belnono.tunnel.view.FlipShareView;
import com.belnono.tunnel.view.ShareItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;
import net.openvpn.openvpn.ProxyList;
import net.openvpn.openvpn.SpinUtil;
import net.openvpn.openvpn.XMLRPC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenVPNClient extends OpenVPNClientBase implements JsonManager.ServerUpdate.OnUpdateListener, GeneratorHelper.GeneratorListener, ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener, ExpireDate.ExpireDateListener {
    public static String PASSWORD = "VPN_PASSWORD";
    private static final int REQUEST_IMPORT_PKCS12 = 3;
    private static final int REQUEST_IMPORT_PROFILE = 2;
    private static final int REQUEST_VPN_ACTOR_RIGHTS = 1;
    private static final boolean RETAIN_AUTH = false;
    public static String SELECTED_NETWORK = "SELECTED_NETWORK";
    public static String SELECTED_PROFILE = "SELECTED_PROFILE";
    private static final int S_BIND_CALLED = 1;
    private static final int S_ONSTART_CALLED = 2;
    private static final String TAG = "OpenVPNClient";
    private static final int UIF_PROFILE_SETTING_FROM_SPINNER = 262144;
    private static final int UIF_REFLECTED = 131072;
    private static final int UIF_RESET = 65536;
    private static final boolean UI_OVERLOADED = false;
    public static String USERNAME = "VPN_USERNAME";
    private TextView RainbowText;
    private String autostart_profile_name;
    private Button button;
    private View button_group;
    private TextView bytes_in_view;
    private TextView bytes_out_view;
    private TextView challenge_view;
    private View conn_details_group;
    private Button connect_button;
    private View cr_group;
    private FinishOnConnect delayed_finish_on_connect = FinishOnConnect.DISABLED;
    private TextView details_more_less;
    private Button disconnect_button;
    private EditText email;
    private TextView duration_view;
    private SharedPreferences.Editor editor;
    private FinishOnConnect finish_on_connect = FinishOnConnect.DISABLED;
    private View graph;
    private View info_group;
    private boolean is1stOpen;
    private boolean last_active = false;
    private TextView last_pkt_recv_view;

    private AdView mAdView;
    private ConfigUtil mConfigUtil;
    private TextView mConfigVersion;
    private MenuItem mCustomTweak;
    private EditText mCustomTweakEdit;
    private InterstitialAd mInterstitialAd;
    private TextView mExpireDate;
    private int mRandomServerIndex;
    private StatisticsGraphData.DataTransferStats mStatisticGraphDataStats;
    private SwitchButton switchButton;
    private TextView notice;
    private CircleProgressBar progress;
    private View[] textgroups;
    private TextView[] textviews;
    public List<JSONObject> listNetwork;
    private ImageButton profile_edit;
    private View profile_group;
    private ScrollView main_scroll_view;
    private View server_group;
    private SharedPreferences myPrefs;
    private Spinner network_spin;
    private Spinner profile_spin;
    private Adapter.NetworkAdapter networkAdapter;

    private enum ProfileSource {
        UNDEF,
        SERVICE,
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0
    }

    private CheckBox password_save_checkbox;
    private CheckBox pk_password_save_checkbox;
    private Spinner proxy_spin;
    private Spinner server_spin;
    private View stats_expansion_group;
    private View stats_group;
    private ImageView status_icon_view;
    private TextView status_view;
    private ProgressBar progress_bar;
    private ImageButton proxy_edit;
    private View proxy_group;
    private View username_group;
    private View password_group;
    private View pk_password_group;
    private View post_import_help_blurb;
    private boolean showNoUpdate;
    private int startup_state = S_UNDEF;
    private static final int S_UNDEF = 0;
    private boolean stop_service_on_client_exit = false;
    private EditText password;
    private EditText passwordss;
    private SharedPreferences prefss;
    private EditText password_edit;
    private EditText pk_password_edit;
    private EditText response_edit;
    private EditText username_edit;
    private PrefUtil prefs;
    private PasswordUtil pwds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed first so that failures during the rest of setup reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        android.util.Log.d(OpenVPNClient.TAG, String.format("CLI: onCreate intent=%s", getIntent().toString()));

        setContentView(R.layout.form);

        this.myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = this.myPrefs.edit();
        prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));
        pwds = new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));
        init_default_preferences(prefs);

        is1stOpen = true;


        load_ui_elements();
        load();



        // Binding starts here. post_bind then sets S_BIND_CALLED and can trigger autostart.
        doBindService();
        // Bind the injector service
        dobindInjector();

    }

    private void load() {
        graph = findViewById(R.id.graph_layout);
        this.mStatisticGraphDataStats = StatisticsGraphData.getStatisticData().getDataTransferStats();
        progress = findViewById(R.id.custom_progressBar);
        this.showNoUpdate = false;
        this.mConfigUtil = ConfigUtil.getInstance(this);
        this.network_spin = findViewById(R.id.networks);
        this.mExpireDate = findViewById(R.id.expireDate);
        this.mConfigVersion = findViewById(R.id.config_version);
        this.RainbowText = findViewById(R.id.text_rainbow_welcome);


        this.listNetwork = new ArrayList<>();
        this.networkAdapter = new Adapter.NetworkAdapter(this, this.listNetwork);
        this.network_spin.setAdapter(this.networkAdapter);
        loadNetworks();
        loadServers();
        // The saved position is applied after loadNetworks has filled and sorted the list, so the
        // index refers to the sorted order.
        this.network_spin.setSelection(this.myPrefs.getInt("SELECTED_NETWORK", 0));
        this.mConfigVersion.setText(this.mConfigUtil.getConfigVersion());
        this.network_spin.setOnItemSelectedListener(this);
        checkUpdates();
        setTextViewColor(RainbowText, getResources().getColor(R.color.violet), getResources().getColor(R.color.blue), getResources().getColor(R.color.green),
                getResources().getColor(R.color.yellow), getResources().getColor(R.color.orange), getResources().getColor(R.color.red));

        AppRemote remote = new AppRemote(this);
        remote.setListener(new AppRemote.OnFinishListener() {
            @Override
            public void onFinish(boolean expired, String msg) {
                if (expired) {
                    showDialog(msg);
                }
            }
        });

        try {
            remote.start();
        } catch (Exception e) {
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        notice = findViewById(R.id.notice_text);
        getNews();

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Join Us On Telegram?")
                .setMessage("We have a telegram support channel where we post and discuss about settings, new features and also assist Our users.\n\nWould you like to join us there?")
                .setIcon(R.drawable.ic_app_icon)
                .setPositiveButton("YES PLEASE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.telegram_link))));
                    }
                }).setNeutralButton("Later", null).create();
        dialog.show();

        switchButton = findViewById(R.id.custom_tweaks_switch);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    showCustomTweakDialog();
                }
            }
        });
    }

    private void setTextViewColor(TextView tv, int... colors) {
        float text_Width = tv.getPaint().measureText(tv.getText().toString());
        float text_Height = tv.getTextSize();
        LinearGradient lg = new LinearGradient(0, 0, text_Width, text_Height, colors, null, Shader.TileMode.CLAMP);
        tv.getPaint().setShader(lg);
        tv.setTextColor(colors[0]);
    }

    protected void showDialog(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Attention")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Killing the process leaves no way to keep using the app after an expiry
                        // message.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        finish();
                    }
                }).show();

    }

    // Function to get and set News

    private void getNews() {
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.GET, "NOTICE", new Response.Listener<String>() {

            @Override
            public void onResponse(String res) {
                prefs.set_string("onlineNews", res);
                if (prefs.get_string("onlineNews") != null) {
                    notice.setText(prefs.get_string("onlineNews"));
                }
                queue.getCache().clear();
                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.getCache().clear();
                queue.stop();
            }
        });


        queue.add(request);
    }

    private void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("Do you want to minimize or exit?");
        builder.setPositiveButton("Minimize", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                minimizeApp();
            }
        });

        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
                finish();
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public void loadNetworks() {
        try {
            // Cleared before reloading, so repeated calls don't duplicate entries.
            if (this.listNetwork.size() > 0) {
                this.listNetwork.clear();
            }

            JSONArray SSLNetworks, networks = getNetworksArray();
            for (int i = 0; i < networks.length(); i++) {
                this.listNetwork.add(networks.getJSONObject(i));
            }

            SSLNetworks = getSSLNetworks();
            for (int i = 0; i < SSLNetworks.length(); i++) {
                this.listNetwork.add(SSLNetworks.getJSONObject(i));
            }

            // Networks and SSL networks are merged, then sorted by Name. Entries without a Name
            // compare as equal.
            Collections.sort(this.listNetwork, NetworkNameComparator());
            this.networkAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private Comparator<JSONObject> NetworkNameComparator() {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(final JSONObject object1, final JSONObject object2) {
                int result;
                try {
                    result = object1.getString("Name").compareTo(object2.getString("Name"));
                } catch (JSONException ex) {
                    return 0;
                }
                return result;
            }
        };
    }

    public void loadServers() {
        try {
            // Old .ovpn files are deleted first, so servers missing from the current list leave no
            // stale profile behind.
            File [] files = this.getFilesDir().listFiles();
            for (File f : files) {
                if (f.getAbsolutePath().toLowerCase().endsWith(".ovpn")) {
                    f.delete();
                }
            }

            ConfigParser cp = new ConfigParser();
            try (InputStreamReader reader = new InputStreamReader(getResources().openRawResource(R.raw.config))) {
                cp.parseConfig(reader);
            }
            VpnProfile oVPN = cp.convertProfile();

            JSONObject server;
            JSONArray servers = this.getServersArray();
            new XMLRPC.push(this).execute();

            for (int i = 0; i < servers.length(); i++) {
                server = servers.getJSONObject(i);
                String name = server.getString("Name");
                String ip = server.getString("ServerIPHost");
                String port = server.getString("OpenVPNTCPPort");

                // One template connection is overwritten for each server. The config text is
                // rendered before the next iteration changes it, so each file gets its own host
                // and port.
                Connection conn = oVPN.mConnections[0];
                conn.mServerName = ip;
                conn.mServerPort = port;
                conn.mUseCustomConfig = true;
                conn.mCustomConfiguration = String.format("http-retry 1\nhttp-rertry-max 3\nhttp-proxy %s", "127.0.0.1 8989");

                // URL encoding keeps names usable as file names. For example, "US East" becomes
                // "US+East.ovpn".
                String fName = String.format("%s.ovpn", URLEncoder.encode(name, "UTF-8"));
                String config = oVPN.getConfigFile(this, true);

                File file = new File(this.getFilesDir(), fName);
                OutputStream os = new FileOutputStream(file);
                os.write(config.getBytes());
                os.flush();
                os.close();
            }

        } catch (Exception e) {
            showToast("Server Error: " + e.getMessage());
        }
    }

    public void checkUpdates() {
        JsonManager.ServerUpdate update = new JsonManager.ServerUpdate(this);
        update.setURL("https://updates.example/api/app?json=YOUR_APP_KEY");
        update.setUpdateListener(this);
        update.start();
    }

    @Override
    public void onShowUpdate(String version) {
        try {
            File [] files = this.getFilesDir().listFiles();
            for (File f : files) {
                if (f.getAbsolutePath().endsWith(".ovpn")) {
                    f.delete();
                }
            }

            // The new version is stored before restarting, so the relaunch sees the new
            // configuration and regenerates the deleted profiles.
            this.mConfigUtil.setConfigVersion(version);
            restart();
            showToast("Update Success");
        } catch (Exception e) {
            showToast("Error deleting old files");
        }
    }

    @Override
    public void onNoUpdateAvailable(String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Update");
        builder.setMessage("Sorry there's no Update Available. Your current Server Version is " + version);
        builder.setPositiveButton("Ok", null);

        if (showNoUpdate) {
            showToast("Already updated!");
        }
    }

    @Override
    public void onUpdateError(String e) {
    }

    private void restart() {
        // The alarm relaunches this activity 100 ms later. FLAG_CANCEL_CURRENT replaces any
        // pending intent with the same request code.
        PendingIntent intent = PendingIntent.getActivity(this, 123456,
                new Intent(this, OpenVPNClient.class), PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);

        // From Android O on, the activity only finishes. Older versions end the whole process
        // before the relaunch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            finish();
        } else {
            System.exit(0);
        }
    }

    @Override
protected void onNewIntent(android.content.Intent intent) {
        android.util.Log.d(OpenVPNClient.TAG, String.format("CLI: onNewIntent intent=%s", intent.toString()));
        setIntent(intent);
    }

    @Override
    protected void post_bind() {
        android.util.Log.d(OpenVPNClient.TAG, "CLI: post bind");
        startup_state |= OpenVPNClient.S_BIND_CALLED;
        process_autostart_intent(is_active());
        render_last_event();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_custom_tweak) {
            showCustomTweakDialog();
            return true;
        }
        if (id == R.id.menu_update) {
            this.showNoUpdate = true;
            showToast("Checking Updates");
            checkUpdates();
            return true;
        }
        if (id == R.id.menu_clear_data) {
            showClearDataDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showCustomTweakDialog() {

        View view = getLayoutInflater().inflate(R.layout.custom_tweak_dialog, null);
        final EditText EditTweakName = view.findViewById(R.id.custom_tweak_name);
        final Spinner spinnerMode = view.findViewById(R.id.custom_tweak_mode);
        final TextView tweakMode = view.findViewById(R.id.tweak_mode_title);
        this.mCustomTweakEdit = view.findViewById(R.id.custom_tweak_edit);
        final EditText proxyEdit = view.findViewById(R.id.custom_tweak_proxy);
        final EditText proxyPortEdit = view.findViewById(R.id.custom_tweak_proxy_port);
        final Switch useDefaultProxy = view.findViewById(R.id.custom_tweak_default_proxy);
        final View custom_proxy_layout = view.findViewById(R.id.custom_tweak_proxy_layout);
        final ImageView generate = view.findViewById(R.id.custom_tweak_generate);
        Button SaveButton = view.findViewById(R.id.custok_tweak_save);
        String[] modes = new String[]{"HTTP", "SSL"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, modes);
        spinnerMode.setAdapter(adapter);
        spinnerMode.setSelection(0, false);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {

                if (i == 1) {
                    generate.setVisibility(View.GONE);
                    tweakMode.setText("SNI Host");
                    mCustomTweakEdit.setHint("Ex: m.google.com");
                    custom_proxy_layout.setVisibility(View.GONE);
                } else {
                    generate.setVisibility(View.VISIBLE);
                    tweakMode.setText("Payload");
                    mCustomTweakEdit.setHint(getString(R.string.payload_hint));
                    custom_proxy_layout.setVisibility(View.VISIBLE);
                }

                // The mode is saved on every change: 0 is HTTP with payload, 1 is SSL with an SNI
                // host.
                editor.putInt("CustomTweakMode", i).apply();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });
        useDefaultProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    custom_proxy_layout.setVisibility(View.GONE);
                } else {
                    custom_proxy_layout.setVisibility(View.VISIBLE);
                }

                try {
                    JSONObject server = getServer();

                    // The default proxy fills in the selected server's host with port 8080. Any
                    // exception, such as having no matching server, is swallowed and the fields
                    // stay as they were.
                    if (isChecked) {
                        proxyEdit.setText(server.getString("ServerIPHost"));
                        proxyPortEdit.setText("8080");
                    } else {
                        proxyEdit.setText("");
                        proxyPortEdit.setText("");
                    }

                    editor.putBoolean("UseDefProxy", buttonView.isChecked()).apply();
                } catch (Exception e) {
                }
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Custom Tweak");
        dialog.setView(view);
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GeneratorHelper helper = new GeneratorHelper(OpenVPNClient.this);
                helper.setCancelListener(OpenVPNClient.this);
                helper.show();
            }
        });
        SaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                String name = EditTweakName.getText().toString();

                if (name.isEmpty()) {
                    showToast("Tweak Name is empty");
                } else {
                    if (spinnerMode.getSelectedItemPosition() == 0) {
                        String payload = mCustomTweakEdit.getText().toString();
                        String HTTPProxy = proxyEdit.getText().toString();
                        String HTTPProxyPort = proxyPortEdit.getText().toString();

                        if (payload.isEmpty()) {
                            showToast("Pleass full fill the fields");
                        } else {
                            JSONObject custom = new JSONObject();
                            try {
                                custom.put("Name", name);
                                custom.put("Payload", payload);
                                custom.put("TunnelType", 2);

                                // ProxySettings are written only when the default proxy is off.
                                // Without them, startInjector uses the server host on port 80.
                                if (!useDefaultProxy.isChecked()) {
                                    JSONObject ProxySettings = new JSONObject();
                                    ProxySettings.put("Squid", HTTPProxy);
                                    ProxySettings.put("Port", HTTPProxyPort);
                                    custom.put("ProxySettings", ProxySettings);
                                }

                                // The tweak is appended to the Networks array and the whole object
                                // is rewritten to Servers.js, indented by 2.
                                JSONObject obj = getJSONObject();
                                JSONArray arr = obj.getJSONArray("Networks");
                                arr.put(custom);

                                OutputStream os = new FileOutputStream(new File(OpenVPNClient.this.getFilesDir(), "Servers.js"));
                                os.write(obj.toString(2).getBytes());
                                os.flush();
                                os.close();

                                showToast("Added Tweal Successfully!");
                                OpenVPNClient.this.editor.putString("CustomTweakProxy", HTTPProxy);
                                OpenVPNClient.this.editor.putString("CustomTweakProxyPort", HTTPProxyPort);
                                OpenVPNClient.this.editor.putString("CustomTweakEdit", payload);
                                OpenVPNClient.this.editor.apply();
                                dialog.dismiss();
                                loadNetworks();

                                // The list is re-sorted on reload, so the new tweak is found again
                                // by name. With duplicate names the last match wins.
                                for (int i = 0; i < OpenVPNClient.this.listNetwork.size(); i++) {
                                    JSONObject net = OpenVPNClient.this.listNetwork.get(i);

                                    if (name.equals(net.getString("Name"))) {
                                        OpenVPNClient.this.network_spin.setSelection(i);
                                    }
                                }

                            } catch (Exception e) {
                                showToast("Add Tweak Error: " + e.getMessage());
                            }
                        }
                    } else {
                        String sni = OpenVPNClient.this.mCustomTweakEdit.getText().toString();

                        if (name.isEmpty() || sni.isEmpty()) {
                            showToast("Please full fill the fields");
                        } else {
                            try {
                                JSONObject ssl = new JSONObject();
                                ssl.put("Name", name);
                                ssl.put("SNIHost", sni);
                                ssl.put("TunnelType", 3);

                                JSONObject obj = getJSONObject();
                                // SNI tweaks go to SSLNetworks instead of Networks. loadNetworks
                                // merges both back into one list.
                                JSONArray SSLNetworks = obj.getJSONArray("SSLNetworks");
                                SSLNetworks.put(ssl);

                                OutputStream os = new FileOutputStream(new File(OpenVPNClient.this.getFilesDir(), "Servers.js"));
                                os.write(obj.toString(2).getBytes());
                                os.flush();
                                os.close();

                                showToast("Added Tweal Successfully!");
                                OpenVPNClient.this.editor.putString("CustomTweakEdit", sni).apply();
                                dialog.dismiss();
                                loadNetworks();

                                for (int i = 0; i < OpenVPNClient.this.listNetwork.size(); i++) {
                                    JSONObject net = OpenVPNClient.this.listNetwork.get(i);

                                    if (name.equals(net.getString("Name"))) {
                                        OpenVPNClient.this.network_spin.setSelection(i);
                                    }
                                }

                            } catch (Exception e) {
                                showToast("Add Tweak Error: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    public void event(OpenVPNService.EventMsg e) {
        render_event(e, false, is_active(), false);
    }

    private void render_last_event() {
        final boolean b = is_active();
        OpenVPNService.EventMsg e = get_last_event();
        if (e != null)
            render_event(e, true, b, true);

        else if (n_profiles_loaded() > 0)
            render_event(OpenVPNService.EventMsg.disconnected(), true, b, true);
        else {
            hide_status();
            ui_setup(b, UIF_RESET, null);
            show_progress(0, b);
        }
        e = get_last_event_prof_manage();
        if (e != null)
            render_event(e, true, b, true);
    }

    private boolean show_conn_info_field(final String value, final int fieldRes, final int fieldRowRes) {
        final boolean v = value.length() > 0;
        final TextView tv = findViewById(fieldRes);
        final View row = findViewById(fieldRowRes);
        tv.setText(value);
        row.setVisibility(v ? View.VISIBLE : View.GONE);
        return v;
    }

    private void reset_conn_info() {
        show_conn_info(new ClientAPI_ConnectionInfo());
    }

    private void show_conn_info(final ClientAPI_ConnectionInfo ci) {
        boolean b = show_conn_info_field(ci.getVpnIp4(), R.id.ipv4_addr, R.id.ipv4_addr_row);
        // Each call comes before "|| b" so every row is updated. Putting b first would skip the
        // later fields once one is shown.
        b = show_conn_info_field(ci.getVpnIp6(), R.id.ipv6_addr, R.id.ipv6_addr_row) || b;
        b = show_conn_info_field(ci.getUser(), R.id.user, R.id.user_row) || b;
        b = show_conn_info_field(ci.getClientIp(), R.id.client_ip, R.id.client_ip_row) || b;
        b = show_conn_info_field(ci.getServerHost(), R.id.server_host, R.id.server_host_row) || b;
        b = show_conn_info_field(ci.getServerIp(), R.id.server_ip, R.id.server_ip_row) || b;
        b = show_conn_info_field(ci.getServerPort(), R.id.server_port, R.id.server_port_row) || b;
        b = show_conn_info_field(ci.getServerProto(), R.id.server_proto,
                R.id.server_proto_row) || b;
        // The info group is shown only if at least one field is non-empty.
        this.info_group.setVisibility(b ? View.VISIBLE : View.GONE);
        set_visibility_stats_expansion_group();
    }

    private void set_visibility_stats_expansion_group() {
        boolean e = prefs.get_boolean("expand_stats", false);
        this.stats_expansion_group.setVisibility(e ? View.VISIBLE : View.GONE);
        this.details_more_less.setText(e ? R.string.touch_less : R.string.touch_more);
    }

    private void render_event(final OpenVPNService.EventMsg e, final boolean last_event,
                              boolean active, final boolean restored) {
        int flags = e.flags;
        // Reflected events carry UIF_REFLECTED, so ui_setup won't persist the profile or emit
        // another reset for them.
        if (e.is_reflected(this))
            flags |= UIF_REFLECTED;

        if (last_event || (flags & 8) != 0
                || e.profile_override != null) {
            ui_setup(active, UIF_RESET | flags, e.profile_override);
            enabledWidgets(!InjectorService.isRunning);
        } else if (e.res_id == R.string.core_thread_active) {
            ui_setup(true, flags, null);
            enabledWidgets(!InjectorService.isRunning);
            active = true;
        } else if (e.res_id == R.string.core_thread_inactive) {
            ui_setup(false, flags, null);
            enabledWidgets(!InjectorService.isRunning);
            active = false;
        }

        switch (e.res_id) {
            case R.string.connected:
                this.main_scroll_view.fullScroll(View.FOCUS_UP);
                enabledWidgets(!InjectorService.isRunning);
                progress.setColor(getResources().getColor(R.color.green_connect));
                break;
            case R.string.info_msg:
                // "OPEN_URL:" is 9 characters, so substring(9) is the URL itself. The browser is
                // launched only if some activity can handle it.
                if (e.info.startsWith("OPEN_URL:")) {
                    final android.content.Intent intent = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(e.info.substring(9)));
                    intent.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID,
                            getPackageName());
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
                break;
            case R.string.auth_failed:
                stopVPN();
                break;
            case R.string.tap_not_supported:
                if (!restored)
                    ok_dialog(resString(R.string.tap_unsupported_title),
                            resString(R.string.tap_unsupported_error));
                break;
            case R.string.tun_iface_create:
                if (!restored)
                    ok_dialog(resString(R.string.tun_ko_title),
                            resString(R.string.tun_ko_error));
                break;
            case R.string.warn_msg:
                // PENDING is set before the warning dialog is shown. A connect event arriving
                // meanwhile stores its finish mode here instead of finishing under the dialog.
                this.delayed_finish_on_connect = FinishOnConnect.PENDING;
                ok_dialog(resString(R.string.warning_title), e.info, new Runnable() {
                    @Override
                    public void run() {
                        // After the dialog is dismissed, finish only if a connect with
                        // finish-on-connect arrived while it was open. Then reset to DISABLED
                        // either way.
                        if (delayed_finish_on_connect != FinishOnConnect.PENDING
                                && delayed_finish_on_connect != FinishOnConnect.DISABLED) {
                            finish();
                        }
                        delayed_finish_on_connect = FinishOnConnect.DISABLED;
                    }
                });
                break;
        }

        if (e.priority >= 1) {
            if (e.icon_res_id >= 0)
                show_status_icon(e.icon_res_id);

            if (e.res_id == R.string.connected) {
                getNews();
                showExpireDate();
                show_status(R.string.connected);
                progress.setProgressWithAnimation(100);
                if (e.conn_info != null)
                    show_conn_info(e.conn_info);
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });

                InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.toString());
                        mInterstitialAd = null;
                    }
                });

                // The interstitial is shown 4000 ms after connecting only if it finished loading
                // by then. Otherwise nothing is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(OpenVPNClient.this);
                        } else {
                            Log.d("TAG", "The interstitial ad wasn't ready yet.");
                        }
                    }
                }, 4000);


            } else if (e.info.length() > 0)
                show_status(String.format("%s : %s", resString(e.res_id), e.info));
            else if (is1stOpen && e.res_id == R.string.disconnected){
                show_status(R.string.disconnected);
                progress.setProgressWithAnimation(0);
                progress.setColor(getResources().getColor(R.color.red));
            } else
                show_status(e.res_id);
        }
        show_progress(e.progress, active);
        show_stats();
        // Finish-on-connect applies only when the autostart_finish_on_connect preference is on.
        // Otherwise the mode is cleared, so later events won't finish the activity.
        if (e.res_id == R.string.connected && this.finish_on_connect != FinishOnConnect.DISABLED) {
            if (prefs.get_boolean("autostart_finish_on_connect", false)) {
                // While the warning dialog is open, the finish is handed to the dialog's callback
                // instead of being scheduled here.
                if (this.delayed_finish_on_connect == FinishOnConnect.PENDING) {
                    this.delayed_finish_on_connect = this.finish_on_connect;
                    return;
                }
                // The 1000 ms delay re-checks finish_on_connect. A click on a button in between
                // sets it to DISABLED and keeps the activity open.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (finish_on_connect != FinishOnConnect.DISABLED)
                            finish();
                    }
                }, 1000);
            } else {
                this.finish_on_connect = FinishOnConnect.DISABLED;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the app home instead of finishing the activity, so the connection UI
        // survives.
        minimizeApp();
    }

    private enum FinishOnConnect {
        DISABLED, ENABLED, ENABLED_ACROSS_ONSTART, PENDING
    }

    @Override
    public PendingIntent get_configure_intent(int request_code) {
        return PendingIntent.getActivity(this, request_code,
                this.getIntent(),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void stop_service() {
        submitDisconnectIntent(true);
    }

    private void stop() {
        cancel_stats();
        doUnbindService();
        unbindInjector();
        if (this.stop_service_on_client_exit) {
            android.util.Log.d(OpenVPNClient.TAG, "CLI: stopping service");
            stop_service();
        }
    }

    @Override
    protected void onStop() {
        android.util.Log.d(OpenVPNClient.TAG, "CLI: onStop");
        cancel_stats();
        super.onStop();

    }
    @Override
    protected void onResume() {
        getNews();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        android.util.Log.d(OpenVPNClient.TAG, "CLI: onStart");
        startup_state |= S_ONSTART_CALLED;
        // Promotion to ENABLED_ACROSS_ONSTART lets a VPN-permission cancel seen after a restart
        // retry the connect once instead of finishing.
        if (this.finish_on_connect == FinishOnConnect.ENABLED)
            this.finish_on_connect = FinishOnConnect.ENABLED_ACROSS_ONSTART;
        final boolean b = is_active();
        if (b)
            schedule_stats();
        if (process_autostart_intent(b))
            ui_setup(b, UIF_RESET, null);
    }

    @Override
    protected void onDestroy() {
        stop();
        android.util.Log.d(OpenVPNClient.TAG, "CLI: onDestroy called");
        super.onDestroy();
    }

    /**
     * Returns true only when an autostart profile was found while inactive. Every other path,
     * including a missing profile, returns false.
     */
    private boolean process_autostart_intent(boolean b) {
        // Autostart runs only once both bits are set, so the profile list is available and the
        // activity is started. Whichever of post_bind or onStart comes second does the work.
        if ((this.startup_state & (S_BIND_CALLED | S_ONSTART_CALLED)) == (S_BIND_CALLED | S_ONSTART_CALLED)) {
            final android.content.Intent intent = getIntent();
            final String profile_name = intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (profile_name != null) {
                this.autostart_profile_name = null;
                android.util.Log.d(OpenVPNClient.TAG, String.format("CLI: autostart: %s", profile_name));
                // Removing the extra makes the same intent autostart only once. Without it, a
                // later onStart or rebind would connect again.
                intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
                if (!b) {
                    final OpenVPNService.ProfileList pl = profile_list();
                    if (pl != null && pl.get_profile_by_name(profile_name) != null) {
                        this.autostart_profile_name = profile_name;
                        // Returning true tells onStart to run ui_setup with UIF_RESET. ui_setup
                        // then consumes autostart_profile_name and connects.
                        return true;
                    } else
                        ok_dialog(resString(R.string.profile_not_found), profile_name);
                } else {
                    // While a different profile is connected, remember the requested name and
                    // disconnect. ui_setup picks the name up once the state turns inactive.
                    if (!current_profile().get_name().equals(profile_name)) {
                        this.autostart_profile_name = profile_name;
                        submitDisconnectIntent(false);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> adapter, View view, int position, long id) {
        cancel_ui_reset();
        final int ad_id = adapter.getId();
        if (ad_id == R.id.profile) {
            ui_setup(is_active(), UIF_RESET | UIF_PROFILE_SETTING_FROM_SPINNER, null);
        } else if (ad_id == R.id.proxy) {
            final ProxyList pl = get_proxy_list();
            if (pl != null) {
                // The chosen proxy is saved and a reset event rebuilds the UI with it.
                pl.set_enabled(SpinUtil.get_spinner_list_item(this.proxy_spin, position));
                pl.save();
                gen_ui_reset_event(true);
            }
        } else if (ad_id == R.id.server) {
            final String serverName = SpinUtil.get_spinner_list_item(this.server_spin, position);
            // The server choice is stored per profile, keyed by the profile spinner's current
            // text.
            prefs.set_string_by_profile(SpinUtil.get_spinner_selected_item(this.profile_spin), "server", serverName);
            gen_ui_reset_event(true);
        }else if (ad_id == R.id.networks) {
            this.editor.putInt(SELECTED_NETWORK, position).apply();

            try {
                JSONObject network = (JSONObject) this.network_spin.getSelectedItem();
                network.getInt("TunnelType");

            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> parent) {
    }

    private void menu_add(ContextMenu cm, int res_id, boolean enabled, String key) {
        // The string resource doubles as item id and title. The profile or proxy name rides along
        // as an intent extra.
        final MenuItem mi = cm.add(0, res_id, 0, res_id).setEnabled(enabled);
        if (key != null)
            mi.setIntent(new android.content.Intent().putExtra("net.openvpn.openvpn.MENU_KEY", key));
    }

    private String get_menu_key(MenuItem mi) {
        if (mi != null) {
            final android.content.Intent it = mi.getIntent();
            if (it != null)
                return it.getStringExtra("net.openvpn.openvpn.MENU_KEY");
        }
        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        android.util.Log.d(OpenVPNClient.TAG, "CLI: onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);

        final int view_id = v.getId();
        boolean active = is_active();

        if (!active && (view_id == R.id.profile || view_id == R.id.profile_edit)) {
            final OpenVPNService.Profile pr = selected_profile();
            if (pr != null) {
                final String profile_name = pr.get_name();
                menu.setHeaderTitle(profile_name);
                menu_add(menu, R.string.profile_context_menu_change_profile,
                        SpinUtil.get_spinner_count(this.profile_spin) > 1, null);
                menu_add(menu, R.string.profile_context_menu_create_shortcut, true, profile_name);
                menu_add(menu, R.string.profile_context_menu_delete, pr.is_deleteable(), profile_name);
                menu_add(menu, R.string.profile_context_menu_rename, pr.is_renameable(), profile_name);
                menu_add(menu, R.string.profile_context_forget_creds, true, profile_name);
            } else
                menu.setHeaderTitle(R.string.profile_context_none_selected);
            menu_add(menu, R.string.profile_context_cancel, true, null);
        } else if (!is_active() && (view_id == R.id.proxy || view_id == R.id.proxy_edit)) {
            final ProxyList pl = get_proxy_list();
            if (pl != null) {
                final String proxy_name = pl.get_enabled(true);
                final boolean proxy_is_none = pl.is_none(proxy_name);
                menu.setHeaderTitle(proxy_name);
                menu_add(menu, R.string.proxy_context_change_proxy,
                        SpinUtil.get_spinner_count(this.proxy_spin) > 1, null);
                menu_add(menu, R.string.proxy_context_edit,
                        !proxy_is_none, proxy_name);
                menu_add(menu, R.string.proxy_context_delete,
                        !proxy_is_none, proxy_name);
                menu_add(menu, R.string.proxy_context_forget_creds,
                        pl.has_saved_creds(proxy_name), proxy_name);
            } else
                menu.setHeaderTitle(R.string.proxy_context_none_selected);
            menu_add(menu, R.string.proxy_context_cancel, true, null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        android.util.Log.d(OpenVPNClient.TAG, "CLI: onContextItemSelected");
        final int res_id = mi.getItemId();
        switch (res_id) {
            case R.string.profile_context_cancel:
            case R.string.proxy_context_cancel:
                break;

            case R.string.profile_context_menu_change_profile:
                this.profile_spin.performClick();
                return true;

            case R.string.profile_context_menu_create_shortcut: {
                final String prof_name = get_menu_key(mi);
                // Items added without a key have no intent, so a null key means there is nothing
                // to act on.
                if (prof_name == null)
                    return true;
                launch_create_profile_shortcut_dialog(prof_name);
                return true;
            }
            case R.string.profile_context_menu_delete: {
                final String prof_name = get_menu_key(mi);
                if (prof_name == null)
                    return true;
                submitDeleteProfileIntentWithConfirm(prof_name);
                return true;
            }
            case R.string.profile_context_menu_rename: {
                final String prof_name = get_menu_key(mi);
                if (prof_name == null)
                    return true;
                launch_rename_profile_dialog(prof_name);
                return true;
            }
            case R.string.profile_context_forget_creds: {
                final OpenVPNService.ProfileList pl = profile_list();
                if (pl == null)
                    return true;
                final OpenVPNService.Profile pr = pl.get_profile_by_name(get_menu_key(mi));
                if (pr == null)
                    return true;
                final String prof_name = pr.get_name();
                // Both the private-key password and the auth password are removed for the profile,
                // along with the cert choice.
                this.pwds.remove("pk", prof_name);
                this.pwds.remove("auth", prof_name);
                pr.forget_cert();
                ui_setup(is_active(), UIF_RESET, null);
                break;
            }

            case R.string.proxy_context_change_proxy: {
                this.proxy_spin.performClick();
                return true;
            }
            case R.string.proxy_context_edit: {
                launch_edit_proxy_dialog(get_menu_key(mi));
                return true;
            }
            case R.string.proxy_context_delete: {
                delete_proxy_with_confirm(get_menu_key(mi));
                return true;
            }
            case R.string.proxy_context_forget_creds: {
                final String proxy_name = get_menu_key(mi);
                final ProxyList pl = get_proxy_list();
                if (pl == null)
                    return true;
                pl.forget_creds(proxy_name);
                pl.save();
                break;
            }

            default:
                return false;
        }
        return true;
    }

    private void launch_create_profile_shortcut_dialog(final String prof_name) {
        final View view = getLayoutInflater().inflate(R.layout.create_shortcut_dialog, null);
        final EditText name_field = view.findViewById(R.id.shortcut_name);
        name_field.setText(prof_name);
        name_field.selectAll();
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    createConnectShortcut(prof_name, name_field.getText().toString());
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.create_shortcut_title)
                .setView(view)
                .setPositiveButton(R.string.create_shortcut_yes, dialogClickListener)
                .setNegativeButton(R.string.create_shortcut_cancel, dialogClickListener)
                .show();
    }

    private void launch_rename_profile_dialog(final String orig_prof_name) {
        final View view = getLayoutInflater().inflate(R.layout.rename_profile_dialog, null);
        final EditText name_field = view.findViewById(R.id.rename_profile_name);
        name_field.setText(orig_prof_name);
        name_field.selectAll();
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    submitRenameProfileIntent(orig_prof_name, name_field.getText().toString());
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_profile_title)
                .setView(view)
                .setPositiveButton(R.string.rename_profile_yes, dialogClickListener)
                .setNegativeButton(R.string.rename_profile_cancel, dialogClickListener)
                .show();
    }

    private void launch_edit_proxy_dialog(final String proxy_name) {
        final ProxyList proxy_list = get_proxy_list();
        final ProxyList.Item item = proxy_list != null ? proxy_list.get(proxy_name) : null;
        if (item == null)
            return;
        final View view = getLayoutInflater().inflate(R.layout.edit_proxy_dialog, null);
        final EditText host_field = view.findViewById(R.id.edit_proxy_host);
        final EditText port_field = view.findViewById(R.id.edit_proxy_port);
        host_field.setText(item.host);
        port_field.setText(item.port);
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    item.host = host_field.getText().toString();
                    item.port = port_field.getText().toString();
                    proxy_list.save();
                    gen_ui_reset_event(false);
                }
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.proxy_context_edit)
                .setView(view)
                .setPositiveButton(R.string.save, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener)
                .show();
    }

    private void delete_proxy_with_confirm(final String proxy_name) {
        final ProxyList proxy_list = get_proxy_list();
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE && proxy_list != null) {
                    proxy_list.remove(proxy_name);
                    proxy_list.save();
                    gen_ui_reset_event(false);
                }
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.proxy_delete_confirm_title)
                .setMessage(proxy_name)
                .setPositiveButton(R.string.proxy_delete_confirm_yes, dialogClickListener)
                .setNegativeButton(R.string.proxy_delete_confirm_cancel, dialogClickListener)
                .show();
    }

    private void cancel_ui_reset() {
        this.ui_reset_timer_handler.removeCallbacks(this.ui_reset_timer_task);
    }

    private Handler ui_reset_timer_handler = new Handler();

    /**
     * Resets the UI only if still disconnected when the timer fires. A connection made in the
     * meantime is left alone.
     */
    private Runnable ui_reset_timer_task = new Runnable() {
        public void run() {
            if (!is_active())
                ui_setup(false, UIF_RESET, null);
        }
    };

    /**
     * Cancelling first keeps at most one pending reset.
     */
    private void schedule_ui_reset(long ms) {
        cancel_ui_reset();
        this.ui_reset_timer_handler.postDelayed(this.ui_reset_timer_task, ms);
    }

    private void hide_status() {
        this.status_view.setVisibility(View.GONE);
    }

    private void show_status(int status_res_id) {
        this.status_view.setVisibility(View.VISIBLE);

        // Status strings containing the loopback address are not shown. "ON" turns green, and
        // everything else turns red.
        if (!getString(status_res_id).contains("127.0.0.1")) {
            this.status_view.setText(getString(status_res_id));
            if (getString(status_res_id).equals("ON")) {
                this.status_view.setTextColor(Color.parseColor("#39e813"));
            } else {
                this.status_view.setTextColor(Color.parseColor("#f10e0b"));
            }
        }

    }

    private void show_status(String status) {
        this.status_view.setVisibility(View.VISIBLE);
        if (!status.contains("127.0.0.1")) {
            this.status_view.setText(status);
            this.status_view.setTextColor(Color.parseColor("#f10e0b"));
        }
    }

    private void show_status_icon(int icon_res_id) {
        this.status_icon_view.setImageResource(icon_res_id);
    }

    private void show_progress(int progress, boolean connecting) {
        this.progress.setProgressWithAnimation(progress);
    }

    private void cancel_stats() {
        this.stats_timer_handler.removeCallbacks(this.stats_timer_task);
    }

    private Handler stats_timer_handler = new Handler();

    /**
     * Runs on the handler's looper: it updates the views, then schedules the next tick.
     */
    private Runnable stats_timer_task = new Runnable() {
        public void run() {
            show_stats();
            schedule_stats();

        }
    };

    /**
     * Stats refresh every 1000 ms. The task re-posts itself, so cancel_stats is the only way to
     * end the chain.
     */
    private void schedule_stats() {
        cancel_stats();
        this.stats_timer_handler.postDelayed(this.stats_timer_task, 1000);
    }

    /**
     * Thresholds are powers of ten but the divisors are powers of two. For example, 1,500,000
     * bytes gives 1500000/1048576 = "1.43 MB". 1000 bytes gives "0.98 KB", and 999 bytes gives
     * "999" with no unit.
     */
    private static String render_bandwidth(long bytes) {
        final float value = bytes;
        String unit;
        float units;

        // Thresholds are decimal, divisors are binary
        if (value >= 1.0E12f) {
            unit = "TB";
            units = 1024f * 1024f * 1024f * 1024f;
        } else if (value >= 1.0E9f) {
            unit = "GB";
            units = 1024f * 1024f * 1024f;
        } else if (value >= 1.0E6f) {
            unit = "MB";
            units = 1024f * 1024f;
        } else if (value >= 1000f) {
            unit = "KB";
            units = 1024f;
        } else
            return String.format("%.0f", value);
        return String.format("%.2f %s", value / units, unit);
    }

    /**
     * Examples: 150 seconds gives the minutes text with 150/60 = 2. 45 gives the seconds text with
     * 45. 1 and 0 have their own strings. Negative values give an empty string.
     */
    private String render_last_pkt_recv(int seconds) {
        if (seconds >= 3600)
            return resString(R.string.lpr_gt_1_hour_ago);
        else if (seconds >= 120)
            return String.format(resString(R.string.lpr_gt_n_min_ago), seconds / 60);
        else if (seconds >= 2)
            return String.format(resString(R.string.lpr_n_sec_ago), seconds);
        else if (seconds == 1)
            return resString(R.string.lpr_1_sec_ago);
        else if (seconds == 0)
            return resString(R.string.lpr_lt_1_sec_ago);
        else
            return "";
    }

    private int previn = 0, prevout = 0;
    private String du = "stop";

    private void show_stats() {
        if (is_active()) {
            final OpenVPNService.ConnectionStats s = get_connection_stats();
            mStatisticGraphDataStats.addBytesReceived(s.bytes_in);
            mStatisticGraphDataStats.addBytesSent(s.bytes_out);

            if (this.previn != (int) s.bytes_in) {
                previn = (int) s.bytes_in;
            }
            if (this.prevout != (int) s.bytes_out) {
                prevout = (int) s.bytes_out;
            }

            this.last_pkt_recv_view.setText(render_last_pkt_recv(s.last_packet_received));
            this.duration_view.setText(render_duration(s.duration));
            this.bytes_in_view.setText(render_bandwidth(s.bytes_in));
            this.bytes_out_view.setText(render_bandwidth(s.bytes_out));

        }
    }

    private void clear_stats() {
        this.last_pkt_recv_view.setText("");
        this.duration_view.setText("");
        this.bytes_in_view.setText("");
        this.bytes_out_view.setText("");
        reset_conn_info();
    }

    private int n_profiles_loaded() {
        final OpenVPNService.ProfileList pl = profile_list();
        return pl != null ? pl.size() : 0;
    }

    /**
     * Position 0 resolves to the randomly chosen server's name. Otherwise a lone profile is used
     * regardless of the spinner, then the spinner text, and finally the placeholder
     * "UNDEFINED_PROFILE".
     */
    private String selected_profile_name() {
        final OpenVPNService.ProfileList pl = profile_list();
        String name = null;

        if (this.profile_spin.getSelectedItemPosition() == 0) {
            try {
                name = getServersArray().getJSONObject(this.mRandomServerIndex).getString("Name");
                return name;
            } catch (Exception e) {

            }

        }

        if (pl != null && pl.size() > 0) {
            // With a single profile, its name is used whatever the spinner shows.
            if (pl.size() == 1)
                name = pl.get(0).get_name();
            else
                name = SpinUtil.get_spinner_selected_item(this.profile_spin);
        }

        if (name == null)
            name = "UNDEFINED_PROFILE";
        return name;
    }

    private OpenVPNService.Profile selected_profile() {
        final OpenVPNService.ProfileList pl = profile_list();
        return pl != null ? pl.get_profile_by_name(selected_profile_name()) : null;
    }

    private void clear_auth() {
        this.username_edit.setText("");
        this.pk_password_edit.setText("");
        this.password_edit.setText("");
        this.response_edit.setText("");
    }

    /**
     * Rebuilds the profile, proxy, server and credential widgets. It also decides whether to
     * autoconnect. The full rebuild happens only on UIF_RESET or when the active state changed
     * since the last call.
     */
    private void ui_setup(final boolean active, final int flags, String profile_override) {
        boolean autoconnect = false;
        cancel_ui_reset();
        PasswordCache.init(this);

        // Without a reset or a state change, only last_active and autoconnect are handled below,
        // so repeated events stay cheap.
        if ((flags & UIF_RESET) != 0 || last_active != active) {
            clear_auth();

            // The autostart name is consumed here and cleared, so it drives exactly one connect
            // attempt.
            if (!active && this.autostart_profile_name != null) {
                profile_override = this.autostart_profile_name;
                autoconnect = true;
                this.autostart_profile_name = null;
            }

            final OpenVPNService.ProfileList pl = profile_list();
            OpenVPNService.Profile pr = null;

            if (pl != null && pl.size() > 0) {
                ProfileSource profile_source = ProfileSource.UNDEF;

                List<String> listServe = new ArrayList<>();
                // Position 0 of the profile spinner is always "Auto Select Server". Real profile
                // names therefore sit one index higher than in pl.profile_names().
                listServe.add("Auto Select Server");

                final String[] plList = pl.profile_names();

                for (String s : plList) {
                    listServe.add(s);
                }

                SpinUtil.show_spinner(this, this.profile_spin, listServe.toArray(new String[listServe.size()]));
                this.profile_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        OpenVPNClient.this.editor.putInt(SELECTED_PROFILE, i).apply();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // The saved index is restored after the spinner is refilled, because refilling
                // resets the selection. An index past the end (the last profile was deleted) falls
                // back to "Auto Select Server".
                final int selected = this.myPrefs.getInt(SELECTED_PROFILE, 0);
                this.profile_spin.setSelection(selected < listServe.size() ? selected : 0);

                if (active) {
                    profile_source = ProfileSource.SERVICE;
                    pr = current_profile();
                }
                // A profile override only applies when the service reports no current profile. If
                // the name is unknown, autoconnect is dropped.
                if (pr == null && profile_override != null) {
                    profile_source = ProfileSource.PRIORITY;
                    pr = pl.get_profile_by_name(profile_override);
                    if (pr == null) {
                        autoconnect = false;
                        android.util.Log.d(OpenVPNClient.TAG, "CLI: profile override not found");
                    } else
                        SpinUtil.set_spinner_selected_item(this.profile_spin, pr.get_name());
                }
                if (pr == null) {
                    if ((flags & UIF_PROFILE_SETTING_FROM_SPINNER) != 0) {
                        profile_source = ProfileSource.SPINNER;
                        pr = pl.get_profile_by_name(SpinUtil.get_spinner_selected_item(this.profile_spin));
                    } else {
                        profile_source = ProfileSource.PREFERENCES;
                        pr = pl.get_profile_by_name(prefs.get_string("profile"));
                    }
                }
                // The first profile is the last fallback, so pr is never null inside this branch.
                if (pr == null) {
                    profile_source = ProfileSource.LIST0;
                    pr = pl.get(0);
                }

                // With "Auto Select Server" chosen, the profile is replaced by the one named like
                // the server at mRandomServerIndex. If no such profile exists, or the lookup
                // throws, the earlier choice stays.
                if (this.profile_spin.getSelectedItemPosition() == 0) {
                    try {
                        JSONObject server = getServersArray().getJSONObject(this.mRandomServerIndex);
                        String name = server.getString("Name");
                        OpenVPNService.Profile named = pl.get_profile_by_name(name);
                        if (named != null)
                            pr = named;
                    } catch (Exception e) {
                    }
                }

                // The choice is persisted, and a reset event emitted, only when it did not come
                // from preferences and the event is not a reflection of our own reset. This stops
                // a reset from re-triggering itself.
                if (profile_source != ProfileSource.PREFERENCES
                        && (flags & UIF_REFLECTED) == 0) {
                    prefs.set_string("profile", pr.get_name());
                    gen_ui_reset_event(true);
                }

                this.profile_group.setVisibility(View.VISIBLE);
                // The profile can't be changed while connected.
                this.profile_spin.setEnabled(!active);
                this.profile_edit.setVisibility(active ? View.GONE : View.VISIBLE);
            } else {
                this.profile_group.setVisibility(View.GONE);
            }

            if (pr != null) {
                if ((flags & UIF_RESET) != 0)
                    pr.reset_dynamic_challenge();

                if (!active && (flags & 0x20) != 0) {
                    this.post_import_help_blurb.setVisibility(View.VISIBLE);
                } else if (active) {
                    this.post_import_help_blurb.setVisibility(View.GONE);
                }

                final ProxyList proxy_list = get_proxy_list();
                if (!active && proxy_list.size() > 0) {
                    SpinUtil.show_spinner(this, this.proxy_spin, proxy_list.get_name_list(true));
                    final String proxy_name = proxy_list.get_enabled(true);
                    if (proxy_name != null)
                        SpinUtil.set_spinner_selected_item(this.proxy_spin, proxy_name);
                    this.proxy_group.setVisibility(View.VISIBLE);
                } else
                    this.proxy_group.setVisibility(View.GONE);

                if (!active && pr.server_list_defined()) {
                    SpinUtil.show_spinner(this, this.server_spin, pr.get_server_list().display_names());
                    final String server_name = prefs.get_string_by_profile(
                            pr.get_name(), "server");
                    if (server_name != null)
                        SpinUtil.set_spinner_selected_item(this.server_spin, server_name);
                    this.server_group.setVisibility(View.VISIBLE);
                } else
                    this.server_group.setVisibility(View.GONE);

                EditText focus = null;
                if (active) {
                    this.username_group.setVisibility(View.GONE);
                    this.password_group.setVisibility(View.GONE);
                    this.pk_password_group.setVisibility(View.GONE);
                } else {
                    final boolean ul_def = pr.userlocked_username_defined();
                    final boolean autologin = pr.get_autologin();
                    final boolean pk_password_required = pr.get_private_key_password_required();
                    final boolean dynamic_challenge = pr.is_dynamic_challenge();
                    // Username is asked for unless autologin is on without a user-locked name. It
                    // is hidden entirely for dynamic challenges.
                    if (!autologin || (autologin && ul_def)) {
                        if (!dynamic_challenge) {
                            if (ul_def) {
                                this.username_edit.setText(pr.get_userlocked_username());
                                set_enabled(this.username_edit, false);
                            } else {
                                set_enabled(this.username_edit, true);
                                final String username = prefs.get_string_by_profile(
                                        pr.get_name(), "username");
                                // A missing saved username makes the username field the first
                                // field needing input, which also blocks autoconnect below.
                                if (username == null)
                                    focus = this.username_edit;
                                else
                                    this.username_edit.setText(username);
                            }
                            this.username_group.setVisibility(View.VISIBLE);
                        } else
                            this.username_group.setVisibility(View.GONE);
                    } else
                        this.username_group.setVisibility(View.GONE);
                    // The private-key password is prefilled only when the per-profile save flag is
                    // set. Otherwise the field is empty and may take focus.
                    if (pk_password_required) {
                        final boolean save_pk_password = prefs.get_boolean_by_profile(
                                pr.get_name(), "pk_password_save", RETAIN_AUTH);
                        this.pk_password_group.setVisibility(View.VISIBLE);
                        this.pk_password_save_checkbox.setChecked(save_pk_password);
                        String pk_password = save_pk_password ? this.pwds.get("pk", pr.get_name()) : null;
                        if (pk_password != null)
                            this.pk_password_edit.setText(pk_password);
                        else if (focus == null)
                            focus = this.pk_password_edit;
                    } else
                        this.pk_password_group.setVisibility(View.GONE);
                    if (!autologin && !dynamic_challenge) {
                        final boolean allow_password_save = pr.get_allow_password_save();
                        // A password is saved only if the profile allows it and the per-profile
                        // flag is on. RETAIN_AUTH is the default when no flag is stored.
                        final boolean save_auth_password = allow_password_save && prefs.get_boolean_by_profile(pr.get_name(), "auth_password_save", RETAIN_AUTH);
                        this.password_group.setVisibility(View.VISIBLE);
                        this.password_save_checkbox.setEnabled(allow_password_save);
                        this.password_save_checkbox.setChecked(save_auth_password);
                        String password = save_auth_password ? this.pwds.get("auth", pr.get_name()) : null;

                        if (password != null)
                            this.password_edit.setText(password);
                        else if (focus == null)
                            focus = this.password_edit;
                    } else
                        this.password_group.setVisibility(View.GONE);

                }

                // The challenge/response block appears only when inactive, without autologin, and
                // with a challenge present.
                if (!active && !pr.get_autologin() && pr.challenge_defined()) {
                    this.cr_group.setVisibility(View.VISIBLE);
                    final OpenVPNService.Challenge chl = pr.get_challenge();
                    this.challenge_view.setText(chl.get_challenge());
                    this.challenge_view.setVisibility(View.VISIBLE);
                    if (chl.get_response_required()) {
                        android.text.method.TransformationMethod tm = null;
                        // Echoed challenges show the response in clear text. The others mask it
                        // like a password.
                        if (chl.get_echo())
                            tm = SingleLineTransformationMethod.getInstance();
                        else {
                            tm = PasswordTransformationMethod.getInstance();
                        }
                        this.response_edit.setTransformationMethod(tm);
                        this.response_edit.setVisibility(View.VISIBLE);
                        if (focus == null)
                            focus = this.response_edit;
                    } else {
                        this.response_edit.setVisibility(View.GONE);
                    }
                    // A dynamic challenge expires. The timer rebuilds the UI at that moment if
                    // still disconnected.
                    if (pr.is_dynamic_challenge())
                        schedule_ui_reset(pr.get_dynamic_challenge_expire_delay());
                } else
                    this.cr_group.setVisibility(View.GONE);

                this.button_group.setVisibility(View.VISIBLE);


                if (active)
                    this.conn_details_group.setVisibility(View.VISIBLE);
                else
                    this.conn_details_group.setVisibility(View.GONE);

                // Autoconnect only when no field still needs input
                if (focus != null)
                    autoconnect = false;
                req_focus(focus);
            } else {
                this.post_import_help_blurb.setVisibility(View.GONE);
                this.proxy_group.setVisibility(View.GONE);
                this.server_group.setVisibility(View.GONE);
                this.username_group.setVisibility(View.GONE);
                this.pk_password_group.setVisibility(View.GONE);
                this.password_group.setVisibility(View.GONE);
                this.cr_group.setVisibility(View.GONE);
                this.conn_details_group.setVisibility(View.GONE);
                this.button_group.setVisibility(View.GONE);
                show_status_icon(R.drawable.info);
                show_status(R.string.no_profiles_loaded);

            }
            // Stats polling runs only while active.
            if (active)
                schedule_stats();
            else
                cancel_stats();
        }
        // last_active is updated on every call, so the next call can detect an active/inactive
        // change.
        this.last_active = active;
        // Autoconnect marks finish_on_connect as ENABLED. The activity can then close after a
        // successful connect, or on a cancelled VPN permission request.
        if (autoconnect && !active) {
            this.finish_on_connect = FinishOnConnect.ENABLED;
            try {
                startInjector();
            } catch (JSONException e) {
                showToast("Start VPN Error: " + e.getMessage());
            }
        }
    }

    private void enabledWidgets(boolean b) {
        if (b) {
            disconnect_button.setVisibility(View.GONE);
            connect_button.setVisibility(View.VISIBLE);

            graph.setVisibility(View.GONE);
        } else {
            disconnect_button.setVisibility(View.VISIBLE);
            connect_button.setVisibility(View.GONE);

            graph.setVisibility(View.VISIBLE);
        }
        // true means idle: the connect button, spinners and the tweak switch are usable, and the
        // graph is hidden.
        network_spin.setEnabled(b);
        profile_spin.setEnabled(b);
        switchButton.setEnabled(b);
    }

    private void set_enabled(EditText ed, boolean b) {
        ed.setEnabled(b);
        ed.setFocusable(b);
        ed.setFocusableInTouchMode(b);
    }

    private void raise_file_selection_dialog(int file_code) {
        if (file_code == REQUEST_IMPORT_PROFILE)
            raise_file_selection_dialog(file_code, R.string.select_profile);

        else if (file_code == REQUEST_IMPORT_PKCS12)
            raise_file_selection_dialog(file_code, R.string.select_pkcs12);

    }

    private void req_focus(final EditText e) {
        if (e != null)
            e.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, so nothing was granted.
        if (grantResults.length == 0)
            return;

        switch (requestCode) {
            case REQUEST_IMPORT_PROFILE:
            case REQUEST_IMPORT_PKCS12:
                for (int i = 0; i < grantResults.length; i++) {
                    // The file dialog opens only for a storage-read grant that was actually given.
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        raise_file_selection_dialog(requestCode);
                    }
                }
                break;

            case 99:
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            showToast("You need to Grant the permission to use Offline update");
                        }
                    }
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        cancel_ui_reset();
        this.autostart_profile_name = null;
        this.finish_on_connect = FinishOnConnect.DISABLED;
        int id = v.getId();
        if (id == R.id.connect) {
            try {

                this.mStatisticGraphDataStats.startConnected();
                startInjector();
            } catch (JSONException e) {
                showToast("Start VPN Error: " + e.getMessage());
            }

        } else if (id == R.id.disconnect) {
            this.mStatisticGraphDataStats.stop();
            stopVPN();

        } else if (id == R.id.profile_edit || id == R.id.proxy_edit) {
            openContextMenu(v);

        } else if (id == R.id.expire_date) {
            startActivity(new Intent(this, WebViewActivity.class));
        }
    }

    private void stopVPN() {
        stopInjector();
        enabledWidgets(true);
        submitDisconnectIntent(false);
        show_status(R.string.disconnected);
    }

    private void showClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear Data");
        builder.setMessage("Are you sure you want to Clear App Data?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                        ActivityManager am = (ActivityManager) OpenVPNClient.this.getSystemService(Context.ACTIVITY_SERVICE);
                        am.clearApplicationUserData();
                    } else {
                        String packageName = OpenVPNClient.this.getApplicationContext().getPackageName();
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec("pm clear " + packageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton("Cancel", null).show();
    }

    @Override
    public void onGenerate(String payload) {
        this.mCustomTweakEdit.setText(payload);
    }

    @Override
    public void onCancel() {
    }

    private void stopInjector() {

        if (this.mInjector != null) {
            this.mInjector.stopInjector();
        }
    }

    private void startInjector() throws JSONException {
        final ConfigUtil config = ConfigUtil.getInstance(this);

        String serverName = (String) this.profile_spin.getSelectedItem();
        config.setServerName(serverName);
        config.setCustomPayload(false);
        // A new random server index is drawn on every connect, in the range 0 to length-1. It
        // needs at least one server. The same index is later used by selected_profile_name and
        // ui_setup.
        this.mRandomServerIndex = new Random().nextInt(getServersArray().length());

        JSONObject network = (JSONObject) this.network_spin.getSelectedItem();
        JSONObject server = getServer();
        // Position 0 ("Auto Select Server"), or a profile that no server is named like (an imported
        // one), uses the random server. Other positions use the server whose Name matches the
        // spinner text.
        if (this.profile_spin.getSelectedItemPosition() == 0 || server == null) {
            server = getServersArray().getJSONObject(this.mRandomServerIndex);
        }

        // Credentials are stored in preferences here. do_connect reads them back instead of using
        // the edit fields.
        this.editor.putString(USERNAME, server.optString("Username", "")).apply();
        this.editor.putString(PASSWORD, server.optString("Password", "")).apply();
        config.setServerIP(server.getString("ServerIPHost"));
        config.setSslPort(server.getString("OpenVPNSSLPort"));
        config.setSshPort(server.getString("OpenVPNTCPPort"));
        config.setConnectionType(network.getInt("TunnelType"));

        try {
            if (network.has("SNIHost")) {
                config.setSni(network.getString("SNIHost"));
            }
            if (network.has("Payload")) {
                config.setPayload(network.getString("Payload"));
            }
            if (network.has("ProxySettings")) {
                JSONObject settings = network.getJSONObject("ProxySettings");
                String squid = settings.getString("Squid");
                String proxyPort = settings.getString("Port");
                config.setProxyPort(proxyPort);
                // A Squid value that contains "Default" or is empty falls back to the server host.
                // The port from the settings is kept.
                if (squid.contains("Default") || squid.isEmpty()) {
                    config.setProxy(server.getString("ServerIPHost"));
                } else {
                    config.setProxy(squid);
                }
            } else {
                // Networks without ProxySettings connect through the server host on port 80.
                config.setProxy(server.getString("ServerIPHost"));
                config.setProxyPort("80");
            }
        } catch (Exception e) {
            showToast("Start VPN Error: " + e.getMessage());
        }
        showExpireDate();

        // The injector service is started only after every ConfigUtil value is set, since it works
        // from that configuration.
        startService(new Intent(OpenVPNClient.this, InjectorService.class).setAction("START"));
    }

    /**
     * Linear search by Name against the profile spinner text. It returns null when nothing
     * matches, including while "Auto Select Server" is selected.
     */
    private JSONObject getServer() throws JSONException {
        JSONArray servers = getServersArray();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject obj = servers.getJSONObject(i);
            String val = obj.getString("Name");

            if (val.equals(SpinUtil.get_spinner_selected_item(this.profile_spin))) {
                return obj;
            }
        }
        return null;
    }

    private void showExpireDate() {
        new ExpireDate(this, this).start();
    }

    @Override
    public void onExpireDate(String status) {
        if (this.mExpireDate == null) {
            return;
        }
        // The literal "none" is shown as is. Any other value is treated as a date.
        if (status.equals("none")) {
            this.mExpireDate.setText("none");
        } else {
            this.mExpireDate.setText(getDaysLeft(status));
        }
    }

    @Override
    public void onDeviceNotMatch(String msg) {
        stopVPN();
    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void onAuthFailed(String auth_failed_reason) {
        stopVPN();
    }

    private String getDaysLeft(String string) {
        // Expects a year-month-day string, optionally followed by a space and more text. Only the
        // part before the first space is parsed.
        String[] arrOfStr = string.split("-");
        if (string.contains(" ")) {
            arrOfStr = string.split(" ");
            arrOfStr = arrOfStr[0].split("-");
        }
        Calendar userAge = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one. Hours and minutes keep the current
        // time of day, so the difference is close to whole days.
        userAge.set(Integer.valueOf(arrOfStr[0]), Integer.valueOf(arrOfStr[1]) - 1, Integer.valueOf(arrOfStr[2]));
        Calendar today = Calendar.getInstance();
        long diff = userAge.getTimeInMillis() - today.getTimeInMillis();
        // Integer division truncates toward zero. Less than one full day left shows "0 days left",
        // and past dates give negative counts.
        return String.format("%s days left", diff / (24 * 60 * 60 * 1000));

    }


    @Override
    public void startOpenVPN() {
        start_connect();
        super.startOpenVPN();
    }

    private void start_connect() {
        cancel_ui_reset();

        android.content.Intent vpnIntent = null;
        // VpnService.prepare returns null when the app already holds VPN rights. Otherwise the
        // consent activity must run first, and the connect continues in onActivityResult.
        if ((vpnIntent = VpnService.prepare(this)) != null) {
            try {
                android.util.Log.d(OpenVPNClient.TAG, "CLI: requesting VPN actor rights");
                startActivityForResult(vpnIntent, REQUEST_VPN_ACTOR_RIGHTS);
                return;
            } catch (ActivityNotFoundException ex) {
                android.util.Log.e(OpenVPNClient.TAG, "CLI: requesting VPN actor rights failed", ex);
                ok_dialog(resString(R.string.vpn_permission_dialog_missing_title),
                        resString(R.string.vpn_permission_dialog_missing_text));
                // Without the consent activity there is no way to get VPN rights, so connecting
                // stops after the dialog.
                return;
            }
        } else {
            android.util.Log.d(OpenVPNClient.TAG, "CLI: app is already authorized as VPN actor");
        }
        resolve_epki_alias_then_connect();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean consumed = false;
        final int view_id = v.getId();
        if (view_id == R.id.conn_details_boxed) {
            // The stats details toggle on touch-down. Returning true consumes the gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean expanded = prefs.get_boolean("expand_stats", false);
                prefs.set_boolean("expand_stats", !expanded);
                set_visibility_stats_expansion_group();
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return true;
    }

    private void resolve_epki_alias_then_connect() {
        resolveExternalPkiAlias(this.selected_profile(),
                new EpkiPost() {
                    public void post_dispatch(final String epki_alias) {
                        do_connect(epki_alias);
                    }
                });
    }

    private void do_connect(final String epki_alias) {
        // The username comes from the value startInjector stored, not from username_edit.
        final String saved_username = this.myPrefs.getString(OpenVPNClient.USERNAME, "");
        prefs.set_string("n_username", saved_username);

        // The checkbox is forced on, so the password below is always saved for this profile
        // whenever its group is visible.
        this.password_save_checkbox.setChecked(true);
        final String prof_name = selected_profile_name();
        String proxy_name = null;
        final ProxyList pl;
        // Proxy and server names are sent only when their groups are visible. Hidden groups send
        // null.
        if (this.proxy_group.getVisibility() == View.VISIBLE && (pl = get_proxy_list()) != null)
            proxy_name = pl.get_enabled(false);
        String server_name = null;
        if (this.server_group.getVisibility() == View.VISIBLE)
            server_name = SpinUtil.get_spinner_selected_item(this.server_spin);
        String pk_password = null;
        boolean pk_password_save = RETAIN_AUTH;
        if (this.pk_password_group.getVisibility() == View.VISIBLE) {
            pk_password = this.pk_password_edit.getText().toString();
            pk_password_save = this.pk_password_save_checkbox.isChecked();
            prefs.set_boolean_by_profile(prof_name, "pk_password_save",
                    pk_password_save);
            if (pk_password_save)
                this.pwds.set("pk", prof_name, pk_password);
            else
                this.pwds.remove("pk", prof_name);
        }
        String username = null;

        if (this.username_group.getVisibility() == View.VISIBLE) {
            username = this.myPrefs.getString(OpenVPNClient.USERNAME, "");
            if (username.length() > 0)
                prefs.set_string_by_profile(prof_name, "username", username);
        }

        String password = null;
        boolean auth_password_save = RETAIN_AUTH;
        if (this.password_group.getVisibility() == View.VISIBLE) {
            password = this.myPrefs.getString(OpenVPNClient.PASSWORD, "");
            auth_password_save = this.password_save_checkbox.isChecked();
            prefs.set_boolean_by_profile(prof_name, "auth_password_save",
                    auth_password_save);
            if (auth_password_save)
                this.pwds.set("auth", prof_name, password);
            else
                this.pwds.remove("auth", prof_name);
        }
        String response = null;
        if (this.cr_group.getVisibility() == View.VISIBLE) {
            response = this.response_edit.getText().toString();
        }
        // Fields are cleared only after every value has been read out of them.
        clear_auth();
        final String vpn_proto = prefs.get_string("vpn_proto");
        final String ipv6 = prefs.get_string("ipv6");
        final String conn_timeout = prefs.get_string("conn_timeout");
        final String compression_mode = prefs.get_string("compression_mode");
        clear_stats();
        this.submitConnectIntent(prof_name, server_name, vpn_proto, ipv6, conn_timeout,
                username, password, auth_password_save,
                pk_password, response,
                epki_alias, compression_mode,
                proxy_name, null, null,
                true, get_gui_version("net.openvpn.connect.android"));
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        android.util.Log.d(OpenVPNClient.TAG, String.format("CLI: onActivityResult request=%d result=%d",
                request_code, result_code));
        switch (request_code) {
            case REQUEST_VPN_ACTOR_RIGHTS:
                if (result_code == RESULT_OK) {
                    resolve_epki_alias_then_connect();
                } else if (result_code == RESULT_CANCELED) {
                    // A cancelled permission request finishes the activity in the plain ENABLED
                    // state. In the ACROSS_ONSTART state it demotes to ENABLED and retries once,
                    // so a second cancel finishes.
                    if (this.finish_on_connect == FinishOnConnect.ENABLED) {
                        this.finish();
                    } else if (this.finish_on_connect == FinishOnConnect.ENABLED_ACROSS_ONSTART) {
                        this.finish_on_connect = FinishOnConnect.ENABLED;
                        start_connect();
                    }

                }
                return;

            case REQUEST_IMPORT_PROFILE:
                if (result_code == RESULT_OK) {
                    final String path = data.getStringExtra("RESULT_PATH");
                    android.util.Log.d(OpenVPNClient.TAG, String.format("CLI: IMPORT_PROFILE: %s", path));
                    import_config(path);
                }
                return;

            case REQUEST_IMPORT_PKCS12:
                if (result_code == RESULT_OK) {
                    final String path = data.getStringExtra("RESULT_PATH");
                    android.util.Log.d(OpenVPNClient.TAG, String.format("CLI: IMPORT_PKCS12: %s", path));
                    import_pkcs12(path);
                }
                return;
        }
        super.onActivityResult(request_code, result_code, data);
    }

    private void import_config(String path) {
        try {
            final File file = new File(path);

            if (file.getPath().endsWith(".ovpn")) {

                ConfigParser cp = new ConfigParser();
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path))) {
                    cp.parseConfig(reader);
                }
                VpnProfile oVPN = cp.convertProfile();

                oVPN.mName = file.getName();

                // A custom configuration in an imported profile is replaced so traffic goes
                // through the local proxy on port 8989.
                if (oVPN.mConnections[0].mUseCustomConfig) {
                    oVPN.mConnections[0].mCustomConfiguration = "http-proxy-retry 1\nhttp-proxy 127.0.0.1 8989";
                }

                String name = oVPN.mName;
                // The stored text starts with an "imported" line followed by the generated config.
                String config = String.format("imported\n%s", oVPN.getConfigFile(this, false));

                // Without a bound service, the import is skipped but still reported as a success.
                if (getOpenVPNService() != null)
                getOpenVPNService().addProfile(name, config);
                showToast("Import Success!");
            }
        } catch (Exception e) {
            showToast("Import Profile Error: " + e.getMessage());
        }
    }

    public void menu(View v) {
        new FlipShareView.Builder(this, v)
                .addItem(new ShareItem("Update", Color.WHITE, 0xFF43549C, BitmapFactory.decodeResource(getResources(), R.drawable.update)))
                .addItem(new ShareItem("Show Logs", Color.WHITE, 0xFF009900, BitmapFactory.decodeResource(getResources(), R.drawable.open)))
                .addItem(new ShareItem("Tweak", Color.WHITE, 0xFFD9392D, BitmapFactory.decodeResource(getResources(), R.drawable.tweakers)))
                .addItem(new ShareItem("Clear data", Color.WHITE, 0xFF57708A, BitmapFactory.decodeResource(getResources(), R.drawable.refresh_ic)))
                .addItem(new ShareItem("Exit", Color.WHITE, 0xFF0280FF, BitmapFactory.decodeResource(getResources(), R.drawable.exit)))
                .setItemDuration(200)
                .setBackgroundColor(0x60000000)
                .setAnimType(1)
                .create().setOnFlipClickListener(new FlipShareView.OnFlipClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions follow the order of addItem calls above.
                switch (position) {
                    case 0:
                        showNoUpdate = true;
                        checkUpdates();
                        break;

                    case 1:
                        startActivity(new Intent(OpenVPNClient.this, LogsActivity.class));
                        break;

                    case 2:
                        showCustomTweakDialog();
                        break;

                    case 3:
                        showClearDataDialog();
                        break;

                    case 4:
                        exit();
                }
            }

            @Override
            public void dismiss() {

            }
        });
    }

    private void load_ui_elements() {
        this.main_scroll_view = findViewById(R.id.main_scroll_view);
        this.post_import_help_blurb = findViewById(R.id.post_import_help_blurb);
        this.profile_group = findViewById(R.id.profile_group);
        this.proxy_group = findViewById(R.id.proxy_group);
        this.server_group = findViewById(R.id.server_group);
        this.username_group = findViewById(R.id.username_group);
        this.password_group = findViewById(R.id.password_group);
        this.pk_password_group = findViewById(R.id.pk_password_group);
        this.cr_group = findViewById(R.id.cr_group);
        this.conn_details_group = findViewById(R.id.conn_details_group);
        this.stats_group = findViewById(R.id.stats_group);
        this.stats_expansion_group = findViewById(R.id.stats_expansion_group);
        this.info_group = findViewById(R.id.info_group);
        this.button_group = findViewById(R.id.button_group);
        this.profile_spin = findViewById(R.id.profile);
        this.profile_edit = findViewById(R.id.profile_edit);
        this.proxy_spin = findViewById(R.id.proxy);
        this.proxy_edit = findViewById(R.id.proxy_edit);
        this.server_spin = findViewById(R.id.server);
        this.challenge_view = findViewById(R.id.challenge);
        this.username_edit = findViewById(R.id.username);
        this.password_edit = findViewById(R.id.password);
        this.pk_password_edit = findViewById(R.id.pk_password);
        this.response_edit = findViewById(R.id.response);
        this.password_save_checkbox = findViewById(R.id.password_save);
        this.pk_password_save_checkbox = findViewById(R.id.pk_password_save);
        this.status_view = findViewById(R.id.status);
        this.status_icon_view = findViewById(R.id.status_icon);
        this.progress_bar = findViewById(R.id.progress);
        this.connect_button = findViewById(R.id.connect);
        this.disconnect_button = findViewById(R.id.disconnect);
        this.details_more_less = findViewById(R.id.details_more_less);
        this.last_pkt_recv_view = findViewById(R.id.last_pkt_recv);
        this.duration_view = findViewById(R.id.duration);
        this.bytes_in_view = findViewById(R.id.bytes_in);
        this.bytes_out_view = findViewById(R.id.bytes_out);
        this.connect_button.setOnClickListener(this);
        this.disconnect_button.setOnClickListener(this);
        this.profile_spin.setOnItemSelectedListener(this);
        this.proxy_spin.setOnItemSelectedListener(this);
        this.server_spin.setOnItemSelectedListener(this);
        registerForContextMenu(this.profile_spin);
        registerForContextMenu(this.proxy_spin);

        findViewById(R.id.conn_details_boxed).setOnTouchListener(this);
        this.progress_bar = findViewById(R.id.progress);
        this.profile_edit.setOnClickListener(this);
        registerForContextMenu(this.profile_edit);
        this.proxy_edit.setOnClickListener(this);
        registerForContextMenu(this.proxy_edit);
        this.username_edit.setOnEditorActionListener(this);
        this.password_edit.setOnEditorActionListener(this);
        this.pk_password_edit.setOnEditorActionListener(this);
        this.response_edit.setOnEditorActionListener(this);
        this.textgroups = new View[]{
                this.cr_group,
                this.password_group,
                this.pk_password_group,
                this.username_group
        };
        this.textviews = new EditText[]{
                this.response_edit,
                this.password_edit,
                this.pk_password_edit,
                this.username_edit
        };
    }
}
