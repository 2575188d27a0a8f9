/*
 * Stand-in for com.nononsenseapps.filepicker.FilePickerActivity (NoNonsense-FilePicker, folder mode):
 * lists ".." and the sub-folders of the current folder, starting at the "nononsense.intent.START_PATH"
 * extra; a tap opens a folder (".." the parent), the button returns the current folder as the result
 * data (a file Uri).
 */
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FilePickerActivity extends Activity {

    private File current;
    private final ArrayList<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Button select = new Button(this);
        select.setText("Select this folder");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(current)));
                finish();
            }
        });

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                show(position == 0 && current.getParentFile() != null ? current.getParentFile() : new File(current, names.get(position)));
            }
        });

        layout.addView(select);
        layout.addView(list);
        setContentView(layout);
        // Only the start path extra is read, and other extras such as the mode are ignored. A
        // missing start path throws here, where the library falls back to external storage.
        show(new File(getIntent().getStringExtra("nononsense.intent.START_PATH")));
    }

    private void show(File dir) {
        current = dir;
        setTitle(dir.getPath());
        names.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names);
        if (dir.getParentFile() != null) {
            names.add(0, "..");
        }
        adapter.notifyDataSetChanged();
    }
}
