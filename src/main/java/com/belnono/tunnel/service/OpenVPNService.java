package com.belnono.tunnel.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;
import net.openvpn.openvpn.OpenVPNEngine;
import net.openvpn.openvpn.ProxyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.tunnel.proxy.R;

/**
 * Holds the profiles (the .ovpn files of the files folder), the proxy list and the event receivers, and runs
 * the engine stand-in on its own thread while connected. Events reach the receivers on the main thread.
 */
public class OpenVPNService extends VpnService {
    /**
     * Every intent action and extra is named with this prefix plus a suffix, e.g. PREFIX +
     * "CONNECT" for the connect action and PREFIX + "PROFILE" for the profile name.
     */
    public static final String PREFIX = "net.openvpn.openvpn.";
    /**
     * How post() files an event: EV_NORMAL becomes the last connection event, EV_PROF the last
     * profile event, and EV_RESET neither but borrows the progress of the last connection event.
     */
    private static final int EV_NORMAL = 0, EV_RESET = 1, EV_PROF = 2;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public interface EventReceiver {
        void event(EventMsg e);

        PendingIntent get_configure_intent(int request_code);
    }

    public static class EventMsg {
        public int flags;
        public int res_id;
        /**
         * Stays -1 unless a caller sets an icon.
         */
        public int icon_res_id = -1;
        public int priority;
        public int progress;
        public String info = "";
        public String profile_override;
        public ClientAPI_ConnectionInfo conn_info;
        /**
         * Stamped when the event is built, on the thread that built it, not when it is delivered.
         */
        public long time = System.currentTimeMillis();
        /**
         * Set only by gen_ui_reset_event; null for every other event.
         */
        private EventReceiver reflect_to;

        /**
         * In the events built here, priority is 0 or 1 and progress is 0, 30 or 100.
         */
        static EventMsg make(int res_id, int priority, int progress, String info) {
            final EventMsg e = new EventMsg();
            e.res_id = res_id;
            e.priority = priority;
            e.progress = progress;
            e.info = info;
            return e;
        }

        public static EventMsg disconnected() {
            return make(R.string.disconnected, 1, 0, "");
        }

        /** True when this reset event was generated for c itself. */
        public boolean is_reflected(Context c) {
            // This is an identity test, so it matches only the very object passed to
            // gen_ui_reset_event. The null check keeps a reset with no target from matching a null
            // c.
            return reflect_to != null && reflect_to == c;
        }
    }

    /**
     * Echo says whether the typed response may be shown as it is typed.
     */
    public static class Challenge {
        private final String challenge;
        private final boolean echo, response_required;

        Challenge(String challenge, boolean echo, boolean response_required) {
            this.challenge = challenge;
            this.echo = echo;
            this.response_required = response_required;
        }

        public String get_challenge() {
            return challenge;
        }

        public boolean get_response_required() {
            return response_required;
        }

        public boolean get_echo() {
            return echo;
        }
    }

    /**
     * Host names in the order of the profile's remote lines, duplicates kept.
     */
    public static class ServerList {
        private final String[] names;

        ServerList(String[] names) {
            this.names = names;
        }

        public String[] display_names() {
            return names;
        }
    }

    /**
     * Values are in whole seconds. The duration stays 0 until connected, and last_packet_received
     * stays -1 while no packet time is known.
     */
    public static class ConnectionStats {
        public long bytes_in, bytes_out;
        public int duration;
        public int last_packet_received = -1;
    }

    /** A profile and the values read from its config text. */
    public static class Profile {
        /**
         * Matches e.g. static-challenge "Enter PIN" 1: group 1 is the text without its quotes and
         * group 2 the echo flag. With matches() the flag must end the line.
         */
        private static final Pattern STATIC_CHALLENGE = Pattern.compile("static-challenge\\s+\"?(.*?)\"?\\s+([01])");
        final String name;
        final File file;
        final List<String[]> remotes = new ArrayList<>();
        String[] http_proxy;
        boolean tap, autologin = true, allow_password_save = true, epki;
        final boolean imported, pk_password_required;
        String userlocked_username, epki_alias;
        Challenge static_challenge, dynamic_challenge;
        long dynamic_challenge_expire;

