package com.aldemex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Only inflates activity_call; nothing else is set up here.
 */
public class CallActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
    }
}
