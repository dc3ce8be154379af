/*
 * Collects a service rating and a kitchen rating (0–5 stars each) plus free text about the
 * restaurant named in the fragment arguments. Both ratings must be non-zero before the Rating body
 * is built and sent. The send runs on a background thread and the result is handled on the UI
 * thread; the threading comes from the DialogFeedbackService_ subclass overriding sendFeedBack and
 * onSendFeedBack. An optional DialogInterface.OnClickListener hears BUTTON_NEGATIVE on cancel and
 * BUTTON_POSITIVE once the user acknowledges a successful send.
 */
package ru.quarorel.dpsorder.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.jetbrains.annotations.NotNull;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.Rating;
import ru.quarorel.dpsorder.server.model.RatingResponse;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@SuppressLint("NonConstantResourceId")
@EFragment(R.layout.order_done_layout)
@SuppressWarnings("unused")
public class DialogFeedbackService extends BaseDPSOrderDialog {
    /**
     * Set in onAttach; hideKeyboard casts it to Activity, so the host must be an Activity.
     */
    Context mContext;

    @FragmentArg("restaurant_name")
    String restaurantName;

    /**
     * Stays 0 when the argument is absent, and is sent as rest_id.
     */
    @FragmentArg("restaurant_number")
    int restaurantNumber;

    @ViewById
    RatingBar ratingService, ratingKitchen;
    @ViewById
    LinearLayout bodyLayout;
    @ViewById
    TextView body;
    @ViewById(R.id.cancel_btn)
    TextView cancelBtn;
    @ViewById(R.id.rate_btn)
    TextView rateBtn;
    @ViewById(R.id.rate_text_service)
    TextView rateTextService;
    @ViewById(R.id.rate_text_kitchen)
    TextView rateTextKitchen;
    @ViewById(R.id.rate_edit_text)
    EditText rateEditText;

    /**
     * Latest star counts from the bars. 0 means not rated yet, which clickRateButton refuses to
     * send.
     */
    int ratingSendKitchen = 0, ratingSendService = 0;

    DialogInterface.OnClickListener mListener;