        Profile(String name, File file, String text) {
            this.name = name;
            this.file = file;
            // Deletable and renameable only when the first line is exactly "imported".
            this.imported = text.startsWith("imported\n");
            // An encrypted key inside an inline key block means the user must give a key password.
            this.pk_password_required = Pattern.compile("<key>[^<]*ENCRYPTED").matcher(text).find();
            // One keyword per line. Remote lines add up, while a later http-proxy, dev or
            // static-challenge line overwrites an earlier one.
            for (String line : text.split("\n")) {
                // Trimmed so leading blanks don't yield an empty first word. A blank line splits
                // to [""], so a[0] always exists.
                line = line.trim();
                final String[] a = line.split("\\s+");
                final Matcher m = STATIC_CHALLENGE.matcher(line);
                // 30 is the length of this prefix, so the value is the text after "=".
                if (line.startsWith("# OVPN_ACCESS_SERVER_USERNAME="))
                    userlocked_username = line.substring(30);
                else if (m.matches())
                    static_challenge = new Challenge(m.group(1), m.group(2).equals("1"), true);
                else if (a[0].equals("remote") && a.length > 2)
                    remotes.add(new String[]{a[1], a[2]});
                else if (a[0].equals("http-proxy") && a.length > 2)
                    http_proxy = new String[]{a[1], a[2]};
                else if (a[0].equals("dev"))
                    tap = a[1].startsWith("tap");
                else if (a[0].equals("auth-user-pass"))
                    autologin = false;
                else if (a[0].equals("auth-nocache"))
                    allow_password_save = false;
                else if (a[0].equals("management-external-key"))
                    epki = true;
            }
        }

        public String get_name() {
            return name;
        }

        public boolean is_deleteable() {
            return imported;
        }

        public boolean is_renameable() {
            return imported;
        }

        public boolean get_autologin() {
            return autologin;
        }

        public boolean userlocked_username_defined() {
            return userlocked_username != null;
        }

        public String get_userlocked_username() {
            return userlocked_username;
        }

        public boolean get_private_key_password_required() {
            return pk_password_required;
        }

        public boolean get_allow_password_save() {
            return allow_password_save;
        }

        public boolean challenge_defined() {
            return get_challenge() != null;
        }

        /**
         * While set, a dynamic challenge overrides the static one.
         */
        public Challenge get_challenge() {
            return dynamic_challenge != null ? dynamic_challenge : static_challenge;
        }

        public boolean is_dynamic_challenge() {
            return dynamic_challenge != null;
        }

        /**
         * A list to pick from makes sense only with two or more remotes.
         */
        public boolean server_list_defined() {
            return remotes.size() > 1;
        }

        public boolean need_external_pki() {
            return epki;
        }

        public String get_epki_alias() {
            return epki_alias;
        }

        public void set_epki_alias(String alias) {
            epki_alias = alias;
        }

        public void forget_cert() {
            epki_alias = null;
        }

        /** ms until the dynamic challenge expires. */
        public long get_dynamic_challenge_expire_delay() {
            // Negative once expired. With no dynamic challenge ever set, it is far below zero.
            return dynamic_challenge_expire - System.currentTimeMillis();
        }

        public void reset_dynamic_challenge() {
            // A dynamic challenge is kept until its 60 s window ends.
            if (get_dynamic_challenge_expire_delay() <= 0)
                dynamic_challenge = null;
        }

