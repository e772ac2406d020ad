package com.jaldarel;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

/*
 * Shows the leaves of leaf.png, in the app's own folder on the sdcard, falling
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing file still opens the view, only with no leaves.
        setContentView(new LeafView(this, new File(getExternalFilesDir(null), "leaf.png").getPath()));
    }
}
