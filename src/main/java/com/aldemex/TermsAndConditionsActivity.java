/*
 * Shows the terms screen, whose single button opens registration and finishes this activity so
 * Back does not return here.
 */
package com.aldemex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldemex.common.Utils;

/**
 * Terms and conditions page
 */
public class TermsAndConditionsActivity extends FragmentActivity implements View.OnClickListener {
    private ImageView ivLogoTnC;
    private TextView tvTnC;
    private Button btnTnC;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it sets up is already in place when the layout
        // is inflated.
        Utils.setLanguage(this);
        setContentView(R.layout.activity_terms_and_conditions);
        setUpView();
    }

    private void setUpView(){
        ivLogoTnC = (ImageView) findViewById(R.id.ivLogoAnC);
        tvTnC = (TextView) findViewById(R.id.tvAnC);
        btnTnC = (Button) findViewById(R.id.btnTnC);
        btnTnC.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the button is handled; clicks on other views do nothing.
        if (v == btnTnC) {
            Intent intent = new Intent(TermsAndConditionsActivity.this, RegistrationActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
