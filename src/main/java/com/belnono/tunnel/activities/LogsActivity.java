package com.belnono.tunnel.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnono.tunnel.service.OpenVPNService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.net.tunnel.proxy.R;

/** Lists the service's log, one "HH:mm:ss event[ : info]" row per event, newest last. */
public class LogsActivity extends AppCompatActivity {
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
            final List<String> rows = new ArrayList<>();
            for (OpenVPNService.EventMsg e : ((OpenVPNService.LocalBinder) binder).getService().get_log())
                rows.add(fmt.format(new Date(e.time)) + " " + getString(e.res_id)
                        + (e.info.isEmpty() ? "" : " : " + e.info));
            ((ListView) findViewById(R.id.log_list)).setAdapter(
                    new ArrayAdapter<>(LogsActivity.this, android.R.layout.simple_list_item_1, rows));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logs);
        bindService(new Intent(this, OpenVPNService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
