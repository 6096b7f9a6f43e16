package com.belnono.tunnel.core;

/** One remote of a profile and the options that say how it is reached. */
public class Connection {
    public String mServerName;
    public String mServerPort;
    /** The remote line's protocol, or null when it names none. */
    public String mServerProto;
    public boolean mUseCustomConfig;
    public String mCustomConfiguration;
}
