/*
 * Shows one of four fixed text pages, chosen by the string extra key (FAQ, PRIVACY, TERMS or
 * ABOUT), full-screen with no title bar and a scrolling body.
 */
package com.zalvonor.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvonor.R;

public class Activity_Info extends AppCompatActivity {

    TextView bodyText;
    String pageKey;
    TextView titleText;
    Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.information_screen_layout);
        bodyText = findViewById(R.id.infoBody);
        titleText = findViewById(R.id.infoTitle);
        // Lets a plain TextView scroll its long text without a ScrollView around it.
        bodyText.setMovementMethod(new ScrollingMovementMethod());
        pageKey = getIntent().getExtras().getString("key");

        // Matching is exact and case-sensitive; any other key leaves the title and body as the
        // layout defines them.
        if (pageKey.equals("FAQ")) {
            titleText.setText("FAQs");
            bodyText.setText(R.string.faqs);
        } else if (pageKey.equals("PRIVACY")) {
            titleText.setText("Privacy Policy");
            bodyText.setText(R.string.privacy_policy);
        } else if (pageKey.equals("TERMS")) {
            titleText.setText("Terms & Conditions");
            bodyText.setText(R.string.terms_and_conditions);
        } else if (pageKey.equals("ABOUT")) {
            titleText.setText("About Us");
            bodyText.setText(R.string.about_text);
        }

    }
}
