package ru.quarorel.dpsorder;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.ecommerce.Product;

import ru.quarorel.dpsorder.utils.Logger;

/**
 * Base of the app's screens. Analytics is the app's own code: every hit is written to the log.
 */
public abstract class BaseDPSOrderActivity extends AppCompatActivity {

    private static final String TAG = "DPSO";

    protected void trackPage(String page) {
        Logger.i(TAG, "page: " + page);
    }

    public void trackEvent(String category, String event) {
        Logger.i(TAG, "event: " + category + " / " + event);
    }

    protected void trackError(String message) {
        Logger.i(TAG, "error: " + message);
    }

    protected void trackPurchase(double total, double delivery, String codeword) {
        Logger.i(TAG, "purchase: total " + total + ", delivery " + delivery + ", codeword " + codeword);
    }

    public void trackAddToCart(Product product, String where) {
        Logger.i(TAG, "add to cart (" + where + "): " + product);
    }

    public void trackRemoveFromCart(Product product, String where) {
        Logger.i(TAG, "remove from cart (" + where + "): " + product);
    }

    protected void userLoggedIn(String userId) {
        Logger.i(TAG, "user: " + userId);
    }
}
