package com.belnono.tunnel.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.tunnel.proxy.R;

/**
 * Asks the app's remote whether this app is expired. The answer is {"expired": bool, "message": ...};
 * no answer leaves the listener uncalled.
 */
public class AppRemote {
    /**
     * setListener must be called before start().
     */
    public interface OnFinishListener {
        void onFinish(boolean expired, String msg);
    }

    private final Context mContext;
    private OnFinishListener mListener;

    public AppRemote(Context context) {
        this.mContext = context;
    }

    public void setListener(OnFinishListener listener) {
        this.mListener = listener;
    }

    public void start() {
        // A new queue for each call, stopped once an answer or error arrives.
        final RequestQueue queue = Volley.newRequestQueue(this.mContext);
        queue.add(new StringRequest(Request.Method.GET, this.mContext.getString(R.string.app_remote_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                queue.stop();
                try {
                    JSONObject answer = new JSONObject(res);
                    // A missing or non-boolean "expired", or text that is not JSON, leaves the
                    // listener uncalled. A missing "message" gives "".
                    mListener.onFinish(answer.getBoolean("expired"), answer.optString("message"));
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        }));
    }
}
