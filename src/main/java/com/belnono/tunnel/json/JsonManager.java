package com.belnono.tunnel.json;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belnono.tunnel.utils.ConfigUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class JsonManager {

    /** Fetches a whole Servers.js; one with a new Version replaces files/Servers.js. */
    public static class ServerUpdate {
        public interface OnUpdateListener {
            void onShowUpdate(String version);

            void onNoUpdateAvailable(String version);

            void onUpdateError(String e);
        }

        private final Context mContext;
        private String mUrl;
        private OnUpdateListener mListener;

        public ServerUpdate(Context context) {
            this.mContext = context;
        }

        public void setURL(String url) {
            this.mUrl = url;
        }

        public void setUpdateListener(OnUpdateListener listener) {
            this.mListener = listener;
        }

        public void start() {
            RequestQueue queue = Volley.newRequestQueue(this.mContext);
            queue.add(new StringRequest(Request.Method.GET, this.mUrl, res -> {
                queue.stop();
                String current = ConfigUtil.getInstance(this.mContext).getConfigVersion();
                String version;
                try {
                    version = new JSONObject(res).getString("Version");
                    if (!version.equals(current)) {
                        try (FileOutputStream out = new FileOutputStream(new File(this.mContext.getFilesDir(), "Servers.js"))) {
                            out.write(res.getBytes("UTF-8"));
                        }
                    }
                } catch (Exception e) {
                    this.mListener.onUpdateError(e.getMessage());
                    return;
                }
                if (version.equals(current))
                    this.mListener.onNoUpdateAvailable(current);
                else
                    this.mListener.onShowUpdate(version);
            }, error -> {
                queue.stop();
                this.mListener.onUpdateError(error.toString());
            }));
        }
    }
}
