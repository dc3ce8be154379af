// Stands in for Google Pay (com.google.android.gms:play-services-wallet): a plain billing service that answers unpaid
// (not ready to pay, no payment data). Tasks are the real play-services-tasks ones.
package com.google.android.gms.wallet;

import android.content.Intent;

/** The payment sheet's answer as its JSON text, carried in the result Intent. */
public final class PaymentData {

    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    PaymentData(String json) {
        this.json = json;
    }

    /** The payment data the result Intent holds, or null when it holds none. */
    public static PaymentData getFromIntent(Intent data) {
        String json = data != null ? data.getStringExtra(EXTRA_PAYMENT_DATA) : null;
        return json != null ? new PaymentData(json) : null;
    }

    public String toJson() {
        return json;
    }
}
