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
     * with RESULT_CANCELED and no data, as when the payment sheet is closed: the task never succeeds here.
     * Activity.onActivityResult is protected; the real helper reaches it through a hidden fragment.
     */
    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<PaymentData>() {
            @Override
            public void onComplete(Task<PaymentData> done) {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, Activity.RESULT_CANCELED, null);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
