/*
 * Opens the page named by the url extra in an in-app WebView, titled with the name extra, with
 * JavaScript on. The up arrow closes the screen.
 */
package ru.quarorel.dpsorder;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Shows a web page (licence, delivery conditions) titled with name.
 */
@EActivity(R.layout.activity_web_view)
public class ActivityWebView extends BaseDPSOrderActivity {

    @Extra
    String url;

    @Extra
    String name;

    @ViewById
    WebView web_view;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(name);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Links open in this view instead of a browser.
        web_view.setWebViewClient(new WebViewClient());
        // Loading comes after the client is set, so the first page and any links it follows stay
        // in this view.
        web_view.loadUrl(url);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
