/*
 * Attaches broadcast receivers to each activity through the application-wide lifecycle callbacks,
 * so that promotion, feedback and locale-change broadcasts reach whichever activity is live. The
 * locale receiver lives from create to destroy. The feedback receivers live from resume to pause.
 * The promotion receiver is registered on resume and dropped on destroy. SplashActivity is left
 * out of the promotion and feedback receivers. A locale change only raises an instance flag, which
 * the next resume consumes to show a dialog. Each resume also broadcasts UNAUTHORIZED when the
 * stored menu is empty and delivery is available.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Static and shared by all activities; it is set on each registration and cleared on each
     * unregistration, so it tracks the latest call, not a count of registered activities.
     */
    private static boolean isPromotionReceiverRegistered = false;
    /**
     * Written only by localeChangedReceiver and cleared after use in onActivityResumed, so one
     * locale change shows the dialog once.
     */
    private boolean shouldRestartApp = false;

    public static boolean isPromotionReceiverRegistered() {
        return isPromotionReceiverRegistered;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Runs for every activity, SplashActivity included; the matching unregister is the last
        // step of onActivityDestroyed.
        activity.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        String s = activity.getClass() + ":";

        try {
            if (!(activity instanceof SplashActivity)) {
                // Resume can run many times for one activity, and any exception from registering
                // is swallowed; the flag is set only if registration returns normally.
                activity.registerReceiver(promotionPushReceiver, new IntentFilter("ru.quarorel.dpsorder.grenka.PROMOTION_INTENT"));
                isPromotionReceiverRegistered = true;
            }
        } catch (Exception e) {
            //expected
        }

        try {
            if (!(activity instanceof SplashActivity)) {
                // These three are unregistered in onActivityPaused, so feedback dialogs can be
                // shown only by an activity between resume and pause.
                activity.registerReceiver(feedbackDoneReceiver, new IntentFilter("ru.quarorel.dpsorder.grenka.FEEDBACK.DONE"));
                activity.registerReceiver(feedbackOrderReceiver, new IntentFilter("ru.quarorel.dpsorder.grenka.FEEDBACK.ORDER"));
                activity.registerReceiver(feedbackServiceReceiver, new IntentFilter("ru.quarorel.dpsorder.grenka.FEEDBACK.SERVICE"));
            }
        } catch (Exception e) {
            //expected
        }

        // The broadcast goes out through the application context rather than the activity, and it
        // repeats on every resume while the menu stays empty.
        if (Utils.isEmpty(RealmManager.getInstance().getMenu())) {
            s += "menuEmpty:";
            if (Settings.isDeliveryAvailable()) {
                s += "DeliveryAvailable:";
                Intent unauthorized = new Intent("ru.quarorel.dpsorder.grenka.UNAUTHORIZED");
                MainApplication_.getInstance().getApplicationContext().sendBroadcast(unauthorized);
            }
        }

        if (shouldRestartApp) {
            Utils.showLocaleChangedDialog(activity);
            shouldRestartApp = false;
        }

        s += "End:";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (!(activity instanceof SplashActivity)) {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which the catch absorbs.
                activity.unregisterReceiver(feedbackDoneReceiver);
                activity.unregisterReceiver(feedbackOrderReceiver);
                activity.unregisterReceiver(feedbackServiceReceiver);
            }
        } catch (Exception e) {
            //expected
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            // The exit receiver is unregistered for all activities except these five types; a
            // failure is ignored.
            if ((!(activity instanceof SplashActivity))
                    && (!(activity instanceof ActivityBrand))
                    && (!(activity instanceof ActivityBrandOldDesign))
                    && (!(activity instanceof ActivityCuisine))
                    && (!(activity instanceof ActivityMain))) {
                activity.unregisterReceiver(exitReceiver);
            }
        } catch (Exception e) {
            //expected
        }

        try {
            if (!(activity instanceof SplashActivity)) {
                activity.unregisterReceiver(promotionPushReceiver);
                isPromotionReceiverRegistered = false;
            }
        } catch (Exception e) {
            //expected
        }

        // Not guarded by try, so it depends on the registration made in onActivityCreated for the
        // same activity.
        activity.unregisterReceiver(localeChangedReceiver);
    }

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((Activity) context).finish();
            // The context is cast to Activity, so this receiver works only when registered on an
            // activity.
            SplashActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        }
    };

    private BroadcastReceiver promotionPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which is passed on unchanged; only ActivityMain reacts.
            int promoAction = intent.getIntExtra("promo_action", -1);
            if (context instanceof ActivityMain){
                ActivityMain activityMain = (ActivityMain) context;
                activityMain.setPromoAction(promoAction);
                activityMain.expandAction();
            }
        }
    };

    private BroadcastReceiver feedbackDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id defaults to -1 when absent; the order is then marked STATUS_COMPLETED.
            Utils.showRate(context, intent.getIntExtra("id", -1));
            updateOrderStatus(context, HistoryModel.STATUS_COMPLETED);
        }
    };

    private BroadcastReceiver feedbackOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog type doubles as the order status passed to updateOrderStatus.
            int dialogType = intent.getIntExtra("dialogType", -1);
            Utils.showFeedbackDialog(context, dialogType, null);
            updateOrderStatus(context, dialogType);
        }
    };

    private BroadcastReceiver feedbackServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.showServiceDialog(context,
                    intent.getStringExtra("restaurant_name"),
                    intent.getIntExtra("restaurant_number", -1));
        }
    };

    private BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is shown here; the dialog waits for the next onActivityResumed.
            shouldRestartApp = true;
        }
    };

    /**
     * In ActivityMain the status is ignored and the history is reloaded only when FragmentHistory
     * is current; in ActivityHistoryDetails the status is passed on; other contexts are left
     * untouched.
     */
    private void updateOrderStatus(Context context, int status) {
        if (context instanceof ActivityMain){
            Fragment fragment = ((ActivityMain) context).getCurrentFragment();
            if (fragment instanceof FragmentHistory)
                ((FragmentHistory) fragment).refreshHistory();
        }
        if(context instanceof ActivityHistoryDetails){
            ((ActivityHistoryDetails) context).updateStatus(status);
        }
    }
}
