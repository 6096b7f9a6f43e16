package com.belnono.tunnel.core;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.net.tunnel.proxy.R;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    @Test
    public void templateParsedChangedAndWrittenBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String block = "<ca>\n# kept\n  AAA\n</ca>";
        String text = new String(ctx.getResources().openRawResource(R.raw.config).readAllBytes())
                + "; note\nhttp-proxy p.example 3128\n" + block + "\n";
        ConfigParser cp = new ConfigParser();
        cp.parseConfig(new StringReader(text));
        VpnProfile p = cp.convertProfile();
        Connection c = p.mConnections[0];
        assertEquals("vpn.example", c.mServerName);
        assertTrue(c.mUseCustomConfig);
        assertEquals("http-proxy p.example 3128", c.mCustomConfiguration);

        c.mServerName = "h.example";
        c.mServerPort = "443";
        c.mCustomConfiguration = "http-retry 1\nhttp-proxy 127.0.0.1 8989";
        String out = p.getConfigFile(ctx, true);
        assertTrue(out, out.endsWith("remote h.example 443\nhttp-retry 1\nhttp-proxy 127.0.0.1 8989\n"));
        assertTrue(out.startsWith("client\ndev tun\nproto tcp\n"));
        assertTrue(out.contains("auth-user-pass\n"));
        assertTrue(out.contains(block));
        assertFalse(out.contains("vpn.example"));
        assertFalse(out.contains("p.example"));
        assertFalse(out.contains("note"));
    }
}
