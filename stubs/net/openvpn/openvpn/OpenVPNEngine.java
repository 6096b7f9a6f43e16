/* Stand-in for the OpenVPN core and the TUN device (a native engine that no registry serves). It opens a TCP
   connection to the remote, through an HTTP proxy with CONNECT when one is given, reports its events, counts
   bytes and time, and reads the far end's AUTH_FAILED / INFO: / WARN: lines. No tunnel, no TUN interface. */
package net.openvpn.openvpn;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class OpenVPNEngine {
    /** name: connecting, connected, auth_failed, info_msg, warn_msg, transport_error or proxy_error. */
    public interface Listener { void event(String name, String info, ClientAPI_ConnectionInfo ci); }

    public String server_host, user, proxy_host, proxy_user, proxy_pass;
    public int server_port, proxy_port;
    /** Times in ms since the epoch, 0 when none. */
    public volatile long bytes_in, bytes_out, connected_time, last_packet_time;
    private final Listener listener;
    private final Socket sock = new Socket();
    private volatile boolean stopped;

    public OpenVPNEngine(Listener listener) {
        this.listener = listener;
    }

    /** Blocks until the far end closes, an error, an auth failure or stop(). */
    public void run() {
        listener.event("connecting", "", null);
        try {
            final boolean proxy = proxy_host != null;
            sock.connect(new InetSocketAddress(proxy ? proxy_host : server_host, proxy ? proxy_port : server_port));
            final InputStream in = sock.getInputStream();
            if (proxy) {
                final String hp = server_host + ":" + server_port;
                String req = "CONNECT " + hp + " HTTP/1.1\r\nHost: " + hp + "\r\n";
                if (proxy_user != null)
                    req += "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(
                            (proxy_user + ":" + proxy_pass).getBytes(StandardCharsets.UTF_8)) + "\r\n";
                send(req + "\r\n");
                final String status = read_line(in);
                if (!status.matches("HTTP/1\\.\\d 2\\d\\d.*")) {
                    listener.event("proxy_error", status, null);
                    return;
                }
                while (!read_line(in).isEmpty()) ;
            }
            final ClientAPI_ConnectionInfo ci = new ClientAPI_ConnectionInfo();
            ci.user = user != null ? user : "";
            ci.serverHost = server_host;
            ci.serverIp = sock.getInetAddress().getHostAddress();
            ci.serverPort = String.valueOf(server_port);
            ci.serverProto = "TCP";
            connected_time = System.currentTimeMillis();
            listener.event("connected", "", ci);
            final StringBuilder line = new StringBuilder();
            final byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes_in += n;
                last_packet_time = System.currentTimeMillis();
                for (int k = 0; k < n; k++) {
                    final char c = (char) (buf[k] & 0xff);
                    if (c != '\n') {
                        if (line.length() < 1024)
                            line.append(c);
                        continue;
                    }
                    final String l = line.toString().trim();
                    line.setLength(0);
                    if (l.startsWith("AUTH_FAILED")) {
                        listener.event("auth_failed", l.substring(11).replaceFirst("^,", ""), null);
                        return;
                    } else if (l.startsWith("INFO:"))
                        listener.event("info_msg", l.substring(5), null);
                    else if (l.startsWith("WARN:"))
                        listener.event("warn_msg", l.substring(5), null);
                }
            }
        } catch (IOException e) {
            if (!stopped)
                listener.event("transport_error", e.toString(), null);
        } finally {
            stop();
        }
    }

    public void stop() {
        stopped = true;
        try {
            sock.close();
        } catch (IOException ignored) {
        }
    }

    private void send(String s) throws IOException {
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        sock.getOutputStream().write(b);
        bytes_out += b.length;
    }

    private String read_line(InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; sb.append((char) c)) {
            if (c < 0)
                throw new EOFException("proxy closed the connection");
            bytes_in++;
        }
        bytes_in++;
        return sb.toString().trim();
    }
}
