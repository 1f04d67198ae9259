package com.meta.mm.core;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Finishes at once, so it never shows anything.
        finish();
    }
}
