package net.openvpn.openvpn;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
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

    @Test
    public void valuesKeptPerProfile() {
        SharedPreferences sp = ctx.getSharedPreferences("t", 0);
        PrefUtil pref = new PrefUtil(sp);
        PasswordUtil pwd = new PasswordUtil(sp);
        pref.set_string_by_profile("p1", "server", "s1");
        pref.set_string_by_profile("p2", "server", "s2");
        pref.set_boolean_by_profile("p1", "save", true);
        pwd.set("auth", "p1", "x1");
        pwd.set("auth", "p2", "x2");
        pwd.remove("auth", "p2");
        assertEquals("s1", pref.get_string_by_profile("p1", "server"));
        assertEquals("s2", pref.get_string_by_profile("p2", "server"));
        assertFalse(pref.get_boolean_by_profile("p2", "save", false));
        assertEquals("x1", pwd.get("auth", "p1"));
        assertNull(pwd.get("auth", "p2"));
    }
}
