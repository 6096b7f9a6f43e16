/* Stand-in for the OpenVPN core's connection info (the core, a native engine, is served by no registry;
   see OpenVPNEngine). Every value is a string, empty when unknown. */
package net.openvpn.openvpn;

public class ClientAPI_ConnectionInfo {
    String vpnIp4 = "", vpnIp6 = "", user = "", clientIp = "", serverHost = "", serverIp = "", serverPort = "",
            serverProto = "";

    public String getVpnIp4() {
        return vpnIp4;
    }

    public String getVpnIp6() {
        return vpnIp6;
    }

    public String getUser() {
        return user;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getServerProto() {
        return serverProto;
    }
}
