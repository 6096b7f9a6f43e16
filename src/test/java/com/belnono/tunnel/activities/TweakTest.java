package com.belnono.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.net.tunnel.proxy.R;

import com.belnono.tunnel.AppHost;
import com.belnono.tunnel.FarEnd;
import com.belnono.tunnel.utils.ConfigUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Custom tweak with a generated payload, update, clear data, home, minimize and exit, logs. */
@RunWith(RobolectricTestRunner.class)
public class TweakTest {
    final AppHost host = new AppHost();
    final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void tearDown() {
        host.stop();
        System.clearProperty("https.proxyHost");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    String servers() throws Exception {
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), "Servers.js").toPath()), "UTF-8");
    }

    @Test
    public void customTweakWithGeneratedPayloadIsSavedAndSelected() throws Exception {
        OpenVPNClient a = host.start(new Intent());
        shadowOf(a).clickMenuItem(R.id.menu_custom_tweak);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.custok_tweak_save).performClick();
        assertEquals("Tweak Name is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.custom_tweak_name)).setText("My Tweak");
        d.findViewById(R.id.custom_tweak_generate).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.generator_host)).setText("m.example.com");
        host.positive();
        String payload = ((EditText) d.findViewById(R.id.custom_tweak_edit)).getText().toString();
        assertTrue(payload, payload.contains("Host: m.example.com[crlf]"));
        d.findViewById(R.id.custok_tweak_save).performClick();
        host.run(0);
        assertEquals("My Tweak", ((JSONObject) ((Spinner) a.findViewById(R.id.networks)).getSelectedItem()).getString("Name"));
        assertTrue(servers().contains("My Tweak"));
    }

    @Test
    public void updateSaysAlreadyUpdatedThenRewritesTheConfigAndRestarts() throws Exception {
        AtomicReference<String> version = new AtomicReference<>("1.0");
        SSLContext tls = FarEnd.tls();
        try (FarEnd proxy = new FarEnd((s, far) -> {
            far.readHead(s.getInputStream());
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), true);
            ssl.setUseClientMode(false);
            far.readHead(ssl.getInputStream());
            FarEnd.answer(ssl, "{\"Version\":\"" + version.get() + "\",\"Servers\":[],\"Networks\":[],\"SSLNetworks\":[]}");
        })) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "" + proxy.port());
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            OpenVPNClient a = host.start(new Intent());
            shadowOf(a).clickMenuItem(R.id.menu_update);
            assertTrue(host.await(() -> "Already updated!".equals(ShadowToast.getTextOfLatestToast())));
            version.set("2.0");
            shadowOf(a).clickMenuItem(R.id.menu_update);
            assertTrue(host.await(a::isFinishing));
            assertEquals("2.0", ConfigUtil.getInstance(a).getConfigVersion());
            assertTrue(servers().contains("\"2.0\""));
            assertNotNull(shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        }
    }

    @Test
    public void menusClearDataGoHomeShowLogsAndAskBeforeExit() throws Exception {
        OpenVPNClient a = host.start(new Intent());
        shadowOf(a).clickMenuItem(R.id.menu_clear_data);
        host.positive();
        assertTrue(shadowOf(a.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
        a.onBackPressed();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        View decor = a.getWindow().getDecorView();
        AppHost.find(decor, "Menu").performClick();
        ((View) AppHost.find(decor, "Show Logs").getParent()).performClick();
        assertEquals(LogsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AppHost.find(decor, "Menu").performClick();
        ((View) AppHost.find(decor, "Exit").getParent()).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Do you want to minimize or exit?", message.getText().toString());
        host.positive();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
