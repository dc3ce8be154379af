// Stands in for Google Pay (com.google.android.gms:play-services-wallet): a plain billing service that answers unpaid
// (not ready to pay, no payment data). Tasks are the real play-services-tasks ones.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest();
    }
}