        public ServerList get_server_list() {
            final String[] names = new String[remotes.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = remotes.get(i)[0];
            return new ServerList(names);
        }

        /** The remote whose host is server, else the first one. */
        String[] remote(String server) {
            // A null or unknown server falls back to the first remote, so the profile needs at
            // least one remote line.
            for (String[] r : remotes)
                if (r[0].equals(server))
                    return r;
            return remotes.get(0);
        }
    }

    /**
     * Kept sorted by name by load_profiles. Lookup is exact and returns null when no profile
     * matches.
     */
    public static class ProfileList extends ArrayList<Profile> {
        public Profile get_profile_by_name(String name) {
            for (Profile p : this)
                if (p.name.equals(name))
                    return p;
            return null;
        }

        public String[] profile_names() {
            final String[] names = new String[size()];
            for (int i = 0; i < names.length; i++)
                names[i] = get(i).name;
            return names;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    /**
     * Because of the main looper, events are delivered and the log and last events change on the
     * main thread, whatever thread posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventReceiver> receivers = new ArrayList<>();
    private final List<EventMsg> log = new ArrayList<>();
    private EventMsg last_event, last_event_prof_manage;
    private ProfileList profiles;
    private ProxyList proxy_list;
    private Profile current_profile;
    private OpenVPNEngine engine;
    private Thread engine_thread;

    @Override
    public void onCreate() {
        super.onCreate();
        proxy_list = new ProxyList(this);
        load_profiles();
    }

    @Override
    public void onDestroy() {
        stop_engine();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // The system binds with SERVICE_INTERFACE to run the VPN. Every other bind gets the local
        // binder.
        return SERVICE_INTERFACE.equals(i.getAction()) ? super.onBind(i) : binder;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int start_id) {
        try {
            handle(i);
        } catch (IOException e) {
            android.util.Log.e("OpenVPNService", "cannot handle " + i.getAction(), e);
        }
        // The service is not recreated after being killed unless start intents are pending, so
        // handle() never sees a null intent from a restart.
        return START_NOT_STICKY;
    }

    private void handle(Intent i) throws IOException {
        final String action = i.getAction(), name = i.getStringExtra(PREFIX + "PROFILE");
        if ((PREFIX + "CONNECT").equals(action))
            connect(i);
        else if ((PREFIX + "DISCONNECT").equals(action)) {
            // This only asks the engine to stop. The STOP extra also ends the service.
            stop_engine();
            if (i.getBooleanExtra(PREFIX + "STOP", false))
                stopSelf();
        } else if ((PREFIX + "DELETE_PROFILE").equals(action)) {
            profiles.get_profile_by_name(name).file.delete();
            // profile_changed reloads the list from disk before posting, so receivers see the file
            // change.
            profile_changed(R.string.profile_delete_success, 8, null);
        } else if ((PREFIX + "RENAME_PROFILE").equals(action)) {
            final String new_name = i.getStringExtra(PREFIX + "NEW_PROFILE");
            profiles.get_profile_by_name(name).file.renameTo(profile_file(new_name));
            profile_changed(R.string.profile_rename_success, 8, new_name);
        } else if ((PREFIX + "RELOAD_PROFILES").equals(action)) {
            load_profiles();
            // With a null target, is_reflected is false for every receiver.
            gen_ui_reset_event(null);
        }
    }

    public void client_attach(EventReceiver r) {
        receivers.add(r);
    }

    public void client_detach(EventReceiver r) {
        receivers.remove(r);
    }

    public boolean is_active() {
        // Active until en.run() returns, which can be a while after stop_engine.
        return engine_thread != null && engine_thread.isAlive();
    }

    public EventMsg get_last_event() {
        return last_event;
    }

    public EventMsg get_last_event_prof_manage() {
        return last_event_prof_manage;
    }

    public ProfileList get_profile_list() {
        return profiles;
    }

    public Profile get_current_profile() {
        return current_profile;
    }

    public ProxyList get_proxy_list() {
        return proxy_list;
    }

    /** Every event posted, oldest first. */
    public List<EventMsg> get_log() {
        // This is the live list, which only grows. It is changed on the main thread.
        return log;
    }

    public ConnectionStats get_connection_stats() {
        final ConnectionStats s = new ConnectionStats();
        // Read once so a connect() that swaps the engine can't mix two engines in one snapshot.
        final OpenVPNEngine en = engine;
        if (en != null) {
            final long now = System.currentTimeMillis();
            s.bytes_in = en.bytes_in;
            s.bytes_out = en.bytes_out;
            // e.g. connected 90500 ms ago gives a duration of 90. A time of 0 means not yet.
            if (en.connected_time > 0)
                s.duration = (int) ((now - en.connected_time) / 1000);
            if (en.last_packet_time > 0)
                s.last_packet_received = (int) ((now - en.last_packet_time) / 1000);
        }
        return s;
    }

    /** Saves an imported profile; name may end in ".ovpn". */
    public void addProfile(String name, String text) throws IOException {
        // "work.ovpn" and "work" both save as work.ovpn, and an existing profile of that name is
        // overwritten.
        name = name.replaceFirst("\\.ovpn$", "");
        try (OutputStream os = new FileOutputStream(profile_file(name))) {
            os.write(text.getBytes("UTF-8"));
        }
        // 8 | 0x20 is 0x28. Import events carry 0x20 besides the 8 of the other profile events.
        profile_changed(R.string.profile_import_success, 8 | 0x20, name);
    }

    public void gen_ui_reset_event(EventReceiver reflect_to) {
        final EventMsg e = EventMsg.make(R.string.ui_reset, 0, 0, "");
        e.flags = 8;
        e.reflect_to = reflect_to;
        post(e, EV_RESET);
    }

    private File profile_file(String name) throws IOException {
        // The name is URL-encoded so any name makes one file name, e.g. "my vpn" becomes
        // my+vpn.ovpn. load_profiles decodes it back.
        return new File(getFilesDir(), URLEncoder.encode(name, "UTF-8") + ".ovpn");
    }

    private void load_profiles() {
        final ProfileList pl = new ProfileList();
        try {
            for (File f : getFilesDir().listFiles()) {
                final String fn = f.getName();
                // Only .ovpn files count; the name drops those 5 characters and is decoded.
                if (fn.endsWith(".ovpn"))
                    pl.add(new Profile(URLDecoder.decode(fn.substring(0, fn.length() - 5), "UTF-8"), f,
                            new String(Files.readAllBytes(f.toPath()), "UTF-8")));
            }
        } catch (IOException e) {
            // One unreadable file ends the scan, and the profiles read before it are kept.
            android.util.Log.e("OpenVPNService", "cannot read the profiles", e);
        }
        pl.sort(new Comparator<Profile>() {
            @Override
            public int compare(Profile a, Profile b) {
                return a.name.compareTo(b.name);
            }
        });
        // Replaced whole after sorting, so readers never see a half-built list.
        profiles = pl;
    }

    private void profile_changed(int res_id, int flags, String profile_override) {
        load_profiles();
        final EventMsg e = EventMsg.make(res_id, 1, 0, "");
        e.flags = flags;
        e.profile_override = profile_override;
        post(e, EV_PROF);
    }

    private void connect(Intent i) {
        // The old thread may still be finishing while the new one starts, and its closing events
        // still arrive.
        stop_engine();
        final Profile pr = profiles.get_profile_by_name(i.getStringExtra(PREFIX + "PROFILE"));
        // Set even when null, so an unknown profile clears the current one.
        current_profile = pr;
        if (pr == null)
            return;
        if (pr.tap) {
            post(EventMsg.make(R.string.tap_not_supported, 1, 0, ""), EV_NORMAL);
            return;
        }
        final OpenVPNEngine en = new OpenVPNEngine(new OpenVPNEngine.Listener() {
            @Override
            public void event(String name, String info, ClientAPI_ConnectionInfo ci) {
                engine_event(pr, name, info, ci);
            }
        });
        // The SERVER extra picks a remote by host.
        final String[] remote = pr.remote(i.getStringExtra(PREFIX + "SERVER"));
        en.server_host = remote[0];
        en.server_port = Integer.parseInt(remote[1]);
        en.user = i.getStringExtra(PREFIX + "USERNAME");
        // A proxy from the proxy list wins over the profile's http-proxy, which carries no
        // credentials.
        final ProxyList.Item px = proxy_list.get(i.getStringExtra(PREFIX + "PROXY_NAME"));
        if (px != null) {
            en.proxy_host = px.host;
            en.proxy_port = Integer.parseInt(px.port);
            en.proxy_user = px.username;
            en.proxy_pass = px.password;
        } else if (pr.http_proxy != null) {
            en.proxy_host = pr.http_proxy[0];
            en.proxy_port = Integer.parseInt(pr.http_proxy[1]);
        }
        // Set before the thread starts so stop_engine and the stats see this engine.
        engine = en;
        engine_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Active is posted first. Disconnected and inactive follow only once run()
                // returns, whatever ended it.
                post(EventMsg.make(R.string.core_thread_active, 0, 0, ""), EV_NORMAL);
                en.run();
                post(EventMsg.disconnected(), EV_NORMAL);
                post(EventMsg.make(R.string.core_thread_inactive, 0, 0, ""), EV_NORMAL);
            }
        }, "OpenVPNEngine");
        engine_thread.start();
    }

