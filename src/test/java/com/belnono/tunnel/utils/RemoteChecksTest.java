package com.belnono.tunnel.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.belnono.tunnel.AppHost;
import com.belnono.tunnel.json.JsonManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The remote checks against a loopback server that acts as the HTTP proxy for updates.example. */
@RunWith(RobolectricTestRunner.class)
public class RemoteChecksTest implements JsonManager.ServerUpdate.OnUpdateListener, AppRemote.OnFinishListener, ExpireDate.ExpireDateListener {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;
    private volatile String answer, query;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            query = ex.getRequestURI().getRawQuery();
            byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
            ex.sendResponseHeaders(answer == null ? 500 : 200, answer == null ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private String run(String body, Runnable start) throws Exception {
        answer = body;
        calls.clear();
        start.run();
        new AppHost().await(() -> !calls.isEmpty());
        return calls.isEmpty() ? null : calls.get(0);
    }

    private String update(String body) throws Exception {
        return run(body, () -> {
            JsonManager.ServerUpdate update = new JsonManager.ServerUpdate(ctx);
            update.setURL("http://updates.example/servers");
            update.setUpdateListener(this);
            update.start();
        });
    }

    @Test
    public void serverUpdate() throws Exception {
        File saved = new File(ctx.getFilesDir(), "Servers.js");
        String current = ConfigUtil.getInstance(ctx).getConfigVersion();
        assertEquals("none " + current, update("{\"Version\":\"" + current + "\"}"));
        assertFalse(saved.exists());
        assertTrue(update(null).startsWith("error "));
        assertTrue(update("<html>").startsWith("error "));
    }

    @Test
    public void appRemote() throws Exception {
        AppRemote remote = new AppRemote(ctx);
        remote.setListener(this);
        assertEquals("finish false ", run("{\"expired\":false}", remote::start));
    }

    @Test
    public void expireDate() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("VPN_USERNAME", "u 1").putString("VPN_PASSWORD", "p&w").apply();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        Runnable start = () -> new ExpireDate(ctx, this).start();
        assertEquals("expire 2030-01-02 03:04:05", run("{\"status\":\"ok\",\"expiry\":\"2030-01-02 03:04:05\"}", start));
        assertEquals("username=u%201&password=p%26w&device=dev1", query);
        assertEquals("auth bad", run("{\"status\":\"auth_failed\",\"message\":\"bad\"}", start));
        assertEquals("device other", run("{\"status\":\"device_not_match\",\"message\":\"other\"}", start));
        assertTrue(run(null, start).startsWith("error "));
    }

    @Test
    public void exceptionHandlerLogsAndPassesOn() {
        List<Throwable> passed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        Throwable boom = new IllegalStateException("boom");
        new ExceptionHandler(new Activity()).uncaughtException(Thread.currentThread(), boom);
        assertEquals(List.of(boom), passed);
        assertTrue(ShadowLog.getLogsForTag("ExceptionHandler").get(0).msg.contains("boom"));
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public void onShowUpdate(String version) { calls.add("show " + version); }
    public void onNoUpdateAvailable(String version) { calls.add("none " + version); }
    public void onUpdateError(String e) { calls.add("error " + e); }
    public void onFinish(boolean expired, String msg) { calls.add("finish " + expired + " " + msg); }
    public void onExpireDate(String status) { calls.add("expire " + status); }
    public void onDeviceNotMatch(String msg) { calls.add("device " + msg); }
    public void onError(String msg) { calls.add("error " + msg); }
    public void onAuthFailed(String reason) { calls.add("auth " + reason); }
}
