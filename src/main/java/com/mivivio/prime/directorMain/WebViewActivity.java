package com.mivivio.prime.directorMain;

import android.os.Bundle;
import android.webkit.WebView;

import com.mivivio.prime.launcher.BaseActivity;

/**
 * Shows the page at the Intent's "URL" extra, such as the director's firmware change log that
 * UpdateFragment opens.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
