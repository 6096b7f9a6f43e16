package com.belnono.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.net.tunnel.proxy.R;

import com.belnono.tunnel.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.openvpn.openvpn.ProxyList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Import, server choice, rename and delete of a profile; proxies. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    public static MenuItem item(int res_id, String key) {
        RoboMenuItem mi = new RoboMenuItem(res_id);
        mi.setIntent(new Intent().putExtra("net.openvpn.openvpn.MENU_KEY", key));
        return mi;
    }

    /** Imports text as office.ovpn through the file chooser; returns the chooser's intent. */
    static Intent importProfile(AppHost host, String text) throws Exception {
        File ovpn = new File(host.app.getCacheDir(), "office.ovpn");
        Files.write(ovpn.toPath(), text.getBytes());
        host.activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", ovpn.getPath()));
        return chooser;
    }

    String profiles() {
        return Arrays.toString(host.vpn.get_profile_list().profile_names());
    }

    @Test
    public void importedProfileServerChoiceRenameAndDelete() throws Exception {
        OpenVPNClient a = host.start(new Intent());
        Intent chooser = importProfile(host, "client\ndev tun\nproto tcp\nremote a.example 1194\nremote b.example 1194\n");
        assertEquals(FileDialog.class.getName(), chooser.getComponent().getClassName());
        assertTrue(host.await(() -> profiles().contains("office")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.post_import_help_blurb).getVisibility());

        Spinner servers = a.findViewById(R.id.server);
        assertEquals(View.VISIBLE, a.findViewById(R.id.server_group).getVisibility());
        a.onItemSelected(servers, null, 1, 1);
        host.run(100);
        assertEquals("b.example", servers.getSelectedItem());

        a.onContextItemSelected(item(R.string.profile_context_menu_rename, "office"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_profile_name)).setText("work");
        host.positive();
        assertTrue(host.await(() -> profiles().contains("work") && !profiles().contains("office")));
        a.onContextItemSelected(item(R.string.profile_context_menu_delete, "work"));
        host.positive();
        assertTrue(host.await(() -> !profiles().contains("work")));
    }

    @Test
    public void proxyIsChosenEditedForgottenAndDeleted() throws Exception {
        host.write(ProxyList.FILE_NAME, "{\"proxies\":[{\"name\":\"P1\",\"host\":\"proxy.example\",\"port\":\"3128\",\"username\":\"u\",\"password\":\"p\"}]}");
        OpenVPNClient a = host.start(new Intent());
        assertTrue(host.await(() -> a.findViewById(R.id.proxy_group).getVisibility() == View.VISIBLE));
        a.onItemSelected(a.findViewById(R.id.proxy), null, 1, 1);
        ProxyList pl = host.vpn.get_proxy_list();
        assertEquals("P1", pl.get_enabled(true));
        a.onContextItemSelected(item(R.string.proxy_context_edit, "P1"));
        EditText port = ShadowDialog.getLatestDialog().findViewById(R.id.edit_proxy_port);
        assertEquals("3128", port.getText().toString());
        port.setText("8000");
        host.positive();
        assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), ProxyList.FILE_NAME).toPath())).contains("\"8000\""));
        a.onContextItemSelected(item(R.string.proxy_context_forget_creds, "P1"));
        assertFalse(pl.has_saved_creds("P1"));
        a.onContextItemSelected(item(R.string.proxy_context_delete, "P1"));
        host.positive();
        assertTrue(host.await(() -> a.findViewById(R.id.proxy_group).getVisibility() == View.GONE));
        assertFalse(new String(Files.readAllBytes(new File(host.app.getFilesDir(), ProxyList.FILE_NAME).toPath())).contains("P1"));
    }
}
