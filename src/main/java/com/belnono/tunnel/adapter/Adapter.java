package com.belnono.tunnel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

public class Adapter {
    /** Spinner adapter of the networks: shows each one's Name; the item is the network itself. */
    public static class NetworkAdapter extends ArrayAdapter<JSONObject> {
        public NetworkAdapter(Context context, List<JSONObject> networks) {
            super(context, android.R.layout.simple_spinner_item, networks);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return name(super.getView(position, convertView, parent), position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return name(super.getDropDownView(position, convertView, parent), position);
        }

        private View name(View view, int position) {
            ((TextView) view).setText(getItem(position).optString("Name"));
            return view;
        }
    }
}
