package com.belnono.tunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.*;
import app.net.tunnel.proxy.R;
import com.belnono.tunnel.activities.*;
import com.belnono.tunnel.adapter.Adapter;
import com.belnono.tunnel.view.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final List<String> calls = new ArrayList<>();

    private FlipShareView flip(Activity a) {
        // The anchor is the content view itself, so the menu sits at its bottom edge. The clicks
        // below are performed directly, so placement does not matter.
        FlipShareView v = new FlipShareView.Builder(a, a.findViewById(android.R.id.content))
                .addItem(new ShareItem("A", 0, 0, null)).addItem(new ShareItem("B", 0, 0, null)).create();
        v.setOnFlipClickListener(new FlipShareView.OnFlipClickListener() {
            public void onItemClick(int p) { calls.add("item" + p); }
            public void dismiss() { calls.add("dismiss"); }
        });
        return v;
    }

    @Test
    public void flipMenuClicks() {
        Activity a = Robolectric.setupActivity(Activity.class);
        FlipShareView v = flip(a);
        ((ViewGroup) v.getChildAt(0)).getChildAt(1).performClick();
        assertNull(v.getParent());
        // A click on the layer itself acts as an outside tap and reports dismiss.
        flip(a).performClick();
        // Both menus share calls, so the order shows the row click was reported first.
        assertEquals(Arrays.asList("item1", "dismiss"), calls);
    }

    @Test
    public void networkNames() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        // org.json accepts unquoted names and single quotes.
        Adapter.NetworkAdapter ad = new Adapter.NetworkAdapter(a, Arrays.asList(new JSONObject("{Name:'N1'}"), new JSONObject("{Name:'N2'}")));
        assertEquals("N1", ((TextView) ad.getView(0, null, new FrameLayout(a))).getText().toString());
        assertEquals("N2", ((TextView) ad.getDropDownView(1, null, new FrameLayout(a))).getText().toString());
    }

    @Test
    public void fileDialog() throws Exception {
        File dir = Files.createTempDirectory("fd").toFile();
        new File(dir, "sub").mkdir();
        File f = new File(dir, "a.ovpn");
        f.createNewFile();
        Activity a = Robolectric.buildActivity(FileDialog.class,
                new Intent().putExtra(FileDialog.START_PATH, dir.getPath())).setup().get();
        ListView l = a.findViewById(android.R.id.list);
        // In dir, position 0 leads up, 1 is sub and 2 is a.ovpn. Inside the empty sub, only the up
        // entry remains.
        l.performItemClick(null, 1, 1); // into sub/
        assertEquals(1, l.getAdapter().getCount());
        l.performItemClick(null, 0, 0); // back up
        l.performItemClick(null, 2, 2); // the file
        // Choosing a file finishes with RESULT_OK and the file's absolute path.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(f.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
    }
}
