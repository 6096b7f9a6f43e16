package com.belnono.tunnel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Chooses a file: ".." goes up, a folder opens, a file is the result (RESULT_PATH). */
public class FileDialog extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String TITLE = "TITLE", START_PATH = "START_PATH", RESULT_PATH = "RESULT_PATH";
    private final List<File> files = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(TITLE));
        list = new ListView(this);
        list.setId(android.R.id.list);
        list.setOnItemClickListener(this);
        setContentView(list);
        open(new File(getIntent().getStringExtra(START_PATH)));
    }

    private void open(File dir) {
        files.clear();
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add("..");
        }
        File[] all = dir.listFiles();
        if (all == null) // unreadable folder
            all = new File[0];
        Arrays.sort(all, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                        : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : all) {
            files.add(f);
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = files.get(position);
        if (f.isDirectory()) {
            open(f);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getAbsolutePath()));
            finish();
        }
    }
}
