package com.belnono.tunnel.service;

import static com.belnono.tunnel.service.OpenVPNService.PREFIX;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import app.net.tunnel.proxy.R;
import com.belnono.tunnel.service.OpenVPNService.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNServiceTest {
    private final List<EventMsg> events = new ArrayList<>();
    private OpenVPNService svc;

    @Before
    public void setUp() {
        svc = Robolectric.buildService(OpenVPNService.class).create().get();
        svc.client_attach(new EventReceiver() {
            public void event(EventMsg e) { events.add(e); }
            public PendingIntent get_configure_intent(int c) { return null; }
        });
    }

    private void start(String action, String... extras) {
        Intent i = new Intent(PREFIX + action);
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(PREFIX + extras[k], extras[k + 1]);
        svc.onStartCommand(i, 0, 1);
    }

    private EventMsg await(int res_id) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (EventMsg e : events)
                if (e.res_id == res_id)
                    return e;
        }
        throw new AssertionError("no event " + res_id);
    }

    private void connect(int proxy_port) throws Exception {
        Files.write(new File(svc.getFilesDir(), "US+East.ovpn").toPath(),
                ("client\nremote some.host.example 1194\nhttp-proxy 127.0.0.1 " + proxy_port + "\n").getBytes());
        start("RELOAD_PROFILES");
        start("CONNECT", "PROFILE", "US East");
    }

    @Test
    public void refusedConnectionGivesErrorEvent() throws Exception {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ss.close();
        connect(ss.getLocalPort());
        assertTrue(await(R.string.transport_error).info.contains("refused"));
        await(R.string.disconnected);
    }

    @Test
    public void profileValuesFromConfig() {
        Profile p = new Profile("p", null, "client\nremote a.example 1194\nremote b.example 443\nauth-user-pass\n"
                + "auth-nocache\nstatic-challenge \"Enter PIN\" 1\n# OVPN_ACCESS_SERVER_USERNAME=bob\n"
                + "<key>\n-----BEGIN ENCRYPTED PRIVATE KEY-----\n</key>\n");
        assertFalse(p.get_autologin() || p.get_allow_password_save() || p.is_deleteable());
        assertTrue(p.get_private_key_password_required() && p.server_list_defined());
        assertArrayEquals(new String[]{"a.example", "b.example"}, p.get_server_list().display_names());
        assertEquals("bob", p.get_userlocked_username());
        assertEquals("Enter PIN", p.get_challenge().get_challenge());
        assertTrue(p.get_challenge().get_echo() && !p.is_dynamic_challenge());
        Profile q = new Profile("q", null, "client\nremote a.example 1194\n");
        assertTrue(q.get_autologin() && q.get_allow_password_save() && !q.get_private_key_password_required());
        assertFalse(q.challenge_defined() || q.server_list_defined() || q.userlocked_username_defined());
    }
}
