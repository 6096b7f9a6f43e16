package com.belnono.tunnel.core;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an OpenVPN config: one directive a line, # and ; comments (dropped), inline
 * {@code <tag>...</tag>} blocks (kept verbatim), one Connection per {@code remote host [port] [proto]}
 * line. The http-proxy* and http-retry* lines go into every connection's custom configuration.
 */
public class ConfigParser {
    private final List<String> mOptions = new ArrayList<>();
    private final List<Connection> mConnections = new ArrayList<>();
    private final List<String> mCustom = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String t = line.trim();
            String[] f = t.split("\\s+");
            if (t.isEmpty() || t.startsWith("#") || t.startsWith(";"))
                continue;
            if (t.matches("<[^/>]+>")) {
                StringBuilder block = new StringBuilder(t);
                String end = "</" + t.substring(1);
                while ((line = in.readLine()) != null) {
                    block.append('\n').append(line);
                    if (line.trim().equals(end))
                        break;
                }
                this.mOptions.add(block.toString());
            } else if (f[0].equals("remote")) {
                Connection c = new Connection();
                c.mServerName = f[1];
                c.mServerPort = f.length > 2 ? f[2] : "1194";
                c.mServerProto = f.length > 3 ? f[3] : null;
                this.mConnections.add(c);
            } else if (t.startsWith("http-proxy") || t.startsWith("http-retry")) {
                this.mCustom.add(t);
            } else {
                this.mOptions.add(t);
            }
        }
    }

    public VpnProfile convertProfile() {
        for (Connection c : this.mConnections) {
            c.mUseCustomConfig = !this.mCustom.isEmpty();
            c.mCustomConfiguration = TextUtils.join("\n", this.mCustom);
        }
        return new VpnProfile(this.mOptions, this.mConnections.toArray(new Connection[0]));
    }
}
