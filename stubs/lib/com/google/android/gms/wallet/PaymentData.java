// Stands in for Google Pay (com.google.android.gms:play-services-wallet): a plain billing service that answers unpaid
// (not ready to pay, no payment data). Tasks are the real play-services-tasks ones.
package com.google.android.gms.wallet;

import android.content.Intent;

/** Nothing is ever paid here, so no result Intent holds payment data. */
public final class PaymentData {

    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public String toJson() {
        return null;
    }
}
