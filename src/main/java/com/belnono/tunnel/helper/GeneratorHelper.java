package com.belnono.tunnel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import net.openvpn.openvpn.SpinUtil;

import app.net.tunnel.proxy.R;

/** A dialog that builds an HTTP payload with the injector's tokens ([host_port], [crlf]). */
public class GeneratorHelper {
    public interface GeneratorListener {
        void onGenerate(String payload);

        void onCancel();
    }

    private final Context context;
    private GeneratorListener listener;

    public GeneratorHelper(Context context) {
        this.context = context;
    }

    public void setCancelListener(GeneratorListener listener) {
        this.listener = listener;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.generator_dialog, null);
        final EditText host = view.findViewById(R.id.generator_host);
        final Spinner method = view.findViewById(R.id.generator_method);
        SpinUtil.show_spinner(context, method, new String[]{"CONNECT", "GET", "POST", "HEAD", "PUT"});
        new AlertDialog.Builder(context).setTitle(R.string.generate).setView(view)
                .setPositiveButton(R.string.generate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onGenerate(payload(SpinUtil.get_spinner_selected_item(method), host.getText().toString()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    private static String payload(String method, String host) {
        String head = " HTTP/1.1[crlf]Host: " + host + "[crlf][crlf]";
        if (method.equals("CONNECT"))
            return "CONNECT [host_port]" + head;
        return method + " http://" + host + "/" + head + "CONNECT [host_port] HTTP/1.1[crlf][crlf]";
    }
}
