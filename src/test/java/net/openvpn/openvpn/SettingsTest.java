package net.openvpn.openvpn;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void proxyListRules() throws Exception {
        Files.write(new File(ctx.getFilesDir(), "proxies.json").toPath(), ("{\"enabled\":\"B\",\"proxies\":["
                + "{\"name\":\"A\",\"host\":\"127.0.0.1\",\"port\":\"3128\"},{\"name\":\"B\",\"host\":\"127.0.0.1\","
                + "\"port\":\"8080\",\"username\":\"u\",\"password\":\"p\"}]}").getBytes());
        ProxyList pl = new ProxyList(ctx);
        assertArrayEquals(new String[] {"None", "A", "B"}, pl.get_name_list(true));
        assertEquals("B", pl.get_enabled(true));
        assertTrue(pl.has_saved_creds("B"));
        pl.set_enabled("A");
        pl.forget_creds("B");
        pl.save();
        pl = new ProxyList(ctx);
        assertEquals("A", pl.get_enabled(true));
        assertFalse(pl.has_saved_creds("B"));
        pl.remove("A");
        assertTrue(pl.is_none(pl.get_enabled(true)));
        assertEquals(1, pl.size());
    }

}
