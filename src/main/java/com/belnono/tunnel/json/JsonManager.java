package com.belnono.tunnel.json;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
            final RequestQueue queue = Volley.newRequestQueue(this.mContext);
            queue.add(new StringRequest(Request.Method.GET, this.mUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                    queue.stop();
                    String current = ConfigUtil.getInstance(mContext).getConfigVersion();
                    String version;
                    try {
                        version = new JSONObject(res).getString("Version");
                        if (!version.equals(current)) {
                            try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "Servers.js"))) {
                                out.write(res.getBytes("UTF-8"));
                            }
                        }
                    } catch (Exception e) {
                        mListener.onUpdateError(e.getMessage());
                        return;
                    }
                    if (version.equals(current))
                        mListener.onNoUpdateAvailable(current);
                    else
                        mListener.onShowUpdate(version);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    mListener.onUpdateError(error.toString());
                }
            }));
        }
    }
}
