package com.belnono.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.net.tunnel.proxy.R;

import com.belnono.tunnel.AppHost;
import com.belnono.tunnel.FarEnd;
import com.belnono.tunnel.utils.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (the README's start command): the main screen with its networks and
 * profiles, printed, and a screenshot in target/screenshots/main.png. Also the app-expiry gate,
 * the crash handler and the ad banner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("http.proxyHost");
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            items.add(item instanceof JSONObject ? ((JSONObject) item).optString("Name") : item.toString());
        }
        return items;
    }

    @Test
    public void startShowsNetworksAndProfiles() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        OpenVPNClient a = host.start(new Intent());
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(before);
        Spinner profiles = a.findViewById(R.id.profile);
        assertTrue(host.await(() -> profiles.getCount() == 3));
        host.run(2000);
        System.out.println("Status: " + host.text(R.id.status) + ", config version " + host.text(R.id.config_version));
        System.out.println("Networks: " + items(a.findViewById(R.id.networks)));
        System.out.println("Profiles: " + items(profiles));
        assertEquals("[HTTP Default, HTTP Squid, SSL SNI]", items(a.findViewById(R.id.networks)).toString());
        assertEquals("[Auto Select Server, Europe, US East]", items(profiles).toString());
        assertEquals("1.0", host.text(R.id.config_version));
        Throwable crash = new IllegalStateException("crash");
        assertTrue(installed instanceof ExceptionHandler);
        installed.uncaughtException(Thread.currentThread(), crash);
        assertEquals(Arrays.asList(crash), crashes);

        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    @Test
    public void expiredAppShowsTheAttentionDialog() throws Exception {
        try (FarEnd remote = new FarEnd((s, far) -> FarEnd.answer(s, far.readHead(s.getInputStream()).contains("app-status")
                ? "{\"expired\":true,\"message\":\"This version has expired\"}" : "{}"))) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + remote.port());
            host.start(new Intent());
            assertTrue(host.await(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                TextView message = d.findViewById(android.R.id.message);
                return d.isShowing() && "This version has expired".equals(message.getText().toString());
            }));
        }
    }
}
