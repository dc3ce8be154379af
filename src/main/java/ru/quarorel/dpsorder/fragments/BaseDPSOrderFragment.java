package ru.quarorel.dpsorder.fragments;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.ecommerce.Product;

import ru.quarorel.dpsorder.utils.Logger;

/**
 * Base of the app's fragments. Analytics hits are written to the log.
 */
public abstract class BaseDPSOrderFragment extends Fragment {

    protected void trackEvent(String category, String event) {
        Logger.i("DPSO", "event: " + category + " / " + event);
    }

    protected void trackProductDetails(Product product) {
        Logger.i("DPSO", "product details: " + product);
    }
}
