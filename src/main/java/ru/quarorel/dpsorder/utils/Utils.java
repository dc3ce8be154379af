package ru.quarorel.dpsorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import org.androidannotations.api.BackgroundExecutor;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ru.quarorel.dpsorder.ActivityFeedbackOrderHistory_;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.SplashActivity_;
import ru.quarorel.dpsorder.dialogs.DialogFeedbackService_;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuItemComboDish;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.Rating;
import ru.quarorel.dpsorder.server.model.RatingResponse;
import ru.quarorel.dpsorder.server.model.ServerAddress;

/**
 * Static helpers: formatting, availability rules, and the app's common dialogs. Every dialog
 * helper may be called off the UI thread; it then posts itself to the main looper.
 */
public final class Utils {

    private static final String TAG = "DPSO";

    /**
     * The one progress dialog of the app; null when none is shown.
     */
    @Nullable
    private static ProgressDialog progressDialog;

    /**
     * The open order-feedback dialog (showFeedbackDialog), its order row and the chosen order.
     */
    @Nullable
    private static AlertDialog feedbackDialog;
    @Nullable
    private static TextView feedbackOrderRow;
    @Nullable
    private static Integer feedbackOrderId;

    private Utils() {
    }

    /**
     * What isAvailable checks: ALL is the dates, hours and delivery type.
     */
    public enum CheckAvailabilityLocation {
        ALL
    }

