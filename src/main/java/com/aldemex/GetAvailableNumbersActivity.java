package com.aldemex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Only inflates activity_get_available_numbers; nothing else is set up here.
 */
public class GetAvailableNumbersActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_available_numbers);
    }
}