    private void stop_engine() {
        if (engine != null)
            engine.stop();
    }

    /** Engine thread: turns an engine event into an EventMsg. */
    private void engine_event(Profile pr, String name, String info, ClientAPI_ConnectionInfo ci) {
        // The challenge is stored on pr, the profile given at connect time, even if another
        // profile is current by then.
        EventMsg e;
        switch (name) {
            case "connecting":
                e = EventMsg.make(R.string.connecting, 1, 30, info);
                break;
            case "connected":
                e = EventMsg.make(R.string.connected, 1, 100, info);
                e.conn_info = ci;
                break;
            case "info_msg":
                e = EventMsg.make(R.string.info_msg, 0, 100, info);
                break;
            case "warn_msg":
                e = EventMsg.make(R.string.warn_msg, 0, 100, info);
                break;
            case "auth_failed":
                // AUTH_FAILED,CRV1:flags:state_id:username_b64:challenge text (flags: E echo, R response required)
                final String[] f = info.split(":", 5);
                // The split limit of 5 keeps colons in the text, e.g. "CRV1:R,E:s1:u:PIN: 4
                // digits" gives the text "PIN: 4 digits", echoed and requiring a response.
                if (f[0].equals("CRV1") && f.length == 5) {
                    pr.dynamic_challenge = new Challenge(f[4], f[1].contains("E"), f[1].contains("R"));
                    // This gives a 60 s window; after it, reset_dynamic_challenge drops the
                    // challenge.
                    pr.dynamic_challenge_expire = System.currentTimeMillis() + 60000;
                }
                e = EventMsg.make(R.string.auth_failed, 1, 0, info);
                break;
            case "proxy_error":
                e = EventMsg.make(R.string.proxy_error, 1, 0, info);
                break;
            // Any other engine event name is reported as a transport error.
            default:
                e = EventMsg.make(R.string.transport_error, 1, 0, info);
        }
        post(e, EV_NORMAL);
    }

    private void post(final EventMsg e, final int kind) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (kind == EV_NORMAL)
                    last_event = e;
                else if (kind == EV_PROF)
                    last_event_prof_manage = e;
                else if (last_event != null) // a reset keeps the progress of the connection's last event
                    e.progress = last_event.progress;
                log.add(e);
                for (EventReceiver r : new ArrayList<>(receivers))
                    r.event(e);
            }
        });
    }
}
