package ru.quarorel.dpsorder;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * The bank's payment form. The bank sends the browser back to a return URL: one containing
 * "success" gives RESULT_OK, one containing "fail" gives RESULT_CANCELED, and the checkout shows
 * its payment error. Back or Up closes the form, and the checkout stays as it was.
 */
@EActivity(R.layout.activity_card_payment)
public class ActivityCardPayment extends BaseDPSOrderActivity {

    /**
     * The bank's id of the order being paid.
     */
    @Extra
    String paymentOrderId;

    @Extra
    String formUrl;

    @ViewById
    WebView payment_web_view;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.card_payment_title);
        payment_web_view.getSettings().setJavaScriptEnabled(true);
        payment_web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onPaymentUrl(url);
            }
        });
        payment_web_view.loadUrl(formUrl);
    }

    /**
     * True when the URL ends the payment (the page is then not loaded).
     */
    boolean onPaymentUrl(String url) {
        if (url.contains("success")) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        if (url.contains("fail")) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        return false;
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