    // ---- Collections and numbers ----

    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Text that Double.parseDouble reads back, at most 2 decimals, "0" for null. Extra decimals are
     * cut off, so the text never reads back above a positive value: ActivityCheck's bonus watchers
     * rewrite a capped entry with it and stop only when it does not exceed the cap.
     */
    public static String doubleToFormattedString(@Nullable Double value) {
        if (value == null) {
            return "0";
        }
        BigDecimal decimal = BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN);
        if (decimal.signum() == 0) {
            return "0";
        }
        return decimal.stripTrailingZeros().toPlainString();
    }

    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    // ---- Network ----

    public static boolean isNetworkOnline() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication_.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // ---- City and addresses ----

    public static void setCity(CityModel city) {
        Settings.setCity(city.id, city.name);
    }

    /**
     * A negative id (server ids are positive) that no cached address uses yet.
     */
    public static int generateLocalId(Context context, ServerAddress address) {
        int id = -1;
        while (RealmManager.getInstance().getAddress(id) != null) {
            id--;
        }
        return id;
    }

    // ---- Promotions and the order window ----

    /**
     * Whether the promotion applies now for this delivery type. Dates are ISO-8601 (a bare date
     * for the end means the whole day), times of day "HH:mm"; a missing bound is open. A window
     * whose end is before its start runs over midnight.
     */
    public static boolean isAvailable(Promotion promotion, CheckAvailabilityLocation location, boolean isPickup) {
        DateTime now = DateTime.now();
        return isInDateRange(now, promotion.getDateStart(), promotion.getDateEnd())
                && isInTimeWindow(now.toLocalTime(), promotion.getTimeStart(), promotion.getTimeEnd())
                && !(Boolean.TRUE.equals(promotion.getOnlyPickup()) && !isPickup)
                && !(Boolean.TRUE.equals(promotion.getOnlyDelivery()) && isPickup);
    }

    private static boolean isInDateRange(DateTime now, @Nullable String start, @Nullable String end) {
        if (!TextUtils.isEmpty(start) && now.isBefore(new DateTime(start))) {
            return false;
        }
        if (TextUtils.isEmpty(end)) {
            return true;
        }
        DateTime endTime = new DateTime(end);
        if (!end.contains("T")) {
            // A bare date ends with that day.
            endTime = endTime.withTimeAtStartOfDay().plusDays(1);
        }
        return now.isBefore(endTime);
    }

    /**
     * Start inclusive, end exclusive; a null bound is the start or the end of the day, and equal
     * bounds mean the whole day.
     */
    private static boolean isInTimeWindow(LocalTime time, @Nullable String start, @Nullable String end) {
        LocalTime startTime = TextUtils.isEmpty(start) ? null : parseTime(start);
        LocalTime endTime = TextUtils.isEmpty(end) ? null : parseTime(end);
        if ((!TextUtils.isEmpty(start) && startTime == null) || (!TextUtils.isEmpty(end) && endTime == null)) {
            return false;
        }
        if (startTime == null && endTime == null) {
            return true;
        }
        if (startTime == null) {
            return time.isBefore(endTime);
        }
        if (endTime == null) {
            return !time.isBefore(startTime);
        }
        if (startTime.equals(endTime)) {
            return true;
        }
        if (startTime.isBefore(endTime)) {
            return !time.isBefore(startTime) && time.isBefore(endTime);
        }
        return !time.isBefore(startTime) || time.isBefore(endTime);
    }

    @Nullable
    private static LocalTime parseTime(String text) {
        try {
            return LocalTime.parse(text.trim());
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, e);
            return null;
        }
    }

    /**
     * Whether an order may be placed at the given time (null = now): between Settings.getOrderStart()
     * and getOrderEnd() of the chosen city. Without a window orders are always allowed.
     */
    public static boolean canOrder(@Nullable DateTime time) {
        String start = Settings.getOrderStart();
        String end = Settings.getOrderEnd();
        return TextUtils.isEmpty(start) || TextUtils.isEmpty(end)
                || isInTimeWindow((time == null ? DateTime.now() : time).toLocalTime(), start, end);
    }

    // ---- Texts ----

    /**
     * Names of the chosen combo modifiers, comma-joined; the callers wrap it in R.string.brackets.
     */
    public static String getComboModifiersText(@Nullable Map<Integer, Set<Integer>> comboModifiers) {
        StringBuilder builder = new StringBuilder();
        if (comboModifiers == null) {
            return "";
        }
        for (Set<Integer> modifiers : comboModifiers.values()) {
            if (modifiers == null) {
                continue;
            }
            for (Integer modifierId : modifiers) {
                MenuItemComboDish modifier = RealmManager.getInstance().getMenuComboModifier(modifierId);
                if (modifier != null && !TextUtils.isEmpty(modifier.getName())) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(modifier.getName());
                }
            }
        }
        return builder.toString();
    }

    /**
     * "1 акция", "2 акции", "5 акций".
     */
    public static String getActionName(int count) {
        Context context = MainApplication_.getInstance();
        return count + " " + plural(count, context.getString(R.string.promotions_one),
                context.getString(R.string.promotions_few), context.getString(R.string.promotions_many));
    }

    /**
     * "1 событие", "2 события", "5 событий".
     */
    public static String getEventName(int count) {
        Context context = MainApplication_.getInstance();
        return count + " " + plural(count, context.getString(R.string.events_one),
                context.getString(R.string.events_few), context.getString(R.string.events_many));
    }

    private static String plural(int count, String one, String few, String many) {
        int n = Math.abs(count) % 100;
        int last = n % 10;
        if (n >= 11 && n <= 14) {
            return many;
        }
        if (last == 1) {
            return one;
        }
        if (last >= 2 && last <= 4) {
            return few;
        }
        return many;
    }

    public static Typeface getFont(Context context, int fontRes) {
        return ResourcesCompat.getFont(context, fontRes);
    }

    /**
     * Draws the image inside a rounded rectangle inset by margin pixels, corners of radius pixels.
     */
    public static class RoundedCornersTransform extends BitmapTransformation {

        private final int radius;
        private final int margin;

        public RoundedCornersTransform(Context context, int radius, int margin) {
            super(context);
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();
            Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
            return result;
        }

        @Override
        public String getId() {
            return "RoundedCornersTransform(radius=" + radius + ", margin=" + margin + ")";
        }
    }

    // ---- App version and store ----

    /**
     * True when latestVersion is numerically newer than the installed versionName, comparing the
     * dotted parts one by one ("1.10" is newer than "1.9").
     */
    public static boolean isAppMustBeUpdated(Context context, @Nullable String latestVersion) {
        if (TextUtils.isEmpty(latestVersion)) {
            return false;
        }
        try {
            String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return compareVersions(latestVersion, installed) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, e);
            return false;
        }
    }

    private static int compareVersions(String first, String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long partA = i < a.length ? leadingNumber(a[i]) : 0;
            long partB = i < b.length ? leadingNumber(b[i]) : 0;
            if (partA != partB) {
                return partA > partB ? 1 : -1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * Opens the app's page in the store app.
     */
    public static void goToStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
    }

    // ---- Threading and dialog plumbing ----

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The activity a dialog can be shown on, or null when there is none (or it is closing).
     */
    @Nullable
    private static Activity dialogHost(@Nullable Context context) {
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    private interface DialogBuilder {
        AlertDialog.Builder build(Activity activity);
    }

    /**
     * Shows the dialog that {@code dialog} builds on the context's activity, on the main thread;
     * nothing when there is no activity to show it on.
     */
    private static void showDialog(@Nullable final Context context, final DialogBuilder dialog) {
        runOnMain(() -> {
            Activity activity = dialogHost(context);
            if (activity != null) {
                dialog.build(activity).show();
            }
        });
    }

    /**
     * A message with one OK button, which passes BUTTON_POSITIVE to the listener when it is set.
     */
    private static void showMessage(@Nullable final Context context, final CharSequence message,
                                    final boolean cancelable, @Nullable final DialogInterface.OnClickListener listener) {
        showDialog(context, activity -> new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener));
    }

    // ---- Progress ----

    /**
     * Shows the one global progress dialog on the caller's activity; a progress already showing
     * there stays, one showing elsewhere is replaced.
     */
    @SuppressWarnings("deprecation")
    public static void showProgress(@Nullable final Context context) {
        runOnMain(() -> {
            Activity activity = dialogHost(context);
            if (activity == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()
                    && findActivity(progressDialog.getContext()) == activity) {
                return;
            }
            dismissProgress();
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.please_wait));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            progressDialog = dialog;
            dialog.show();
        });
    }

    /**
     * Hides the progress dialog; does nothing when none is shown.
     */
    public static void hideProgress() {
        runOnMain(Utils::dismissProgress);
    }

    private static void dismissProgress() {
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // ---- Simple dialogs and toasts ----

    public static void showInfoMessage(Context context, String message) {
        showMessage(context, message, true, null);
    }

    public static void showNoDeliveryDefault(Context context) {
        showMessage(context, context.getString(R.string.no_delivery_default), true, null);
    }

    public static void showNoDeliveryByServer(Context context, String message) {
        showMessage(context, message, true, null);
    }

    public static void showRequiredFieldsToast(final Context context) {
        runOnMain(() -> Toast.makeText(context, R.string.required_fields, Toast.LENGTH_SHORT).show());
    }

    /**
     * OK passes BUTTON_POSITIVE to the listener.
     */
    public static void showCardUnderProgressNoCardDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        showMessage(context, message, false, listener);
    }

    public static void showCardRegistrationDialog(Context context, String message, @Nullable DialogInterface.OnClickListener listener) {
        showMessage(context, message, false, listener);
    }

    public static void showProgressRegistrationDialog(Context context, String message, @Nullable DialogInterface.OnClickListener listener) {
        showMessage(context, message, false, listener);
    }

    /**
     * The listener gets BUTTON_POSITIVE for "Закрыть" and BUTTON_NEGATIVE for "Повторить".
     */
    public static void showNetworkErrorRetry(final Context context, final DialogInterface.OnClickListener listener) {
        showDialog(context, activity -> new AlertDialog.Builder(activity)
                .setMessage(R.string.no_internet_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_close, listener)
                .setNegativeButton(R.string.retry, listener));
    }

    /**
     * "Card registered" dialog; its only (neutral) button passes BUTTON_NEUTRAL to the listener.
     */
    public static void showGraduationDialog(final Context context, final DialogInterface.OnClickListener listener) {
        showDialog(context, activity -> new AlertDialog.Builder(activity)
                .setTitle(R.string.graduation_title)
                .setMessage(R.string.graduation_body)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, listener));
    }

    /**
     * Offers to restart the app after the system language changed.
     */
    public static void showLocaleChangedDialog(final Activity activity) {
        showDialog(activity, host -> new AlertDialog.Builder(host)
                .setMessage(R.string.locale_changed_body)
                .setPositiveButton(R.string.locale_changed_restart, (dialog, which) -> {
                    SplashActivity_.intent(host)
                            .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .start();
                    host.finish();
                })
                .setNegativeButton(R.string.later, null));
    }

    /**
     * A dialog that cannot be closed: "Обновить" passes BUTTON_POSITIVE to the listener and the
     * dialog stays, so the app cannot be used until it is updated.
     */
    public static void showForceUpdateDialog(final Context context, final DialogInterface.OnClickListener listener) {
        runOnMain(() -> {
            Activity activity = dialogHost(context);
            if (activity == null) {
                return;
            }
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.force_update_title)
                    .setMessage(R.string.force_update_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.force_update_button, null)
                    .create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    v -> listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
        });
    }

    /**
     * BUTTON_POSITIVE ("Да") passes the age check, BUTTON_NEGATIVE ("Нет") does not.
     */
    public static void showAgeLimitDialog(final Context context, final String text, final DialogInterface.OnClickListener listener) {
        showDialog(context, activity -> new AlertDialog.Builder(activity)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener));
    }

    /**
     * Called from background threads; shown on the main looper.
     */
    public static void showAnonymousSignInErrorDialog(Context context, String message) {
        showMessage(context, message, false, null);
    }

    public static void dateError(Context context) {
        showMessage(context, context.getString(R.string.date_error), true, null);
    }

    public static void tooEarlyDelivery(Context context) {
        int minutes = Settings.getDeliveryTimeStart();
        showMessage(context, context.getString(R.string.too_early_delivery, minutes), true, null);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- Feedback ----

    /**
     * The restaurant-service rating dialog (DialogFeedbackService) on the activity's support
     * fragment manager.
     */
    public static void showServiceDialog(final Context context, final String restaurantName, final int restaurantNumber) {
        runOnMain(() -> {
            Activity activity = dialogHost(context);
            if (!(activity instanceof FragmentActivity)) {
                return;
            }
            DialogFeedbackService_.builder()
                    .restaurantName(restaurantName)
                    .restaurantNumber(restaurantNumber)
                    .build()
                    .show(((FragmentActivity) activity).getSupportFragmentManager(), "DialogFeedbackService");
        });
    }

    /**
     * Order-rating dialog: stars and a comment, sent as a Rating of the completed order.
     */
    public static void showRate(final Context context, final int orderId) {
        runOnMain(() -> {
            final Activity activity = dialogHost(context);
            if (activity == null) {
                return;
            }
            LinearLayout layout = dialogLayout(activity);

            final RatingBar ratingBar = new RatingBar(activity);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1f);
            LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            layout.addView(ratingBar, ratingParams);

            final EditText comment = new EditText(activity);
            comment.setHint(R.string.order_check_comment);
            layout.addView(comment, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.rate_order_title, orderId))
                    .setView(layout)
                    .setCancelable(true)
                    .setPositiveButton(R.string.feedback_send, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                int stars = (int) ratingBar.getRating();
                if (stars == 0) {
                    showMessage(activity, activity.getString(R.string.rate_order_no_stars), true, null);
                    return;
                }
                Rating rating = buildRating(HistoryModel.STATUS_COMPLETED, orderId,
                        comment.getText().toString());
                rating.stars_service = stars;
                rating.stars_kitchen = stars;
                sendRating(activity, dialog, rating);
            });
        });
    }

    /**
     * Order feedback dialog: a text and a row that picks the order from the history
     * (ActivityFeedbackOrderHistory, which hands the choice back through onFeedbackOrderChosen).
     * Sent as a Rating of type dialogType for the chosen order. The only caller passes order null.
     */
    public static void showFeedbackDialog(final Context context, final int dialogType, @Nullable HistoryModel order) {
        runOnMain(() -> {
            final Activity activity = dialogHost(context);
            if (activity == null) {
                return;
            }
            LinearLayout layout = dialogLayout(activity);

            final TextView orderRow = new TextView(activity);
            orderRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int padding = dpToPx(12);
            orderRow.setPadding(0, padding, 0, padding);
            orderRow.setText(R.string.feedback_order_choose);
            orderRow.setOnClickListener(v -> ActivityFeedbackOrderHistory_.intent(activity).start());
            layout.addView(orderRow, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final EditText text = new EditText(activity);
            text.setHint(R.string.feedback_order_hint);
            text.setMinLines(3);
            layout.addView(text, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.feedback_order_title)
                    .setView(layout)
                    .setCancelable(true)
                    .setPositiveButton(R.string.feedback_send, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.setOnDismissListener(d -> {
                if (feedbackDialog == dialog) {
                    feedbackDialog = null;
                    feedbackOrderRow = null;
                    feedbackOrderId = null;
                }
            });
            feedbackDialog = dialog;
            feedbackOrderRow = orderRow;
            feedbackOrderId = null;
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                Integer chosenOrder = feedbackDialog == dialog ? feedbackOrderId : null;
                if (chosenOrder == null) {
                    showMessage(activity, activity.getString(R.string.feedback_order_not_chosen), true, null);
                    return;
                }
                String message = text.getText().toString().trim();
                if (message.isEmpty()) {
                    showMessage(activity, activity.getString(R.string.feedback_order_empty), true, null);
                    return;
                }
                sendRating(activity, dialog, buildRating(dialogType, chosenOrder, message));
            });
        });
    }

    /**
     * Gives the order chosen in ActivityFeedbackOrderHistory to the open feedback dialog.
     */
    public static void onFeedbackOrderChosen(int orderId, String date) {
        if (feedbackDialog != null) {
            feedbackOrderId = orderId;
            Context context = feedbackOrderRow.getContext();
            feedbackOrderRow.setText(context.getString(R.string.feedback_order_chosen,
                    String.format(context.getString(R.string.order_number), orderId), date));
        }
    }

    private static LinearLayout dialogLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(20);
        layout.setPadding(padding, dpToPx(8), padding, 0);
        return layout;
    }

    /**
     * The common part of a rating: app version, platform, brand and the user's contact (the
     * account's, or what the delivery form stored when there is no account).
     */
    private static Rating buildRating(int type, int orderId, String text) {
        Rating rating = new Rating();
        rating.app_version = BuildConfig.VERSION_NAME + " build " + BuildConfig.VERSION_CODE;
        rating.text = text;
        rating.platform = "android";
        rating.type = type;
        rating.order_id = orderId;
        Brand brand = BuildConfig.MULTIBRAND ? Settings.getBrand() : null;
        if (brand != null) {
            rating.brand = Integer.parseInt(brand.id);
        }
        Account account = Settings.getAccount();
        rating.phone = account != null ? account.phone : Settings.getPhone();
        rating.name = account != null ? account.first_name : Settings.getName();
        return rating;
    }

    /**
     * Sends on a background thread; on success the dialog closes and "sent" is shown, on failure
     * the no-connection message is shown and the dialog stays for another try.
     */
    private static void sendRating(final Activity activity, final AlertDialog dialog, final Rating rating) {
        final View sendButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        sendButton.setEnabled(false);
        showProgress(activity);
        BackgroundExecutor.execute(() -> {
            final RatingResponse response = RequestManager.getInstance().sendRating(rating);
            runOnMain(() -> {
                hideProgress();
                sendButton.setEnabled(true);
                if (response != null) {
                    dialog.dismiss();
                    showMessage(activity, activity.getString(R.string.sent), true, null);
                } else {
                    showMessage(activity, activity.getString(R.string.no_internet_connection), true, null);
                }
            });
        });
    }
}
