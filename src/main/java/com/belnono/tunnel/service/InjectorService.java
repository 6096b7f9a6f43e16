package com.belnono.tunnel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belnono.tunnel.utils.ConfigUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Listens on 127.0.0.1:8989 for the engine. Each connection's request header is dropped; the
 * connection goes on through the proxy with the payload (TunnelType 2) or over TLS with the SNI
 * host (TunnelType 3).
 */
public class InjectorService extends Service {
    private static final String TAG = "InjectorService";
    public static boolean isRunning;
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Socket> mSockets = ConcurrentHashMap.newKeySet();
    private ServerSocket mServer;
    private InjectorListener mListener;

    public interface InjectorListener {
        void startOpenVPN();
    }

    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    public void setListener(InjectorListener listener) {
        this.mListener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("START".equals(intent.getAction())) {
            try {
                if (this.mServer == null) {
                    final ServerSocket server = this.mServer = new ServerSocket(8989, 50, InetAddress.getLoopbackAddress());
                    isRunning = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            accept(server);
                        }
                    }).start();
                }
                this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.startOpenVPN();
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "listen", e);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopInjector();
    }

    public void stopInjector() {
        isRunning = false;
        try {
            if (this.mServer != null)
                this.mServer.close();
        } catch (IOException ignored) {
        }
        this.mServer = null;
        for (Socket s : this.mSockets)
            close(s);
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                final Socket client = server.accept();
                this.mSockets.add(client);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            }
        } catch (IOException e) {
            // closed by stopInjector
        }
    }

    private void serve(final Socket client) {
        Socket remote = null;
        try {
            // The engine's request header ends with a blank line.
            InputStream in = client.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b)
                if ((b = in.read()) < 0)
                    throw new EOFException();
            ConfigUtil config = ConfigUtil.getInstance(this);
            if (config.getConnectionType() == 3) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String type) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(config.getServerIP(), Integer.parseInt(config.getSslPort()));
                this.mSockets.add(remote = tls);
                SSLParameters params = tls.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(config.getSni())));
                tls.setSSLParameters(params);
                tls.startHandshake();
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            } else {
                this.mSockets.add(remote = new Socket(config.getProxy(), Integer.parseInt(config.getProxyPort())));
                String host = config.getServerIP(), port = config.getSshPort();
                remote.getOutputStream().write(config.getPayload().replace("[host_port]", host + ":" + port)
                        .replace("[host]", host).replace("[port]", port).replace("[crlf]", "\r\n")
                        .replace("[cr]", "\r").replace("[lf]", "\n").getBytes());
            }
            final Socket far = remote;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    relay(far, client);
                }
            }).start();
            relay(client, far);
        } catch (Exception e) {
            Log.e(TAG, "connection", e);
            close(client);
            close(remote);
        }
    }

    /** Copies until either side closes, then closes both. */
    private void relay(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private void close(Socket s) {
        if (s == null)
            return;
        this.mSockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
