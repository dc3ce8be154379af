package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.CardRegistration;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Issues the loyalty card, with a promo code when promo is set. It sends the request model that
 * ActivityNoCard stored, polls the registration job every 3 s, refreshes the account and, after
 * the "card registered" dialog, returns RESULT_OK (which closes ActivityNoCard) and opens the card
 * screen.
 */
@EActivity(R.layout.activity_bonus_card)
public class ActivityBonusCard extends BaseDPSOrderActivity {

    @Extra
    boolean promo;

    @Extra
    boolean callByGuestCard;

    @Extra
    boolean onRegistration;

    @ViewById
    EditText promo_code;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.bonus_card_title);
        promo_code.setVisibility(promo ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.register_card)
    void onRegisterClick() {
        String promoCode = promo_code.getText().toString().trim();
        Utils.showProgress(this);
        registerCard(promo && !promoCode.isEmpty() ? promoCode : null);
    }

    @Background
    void registerCard(@Nullable String promoCode) {
        RegisterCardRequestModel model = Settings.getRegisterCardRequestModel();
        if (model == null) {
            onRegisterRejected("NOT_ENOUGH_PARAMS");
            return;
        }
        model.setPromocode(promoCode);
        onRegisterCard(RequestManager.getInstance().registerCardRequest(model));
    }

    @UiThread
    void onRegisterCard(@Nullable ServerJobIdRequest job) {
        if (job == null) {
            Utils.hideProgress();
            Utils.showNetworkErrorRetry(this, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    onRegisterClick();
                }
            });
        } else if (!job.success) {
            onRegisterRejected(job.reason);
        } else {
            // Stored so ActivityNoCard reports a registration in progress if this screen is left.
            Settings.setJobIdReistration(job.job_id);
            pollJob(job.job_id);
        }
    }

    @Background(delay = 3000)
    void pollJob(String jobId) {
        onPollJob(RequestManager.getInstance().sendJobId(jobId), jobId);
    }

    @UiThread
    void onPollJob(@Nullable CardRegistration registration, String jobId) {
        if (registration == null) {
            Utils.hideProgress();
            Utils.showNetworkErrorRetry(this, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    Utils.showProgress(this);
                    pollJob(jobId);
                }
            });
        } else if (registration.success) {
            Settings.setJobIdReistration(null);
            Settings.clearRegisterCardRequestModel();
            updateAccount();
        } else if ("JOB_IN_PROCESS".equals(registration.reason)) {
            pollJob(jobId);
        } else {
            Settings.setJobIdReistration(null);
            onRegisterRejected(registration.reason);
        }
    }

    @Background
    void updateAccount() {
        onUpdateAccount(RequestManager.getInstance().getAccount(Settings.getApiKey()));
    }

    /**
     * The card exists whether or not the account could be reloaded; the next start reloads it.
     */
    @UiThread
    void onUpdateAccount(@Nullable Account account) {
        Utils.hideProgress();
        if (account != null && account.success) {
            Settings.setAccount(account);
        }
        Utils.showGraduationDialog(this, (dialog, which) -> {
            setResult(RESULT_OK);
            if (BuildConfig.LOYALTY_CARD) {
                ActivityMyCard_.intent(this).start();
            } else {
                ActivityProfile_.intent(this).start();
            }
            finish();
        });
    }

    @UiThread
    void onRegisterRejected(@Nullable String reason) {
        Utils.hideProgress();
        Utils.showCardRegistrationDialog(this, getString(reasonText(reason)), null);
    }

    private static int reasonText(@Nullable String reason) {
        if (reason == null) {
            return R.string.card_service_error;
        }
        switch (reason) {
            case "EMAIL_AND_PHONE_USED_ALREADY":
                return R.string.email_phone_used_already;
            case "EMAIL_USED_ALREADY":
                return R.string.email_used_already;
            case "PHONE_USED_ALREADY":
                return R.string.phone_used_already;
            case "CARD_ALREADY_HAVE":
                return R.string.card_already_have;
            case "WRONG_EMAIL_FORMAT":
                return R.string.wrong_email_format;
            case "NOT_ENOUGH_PARAMS":
                return R.string.not_enough_params;
            case "WRONG_PROMO_CODE":
                return R.string.wrong_promo_code;
            case "CARD_POOL_EXCEEDED":
                return R.string.card_pool_exceeded;
            default:
                return R.string.card_service_error;
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
