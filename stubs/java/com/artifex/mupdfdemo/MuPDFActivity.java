package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/**
 * Plain stand-in for the PDF viewer activity, written for this project (the viewer is not
 * rebuilt): it shows the name (extra "filename", else the file's own name) and the size of the
 * file it was given as the intent's data Uri.
 */
public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        File file = new File(uri == null || uri.getPath() == null ? "" : uri.getPath());
        String name = getIntent().getStringExtra("filename");
        TextView view = new TextView(this);
        view.setText((name != null ? name : file.getName()) + "\n" + file.length() + " 字节");
        setContentView(view);
    }
}
