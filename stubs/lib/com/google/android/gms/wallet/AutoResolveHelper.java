// Stands in for Google Pay (com.google.android.gms:play-services-wallet): a plain billing service that answers unpaid
// (not ready to pay, no payment data). Tasks are the real play-services-tasks ones.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AutoResolveHelper {

    private AutoResolveHelper() {
    }

    /**
     * When the task completes (listeners run on the main thread), the activity's onActivityResult gets requestCode
     * with RESULT_OK and the PaymentData if the task succeeded, else RESULT_CANCELED without data (sheet closed).
     */
    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<PaymentData>() {
            @Override
            public void onComplete(Task<PaymentData> done) {
                if (done.isSuccessful() && done.getResult() != null) {
                    Intent data = new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, done.getResult().toJson());
                    deliver(activity, requestCode, Activity.RESULT_OK, data);
                } else {
                    deliver(activity, requestCode, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    /** Activity.onActivityResult is protected; the real helper reaches it through a hidden fragment. */
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
