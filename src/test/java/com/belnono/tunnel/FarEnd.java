package com.belnono.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A server on loopback for tests: each connection is handed to the test's handler on its own thread. */
public class FarEnd implements Closeable {
    public interface Handler {
        void handle(Socket s, FarEnd far) throws Exception;
    }

    public final ServerSocket server;
    /**
     * Handler threads add to these while the test thread reads them.
     */
    public final List<String> heads = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public FarEnd(ServerSocketFactory factory, Handler handler) throws IOException {
        // Port 0 picks a free port, read back with port(). Loopback only, with a backlog of 50.
        server = factory.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    // accept throws once the server is closed, and that ends this thread.
                    Socket s = server.accept();
                    // Kept so close() can also end sessions that are still open.
                    sockets.add(s);
                    new Thread(() -> {
                        try {
                            handler.handle(s, this);
                        } catch (Exception e) {
                            // the peer went away
                        }
                    }).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    public FarEnd(Handler handler) throws IOException {
        this(ServerSocketFactory.getDefault(), handler);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Reads a request header up to its blank line and records it. */
    public String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads a byte at a time so nothing past the blank line is consumed; the rest stays in the
        // stream for the handler.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            // At end of stream the partial head is still recorded and returned.
            if (c < 0)
                break;
            head.write(c);
        }
        heads.add(head.toString());
        return head.toString();
    }

    /** Answers an HTTP request with a JSON body and closes. */
    public static void answer(Socket s, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        // Content-Length and Connection: close let the client find the end of the body either way.
        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        s.getOutputStream().write(body);
        s.close();
    }

    /** A TLS context whose key is also its only trusted certificate (updates.example, sni.example). */
    public static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The same store supplies the key and the trust, both opened with this password.
        ks.load(FarEnd.class.getResourceAsStream("/tls.p12"), "testpass".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "testpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom means the default source is used.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    @Override
    public void close() throws IOException {
        // The server is closed first so no new connection arrives while open sockets are closed.
        server.close();
        for (Socket s : sockets)
            s.close();
    }
}
