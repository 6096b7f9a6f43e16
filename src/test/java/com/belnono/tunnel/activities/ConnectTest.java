package com.belnono.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.net.tunnel.proxy.R;

import com.belnono.tunnel.AppHost;
import com.belnono.tunnel.FarEnd;
import com.belnono.tunnel.service.InjectorService;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.time.LocalDate;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Connect over a payload or SNI network, messages, stats, expiry, disconnect, shortcut. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's server sessions lack getRequestedServerNames
public class ConnectTest {
    /**
     * %1$d is the TLS end's port and %2$d the proxy's. Only "Test" carries credentials, and single
     * quotes become double quotes before writing.
     */
    static final String SERVERS = "{'Version':'1.0','Servers':[{'Name':'Other','ServerIPHost':'127.0.0.1','OpenVPNTCPPort':'1194',"
            + "'OpenVPNSSLPort':'%1$d'},{'Name':'Test','ServerIPHost':'127.0.0.1','OpenVPNTCPPort':'1194',"
            + "'OpenVPNSSLPort':'%1$d','Username':'u','Password':'p'}],'Networks':[{'Name':'HTTP','TunnelType':2,"
            + "'Payload':'CONNECT [host_port] HTTP/1.1[crlf]X-Host: [host]:[port][lf]X-Cr: [cr][crlf][crlf]','ProxySettings':{'Squid':'127.0.0.1','Port':'%2$d'}}],"
            + "'SSLNetworks':[{'Name':'SSL','SNIHost':'sni.example','TunnelType':3}]}";
    /**
     * The proxy sends ESTABLISHED (39 bytes) then WARNING (25 bytes), so bytes_in should read 64.
     */
    static final String ESTABLISHED = "HTTP/1.1 200 Connection established\r\n\r\n", WARNING = "WARN:Maintenance tonight\n";
    final AppHost host = new AppHost();
    FarEnd proxy, tls, web;

    static void hello(SSLSocket ssl, FarEnd far) throws Exception {
        ssl.startHandshake();
        // Records the first server name the client asked for.
        far.heads.add(((SNIHostName) ((ExtendedSSLSession) ssl.getSession()).getRequestedServerNames().get(0)).getAsciiName());
    }

    @Before
    public void setUp() throws Exception {
        // One handler serves both ends. A TLS socket records its SNI; a plain one records the
        // CONNECT head and answers 200. Both then send the warning and read until the client
        // closes, which holds the tunnel open.
        FarEnd.Handler greet = (s, far) -> {
            InputStream in = s.getInputStream();
            if (s instanceof SSLSocket) {
                hello((SSLSocket) s, far);
            } else {
                far.readHead(in);
                s.getOutputStream().write(ESTABLISHED.getBytes());
            }
            s.getOutputStream().write(WARNING.getBytes());
            while (in.read() >= 0) ;
        };
        proxy = new FarEnd(greet);
        tls = new FarEnd(FarEnd.tls().getServerSocketFactory(), greet);
        // Expiry requests get a date eleven days ahead at 23:00, so the days left read 10 or 11
        // depending on the hour. Other requests get expired false.
        web = new FarEnd((s, far) -> FarEnd.answer(s, far.readHead(s.getInputStream()).contains("expiry")
                ? "{\"status\":\"ok\",\"expiry\":\"" + LocalDate.now().plusDays(11) + " 23:00:00\"}" : "{\"expired\":false}"));
        // The JDK's URL connections send plain-HTTP requests through this proxy, so they reach
        // web.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + web.port());
        host.write("Servers.js", String.format(SERVERS, tls.port(), proxy.port()).replace('\'', '"'));
        host.start(new Intent());
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        proxy.close();
        tls.close();
        web.close();
        System.clearProperty("http.proxyHost");
    }

    boolean connected() throws Exception {
        host.activity.findViewById(R.id.connect).performClick();
        return host.await(() -> host.text(R.id.status).equals("ON"));
    }

    @Test
    public void payloadConnectShowsStatsAndExpiryThenDisconnects() throws Exception {
        OpenVPNClient a = host.activity;
        Spinner profiles = a.findViewById(R.id.profile);
        profiles.setSelection(2); // "Test": a shortcut autostarts only a profile that has connected once
        host.run(0);
        assertTrue(connected());
        host.run(1000);
        // 1000 ms is past the 600 ms animation, so progress has reached its end value.
        assertEquals(100f, ReflectionHelpers.getField(a.findViewById(R.id.custom_progressBar), "progress"), 0);
        assertEquals("CONNECT 127.0.0.1:1194 HTTP/1.1\r\nX-Host: 127.0.0.1:1194\nX-Cr: \r\r\n\r\n", proxy.heads.get(0));
        assertEquals("127.0.0.1", host.text(R.id.server_host));
        assertTrue(host.await(() -> host.text(R.id.bytes_in).equals("" + (ESTABLISHED + WARNING).length())));
        assertTrue(host.await(() -> "Maintenance tonight".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));
        View more = a.findViewById(R.id.stats_expansion_group);
        int shown = more.getVisibility();
        // A touch on the details box toggles the extra stats group.
        a.onTouch(a.findViewById(R.id.conn_details_boxed), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotEquals(shown, more.getVisibility());

        assertTrue(host.await(() -> host.text(R.id.expireDate).matches("1[01] days left")));
        a.findViewById(R.id.expire_date).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.disconnect).performClick();
        assertTrue(host.await(() -> host.text(R.id.status).equals("OFF") && !host.vpn.is_active()));
        assertFalse(InjectorService.isRunning);
        // After disconnect, nothing listens on 8989.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8989));
        assertEquals(View.VISIBLE, a.findViewById(R.id.connect).getVisibility());

        profiles.setSelection(1);
        host.run(0);
        a.onContextItemSelected(ProfileTest.item(R.string.profile_context_menu_create_shortcut, "Test"));
        host.positive();
        Intent shortcut = host.app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        // The relaunch uses the shortcut intent on a new activity; the services are kept from the
        // first start.
        host.controller.pause().stop().destroy();
        host.start(shortcut);
        assertTrue(host.await(() -> host.text(R.id.status).equals("ON")));
        assertEquals("Test", host.vpn.get_current_profile().get_name());
        // A second CONNECT head shows the relaunch dialled again through the proxy.
        assertEquals(2, proxy.heads.size());
    }

    @Test
    public void sslConnectSendsTheSniHost() throws Exception {
        ((Spinner) host.activity.findViewById(R.id.networks)).setSelection(1);
        assertTrue(connected());
        assertEquals("sni.example", tls.heads.get(0));
        // Auto Select Server keeps the connected profile when no profile is named like the drawn server
        host.write("Servers.js", String.format(SERVERS, tls.port(), proxy.port()).replace("Other", "New").replace("'Test", "'Newer").replace('\'', '"'));
        host.vpn.gen_ui_reset_event(null);
        host.run(100);
        assertEquals("ON", host.text(R.id.status));
    }

    @Test
    public void importedProfileConnectsThroughTheInjector() throws Exception {
        ProfileTest.importProfile(host, "client\nremote 127.0.0.1 1194\nhttp-proxy 127.0.0.1 3128\n");
        assertTrue(host.await(() -> "office".equals(((Spinner) host.activity.findViewById(R.id.profile)).getSelectedItem())));
        assertTrue(connected());
        assertEquals("office", host.vpn.get_current_profile().get_name());
        // proxy saw exactly one head, so this connect went through the selected network's proxy.
        assertEquals(1, proxy.heads.size());
    }
}