    public void setListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.DIALOG_FEEDBACK_PUSH);
    }

    @AfterViews
    void initViews() {
        ratingService.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ratingKitchen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        rateTextService.setText(R.string.dialog_rate_label);
        rateTextKitchen.setText(R.string.dialog_rate_label);

        // The restaurant name is formatted into the body string resource.
        body.setText(getString(R.string.feedback_service_body, restaurantName));

        ratingService.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The float rating is truncated, so a bar reporting 3.5 sends 3 and shows label3.
                // Values outside 0–5 fall to the default branch and clear the text.
                ratingSendService = (int) rating;
                switch ((int) rating) {
                    case 0:
                        rateTextService.setText(R.string.dialog_rate_label);
                        break;
                    case 1:
                        rateTextService.setText(R.string.dialog_rate_label1);
                        break;
                    case 2:
                        rateTextService.setText(R.string.dialog_rate_label2);
                        break;
                    case 3:
                        rateTextService.setText(R.string.dialog_rate_label3);
                        break;
                    case 4:
                        rateTextService.setText(R.string.dialog_rate_label4);
                        break;
                    case 5:
                        rateTextService.setText(R.string.dialog_rate_label5);
                        break;
                    default:
                        rateTextService.setText("");
                        break;
                }
            }
        });
        // Mirrors the service bar's handler for the kitchen bar, writing ratingSendKitchen and
        // rateTextKitchen.
        ratingKitchen.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingSendKitchen = (int) rating;
                switch ((int) rating) {
                    case 0:
                        rateTextKitchen.setText(R.string.dialog_rate_label);
                        break;
                    case 1:
                        rateTextKitchen.setText(R.string.dialog_rate_label1);
                        break;
                    case 2:
                        rateTextKitchen.setText(R.string.dialog_rate_label2);
                        break;
                    case 3:
                        rateTextKitchen.setText(R.string.dialog_rate_label3);
                        break;
                    case 4:
                        rateTextKitchen.setText(R.string.dialog_rate_label4);
                        break;
                    case 5:
                        rateTextKitchen.setText(R.string.dialog_rate_label5);
                        break;
                    default:
                        rateTextKitchen.setText("");
                        break;
                }
            }
        });
    }

    @Click(R.id.cancel_btn)
    void onCancelButton() {
        if (mListener != null) {
            // The listener gets a stub DialogInterface whose cancel and dismiss do nothing; this
            // fragment dismisses itself right after.
            mListener.onClick(new DialogInterface() {
                @Override
                public void cancel() {

                }

                @Override
                public void dismiss() {

                }
            }, DialogInterface.BUTTON_NEGATIVE);
        }
        dismiss();
    }

    /**
     * Builds a string such as "2.1 build 45" from versionName and the version code. From API 28
     * (P) it reads the long version code instead of the deprecated int field. It returns an empty
     * string when the package lookup fails.
     */
    private String getVersion(@NotNull Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pInfo.versionName + " build " + pInfo.getLongVersionCode();
            } else {
                return pInfo.versionName + " build " + pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    @Click(R.id.bodyLayout)
    void hideKeyboard() {
        Utils.hideKeyboard((Activity) mContext);
    }

    @Click(R.id.rate_btn)
    void clickRateButton() {
        // The button is disabled and progress shown before validation; the failing branch has to
        // undo both before alerting.
        rateBtn.setEnabled(false);
        Utils.showProgress(getActivity());
        // Both bars must be rated; either one at 0 blocks the send.
        if (ratingSendService == 0 || ratingSendKitchen == 0) {
            rateBtn.setEnabled(true);
            Utils.hideProgress();
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setTitle(null);
            dlgAlert.setMessage(getString(R.string.dialog_service_send_empty));
            dlgAlert.setCancelable(false);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
            dlgAlert.create().show();
        } else {
            Rating rating = buildRatingBody();
            // The button stays disabled until onSendFeedBack re-enables it, so a second tap cannot
            // start another send meanwhile.
            sendFeedBack(rating);
        }
    }

    private Rating buildRatingBody() {
        Rating rating = new Rating();
        // app_version is filled only while the fragment is attached to a context.
        if (getContext() != null) {
            rating.app_version = getVersion(getContext());
        }
        rating.stars_service = ratingSendService;
        rating.stars_kitchen = ratingSendKitchen;
        rating.text = rateEditText.getText().toString();
        rating.platform = "android";
        rating.rest_id = restaurantNumber;
        rating.type = 1;
        rating.source = 0;
        if (BuildConfig.MULTIBRAND) {
            Brand brand = Settings.getBrand();
            if (brand != null) {
                // Integer.parseInt throws NumberFormatException if the brand id is not a decimal
                // integer.
                rating.brand = Integer.parseInt(brand.id);
            }
        }

        Account account = Settings.getAccount();
        // With an account, phone and name are copied only when non-empty, otherwise they stay
        // unset. Without an account, the values stored in Settings are used instead.
        if (account != null) {
            if (!TextUtils.isEmpty(account.phone)) {
                rating.phone = account.phone;
            }
            if (!TextUtils.isEmpty(account.first_name)) {
                rating.name = account.first_name;
            }
        } else {
            rating.phone = Settings.getPhone();
            rating.name = Settings.getName();
        }
        return rating;
    }

    @Background
    void sendFeedBack(Rating rating) {
        // A null response is treated as failure by onSendFeedBack.
        RatingResponse resp = RequestManager.getInstance().sendRating(rating);
        onSendFeedBack(resp);
    }

    @UiThread
    void onSendFeedBack(RatingResponse resp) {
        // Progress and the button are restored before the activity check, whatever the outcome.
        Utils.hideProgress();
        rateBtn.setEnabled(true);
        // When the fragment has detached while the request ran, no alert is shown.
        if (getActivity() != null) {
            if (resp != null) {
                android.app.AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle(null);
                dlgAlert.setMessage(getString(R.string.sent));
                dlgAlert.setCancelable(false);
                dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // Unlike the cancel path, the listener receives a null dialog here.
                            mListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                        }
                        dismiss();
                    }
                });
                dlgAlert.create().show();
            } else {
                // Any null response is reported with the no-internet message.
                android.app.AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle(null);
                dlgAlert.setMessage(R.string.no_internet_connection);
                dlgAlert.setCancelable(false);
                dlgAlert.setPositiveButton(android.R.string.ok, null);
                dlgAlert.create().show();
            }
        }
    }
}
