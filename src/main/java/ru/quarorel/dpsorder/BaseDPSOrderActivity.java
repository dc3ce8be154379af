package ru.quarorel.dpsorder;

import android.content.Intent;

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

    /**
     * The splash restarted after a pick in a brand or cuisine picker, with this screen's extras. A promotion push
     * travels on as the splash's action (the promotion to open): left as "promo_action", the splash would open the
     * picker again.
     */
    protected SplashActivity_.IntentBuilder_ splashAfterPick() {
        Intent launchExtras = new Intent(getIntent());
        String promoAction = launchExtras.getStringExtra("promo_action");
        launchExtras.removeExtra("promo_action");
        SplashActivity_.IntentBuilder_ splash = SplashActivity_.intent(this).extras(launchExtras).brandChange(true);
        if (promoAction != null) {
            splash.action(Integer.valueOf(promoAction));
        }
        return splash;
    }
}
