package com.quadatro.h66.freelance.kpd.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.quadatro.h66.freelance.kpd.R;

/**
 * Shows the page named by the "dest" extra: "terms", "guideline" or "about".
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = (WebView) findViewById(R.id.webView);

        String dest = getIntent().getStringExtra("dest");
        String url;
        if ("terms".equals(dest)) {
            setTitle("Terms and Conditions");
            url = "https://www.medportal.example/terms";
        } else if ("guideline".equals(dest)) {
            setTitle("Doctor Guideline");
            url = "https://www.medportal.example/doctors/guideline";
        } else {
            setTitle("About");
            url = "https://www.medportal.example/about";
        }
        webView.loadUrl(url);
    }
}
