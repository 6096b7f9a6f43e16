package com.belnono.tunnel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.tunnel.proxy.R;

/** Asks the account server when the saved account expires, for this device. */
public class ExpireDate {
    public interface ExpireDateListener {
        void onExpireDate(String status);

        void onDeviceNotMatch(String msg);

        void onError(String msg);

        void onAuthFailed(String reason);
    }

    private final Context mContext;
    private final ExpireDateListener mListener;

    public ExpireDate(Context context, ExpireDateListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void start() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        // Uri.Builder query-encodes each value. Unsaved credentials are sent as empty strings, and
        // ANDROID_ID ties the check to this device.
        String url = Uri.parse(this.mContext.getString(R.string.expire_date_url)).buildUpon()
                .appendQueryParameter("username", prefs.getString("VPN_USERNAME", ""))
                .appendQueryParameter("password", prefs.getString("VPN_PASSWORD", ""))
                .appendQueryParameter("device", Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID))
                .build().toString();
        // A new queue for each call, stopped once an answer or error arrives.
        final RequestQueue queue = Volley.newRequestQueue(this.mContext);
        queue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                queue.stop();
                try {
                    JSONObject answer = new JSONObject(res);
                    String status = answer.getString("status");
                    // Each request ends in exactly one listener call. An unknown status passes the
                    // whole body to onError; a missing status or expiry, or a body that is not
                    // JSON, passes the JSON error message.
                    if (status.equals("ok"))
                        mListener.onExpireDate(answer.getString("expiry"));
                    else if (status.equals("auth_failed"))
                        mListener.onAuthFailed(answer.optString("message"));
                    else if (status.equals("device_not_match"))
                        mListener.onDeviceNotMatch(answer.optString("message"));
                    else
                        mListener.onError(res);
                } catch (JSONException e) {
                    mListener.onError(e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // Network and HTTP failures arrive here as the VolleyError text.
                mListener.onError(error.toString());
            }
        }));
    }
}
