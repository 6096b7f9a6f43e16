package com.belnono.tunnel.core;

import android.content.Context;

import java.util.List;

/** An OpenVPN profile: its general directives and inline blocks, and its connections. */
public class VpnProfile {
    public String mName;
    public Connection[] mConnections;
    final List<String> mOptions;

    VpnProfile(List<String> options, Connection[] connections) {
        this.mOptions = options;
        this.mConnections = connections;
    }

    /**
     * The config text: the directives and inline blocks in their order, then each connection as a
     * remote line followed by its custom configuration when mUseCustomConfig. The flag changes nothing.
     */
    public String getConfigFile(Context context, boolean unused) {
        StringBuilder sb = new StringBuilder();
        for (String option : this.mOptions)
            sb.append(option).append('\n');
        for (Connection c : this.mConnections) {
            sb.append("remote ").append(c.mServerName).append(' ').append(c.mServerPort);
            if (c.mServerProto != null)
                sb.append(' ').append(c.mServerProto);
            sb.append('\n');
            if (c.mUseCustomConfig)
                sb.append(c.mCustomConfiguration).append('\n');
        }
        return sb.toString();
    }
}
