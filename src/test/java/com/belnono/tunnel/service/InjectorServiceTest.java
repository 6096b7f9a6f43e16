package com.belnono.tunnel.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belnono.tunnel.utils.ConfigUtil;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt sessions lack getRequestedServerNames
public class InjectorServiceTest {
    private final ConfigUtil config = ConfigUtil.getInstance(RuntimeEnvironment.getApplication());
    private InjectorService service;
    private boolean started;

    @After
    public void tearDown() {
        service.stopInjector();
    }

    /** Starts the injector and connects to it as the engine does. */
    private Socket engine() throws Exception {
        config.setServerIP("127.0.0.1");
        service = Robolectric.buildService(InjectorService.class).create().get();
        service.setListener(() -> started = true);
        service.onStartCommand(new Intent().setAction("START"), 0, 1);
        for (int i = 0; i < 50 && !started; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(started && InjectorService.isRunning);
        Socket s = timeout(new Socket("127.0.0.1", 8989));
        s.getOutputStream().write("CONNECT 127.0.0.1:1194 HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
        return s;
    }

    private static <T extends Socket> T timeout(T s) throws Exception {
        s.setSoTimeout(5000);
        return s;
    }

    private static String read(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b);
    }

    @Test
    public void httpPayloadThroughProxyThenStop() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(5000);
            config.setConnectionType(2);
            config.setSshPort("1194");
            config.setProxy("127.0.0.1");
            config.setProxyPort("" + proxy.getLocalPort());
            config.setPayload("GET http://[host_port]/ HTTP/1.1[crlf]Host: [host]:[port][cr][lf][lf]");
            Socket engine = engine();
            Socket far = timeout(proxy.accept());
            String payload = "GET http://127.0.0.1:1194/ HTTP/1.1\r\nHost: 127.0.0.1:1194\r\n\n";
            assertEquals(payload, read(far, payload.length()));
            far.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            assertEquals("HTTP/1.1 200 OK\r\n\r\n", read(engine, 19));
            engine.getOutputStream().write("ping".getBytes());
            assertEquals("ping", read(far, 4));

            service.stopInjector();
            assertFalse(InjectorService.isRunning);
            assertEquals(-1, far.getInputStream().read());
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8989));
        }
    }

    @Test
    public void tlsWithSniHost() throws Exception {
        char[] pass = "secret".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("/injector.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            config.setConnectionType(3);
            config.setSslPort("" + server.getLocalPort());
            config.setSni("sni.example.com");
            Socket engine = engine();
            SSLSocket far = timeout((SSLSocket) server.accept());
            assertEquals(new SNIHostName("sni.example.com"),
                    ((ExtendedSSLSession) far.getSession()).getRequestedServerNames().get(0));
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", read(engine, 39));
            engine.getOutputStream().write("ping".getBytes());
            assertEquals("ping", read(far, 4));
            far.getOutputStream().write("pong".getBytes());
            assertEquals("pong", read(engine, 4));
            far.close();
            assertEquals(-1, engine.getInputStream().read());
        }
    }
}
