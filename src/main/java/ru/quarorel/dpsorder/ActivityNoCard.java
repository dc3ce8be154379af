/*
 * Drives bonus-card registration from a screen shown when the user has no card. Tapping next saves
 * a registration request built from the stored account, fetches app settings off the UI thread,
 * and then either opens a bonus screen for a result or submits the registration directly. A
 * successful submission returns a job id, which is saved in Settings and polled every 3 seconds
 * until the server reports success or a final failure. On success the stored request and job id
 * are cleared, the account is reloaded, and the user goes on to the card or profile screen. Each
 * @Background method hands its result to a @UiThread counterpart, which handles dialogs and
 * progress.
 */
package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.CardRegistration;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.activity_no_card)
@OptionsMenu(R.menu.card_info)
public class ActivityNoCard extends BaseDPSOrderActivity {

    @ViewById
    TextView name, surname, add_new_card_text;

    @ViewById
    ImageView  add_new_card_image;

    @OptionsMenuItem(R.id.card_info)
    MenuItem menuCardInfo;

    /**
     * Set to true when a job is submitted. The first JOB_IN_PROCESS poll shows the in-progress
     * dialog and resets this flag, so later polls keep running without reopening the dialog.
     */
    private boolean cardUnderProcess;

    @Override
    protected void onResume() {
        super.onResume();

        trackPage(AnalyticsPages.NO_CARD_PAGE);
    }

    @AfterViews
    void initActivity() {

        // A stored job id means a registration from an earlier run is still pending. The dialog's
        // button closes this screen, but the rest of this method still runs while the dialog is
        // up.
        if (!TextUtils.isEmpty(Settings.getJobIdRegistration())) {
            Utils.showCardUnderProgressNoCardDialog(this, getString(R.string.card_registration_in_progress), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        Utils.hideProgress();

        if (getSupportActionBar() != null)
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Account account = Settings.getAccount();
        if (account != null) {
            name.setText(account.first_name);
            surname.setText(account.last_name);
        }
    }

    @Click(R.id.next_button)
    void onClickNext() {

        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.NO_CARD_ADD_CARD_CLICK);

        // If no account is stored, nothing is written here, and registerCard later uses whatever
        // model Settings already holds.
        Account account = Settings.getAccount();
        if (account != null)
            Settings.updateRegisterCardRequestModel(new RegisterCardRequestModel(account.first_name, account.phone, account.email));

        needChoiceActivity();
    }

    /**
     * Runs on a background thread because getAppSettings goes to the server. The result, possibly
     * null, is passed to the UI-thread method.
     */
    @Background
    void needChoiceActivity() {
        AppSettings appSettings = RequestManager.getInstance().getAppSettings();

        onNeedChoiceActivity(appSettings);
    }

    @UiThread
    void onNeedChoiceActivity(AppSettings appSettings) {
        // Branches are checked in order. A build that only binds existing cards goes to the
        // binding screen when the server allows binding. Otherwise the bonus-card screen opens if
        // binding, the bonus card field or the referral build flag is on. Failing all of these,
        // registration is sent straight away with no promo code. If the settings fetch failed
        // (null) and the referral flag is off, the flow falls through to direct registration. Both
        // child screens use request code 3349.
        if(BuildConfig.ONLY_BIND_EXISTING_CARD && appSettings != null && appSettings.isBindingExistCard()){
            ActivityBonusBinding_.intent(this).startForResult(3349);
        }else if (appSettings != null && appSettings.isBindingExistCard() || appSettings != null && appSettings.isBonusCardField() || BuildConfig.REFERRAL_PROGRAM) {
            ActivityBonusCard_.intent(this).promo(false).callByGuestCard(false).onRegistration(false).startForResult(3349);
        } else {
            registerCard(null);
        }
    }

    @OptionsItem(R.id.card_info)
    void showCardInfoDialog(){
        // Reads only the cached settings, with no request. When the bonus text is missing, the
        // item is hidden instead of opening an empty info screen.
        final AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        if (appSettings != null && !TextUtils.isEmpty(appSettings.getBonusProgramText())) {
            ActivityBonusCardInfo_.intent(this).message(appSettings.getBonusProgramText()).start();
        } else {
            menuCardInfo.setVisible(false);
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets ActivityMain's card-activity flag to false whenever this screen is destroyed,
        // whichever way it closes.
        ActivityMain.setCardActivityAlreadyRun(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from either bonus screen closes this screen as well. Any other result, such as
        // back from the child, leaves it open.
        if(requestCode == 3349 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Background
    public void registerCard(@Nullable String promo_code) {
        // Overwrites the promo code on the stored model with the argument before sending. If no
        // model is stored, nothing is sent and onRegisterCard is never called.
        RegisterCardRequestModel registerCardRequestModel = Settings.getRegisterCardRequestModel();
        if (registerCardRequestModel != null) {
            registerCardRequestModel.setPromocode(promo_code);
            ServerJobIdRequest job = RequestManager.getInstance().registerCardRequest(registerCardRequestModel);
            onRegisterCard(job);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        // menuCardInfo can still be null if the menu is prepared before it is injected. Visibility
        // is recomputed from the cached settings each time the menu is prepared.
        if (menuCardInfo != null) {
            menuCardInfo.setVisible(appSettings != null && !TextUtils.isEmpty(appSettings.getBonusProgramText()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @UiThread
    void onRegisterCard(ServerJobIdRequest job) {
        Utils.hideProgress();
        if (job != null) {
            if (job.success) {
                // The job id is saved before polling starts so that a later launch sees it in
                // initActivity. sendJobID waits 3000 ms, and the progress indicator shown here
                // stays until that poll returns.
                Settings.setJobIdRegistration(job.job_id);
                sendJobID(job.job_id);
                cardUnderProcess = true;
                Utils.showProgress(this);
            } else {
                // Each known reason maps to its own message. WRONG_API_KEY, CARD_SERVICE_ERROR and
                // any unknown reason all show card_service_error. No job id is stored on failure.
                switch (job.reason) {
                    case "EMAIL_AND_PHONE_USED_ALREADY":
                        Utils.showCardRegistrationDialog(this, getString(R.string.email_phone_used_already), null);
                        break;
                    case "EMAIL_USED_ALREADY":
                        Utils.showCardRegistrationDialog(this, getString(R.string.email_used_already), null);
                        break;
                    case "PHONE_USED_ALREADY":
                        Utils.showCardRegistrationDialog(this, getString(R.string.phone_used_already), null);
                        break;
                    case "CARD_ALREADY_HAVE":
                        Utils.showCardRegistrationDialog(this, getString(R.string.card_already_have), null);
                        break;
                    case "WRONG_EMAIL_FORMAT":
                        Utils.showCardRegistrationDialog(this, getString(R.string.wrong_email_format), null);
                        break;
                    case "NOT_ENOUGH_PARAMS":
                        Utils.showCardRegistrationDialog(this, getString(R.string.not_enough_params), null);
                        break;
                    case "WRONG_PROMO_CODE":
                        Utils.showCardRegistrationDialog(this, getString(R.string.wrong_promo_code), null);
                        break;
                    case "CARD_POOL_EXCEEDED":
                        Utils.showCardRegistrationDialog(this, getString(R.string.card_pool_exceeded), null);
                        break;
                    case "WRONG_API_KEY":
                        Utils.showCardRegistrationDialog(this, getString(R.string.card_service_error), null);
                        break;
                    case "CARD_SERVICE_ERROR":
                        Utils.showCardRegistrationDialog(this, getString(R.string.card_service_error), null);
                        break;
                    default:
                        Utils.showCardRegistrationDialog(this, getString(R.string.card_service_error), null);
                        break;
                }
            }
        } else {
            // A null job means no usable response. The positive button closes the screen and the
            // negative button sends the registration again.
            Utils.showNetworkErrorRetry(ActivityNoCard.this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE)
                        finish();
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                        registerCard(null);
                }
            });
        }

    }

    /**
     * The delay applies to every poll. Because each JOB_IN_PROCESS answer calls this method again,
     * the server is asked about every 3 seconds for as long as the job stays in process.
     */
    @Background(delay = 3000)
    void sendJobID(String job_id) {
        CardRegistration cardRegistration = RequestManager.getInstance().sendJobId(job_id);
        onSendJobID(cardRegistration, job_id);
    }

    @UiThread
    void onSendJobID(CardRegistration cardRegistration, String job_id) {
        Utils.hideProgress();
        // A null response only hides progress. No dialog is shown, and the job id stays in
        // Settings.
        if (cardRegistration != null) {
            if (cardRegistration.success) {
                Settings.setJobIdRegistration(null);
                Settings.clearRegisterCardRequestModel();
                updateAccount();
            } else {
                // Translates the reason string into a code, with -1 for anything unlisted. Codes 6
                // (WRONG_API_KEY) and 8 (JOB_NOT_FOUND) have no case below, so they reach the
                // default branch. For example, "JOB_NOT_FOUND" becomes 8, which shows
                // card_service_error and clears the job id.
                int reason = -1;
                switch (cardRegistration.reason) {
                    case "EMAIL_USED_ALREADY":
                        reason = 1;
                        break;
                    case "PHONE_USED_ALREADY":
                        reason = 2;
                        break;
                    case "CARD_ALREADY_HAVE":
                        reason = 3;
                        break;
                    case "WRONG_EMAIL_FORMAT":
                        reason = 4;
                        break;
                    case "NOT_ENOUGH_PARAMS":
                        reason = 5;
                        break;
                    case "WRONG_API_KEY":
                        reason = 6;
                        break;
                    case "JOB_NOT_FOUND":
                        reason = 8;
                        break;
                    case "JOB_IN_PROCESS":
                        reason = 0;
                        break;
                    case "CARD_SERVICE_ERROR":
                        reason = 7;
                        break;
                    default:
                        break;
                }

                // Every outcome except 0 shows a message and clears the stored job id, which ends
                // polling. The stored request model is kept, so the next attempt can reuse it.
                switch (reason) {
                    case 0:
                        // Registration still running on the server: poll again
                        if (cardUnderProcess) {
                            Utils.showProgressRegistrationDialog(ActivityNoCard.this, getString(R.string.card_registration_in_progress), null);
                            cardUnderProcess = false;
                        }
                        // Polls again with the same id after another 3000 ms delay.
                        sendJobID(job_id);
                        break;
                    case 1:
                        Utils.showCardRegistrationDialog(this, getString(R.string.email_used_already), null);
                        Settings.setJobIdRegistration(null);
                        break;
                    case 2:
                        Utils.showCardRegistrationDialog(this, getString(R.string.phone_used_already), null);
                        Settings.setJobIdRegistration(null);
                        break;
                    case 3:
                        Utils.showCardRegistrationDialog(this, getString(R.string.card_already_have), null);
                        Settings.setJobIdRegistration(null);
                        break;
                    case 4:
                        Utils.showCardRegistrationDialog(this, getString(R.string.wrong_email_format), null);
                        Settings.setJobIdRegistration(null);
                        break;
                    case 5:
                        Utils.showCardRegistrationDialog(this, getString(R.string.not_enough_params), null);
                        Settings.setJobIdRegistration(null);
                        break;
                    case 7:
                        Utils.showCardRegistrationDialog(ActivityNoCard.this, getString(R.string.card_service_error), null);
                        Settings.setJobIdRegistration(null);
                        break;
                    default:
                        Utils.showCardRegistrationDialog(ActivityNoCard.this, getString(R.string.card_service_error), null);
                        Settings.setJobIdRegistration(null);
                        break;
                }
            }
        }
    }

    @Background
    void updateAccount() {
        // Reloads the account with the saved API key so that Settings reflects the newly
        // registered card.
        Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
        onUpdateAccount(account);
    }

    @UiThread
    void onUpdateAccount(Account account) {
        Utils.hideProgress();
        // The graduation dialog appears for any non-null response, even when account.success is
        // false. Only a successful account is saved. The dialog's button sets RESULT_OK for the
        // caller, opens the card screen in loyalty-card builds or the profile screen otherwise,
        // and then finishes.
        if (account != null) {
            if (account.success) {
                Settings.setAccount(account);
            }
            Utils.showGraduationDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    setResult(RESULT_OK);
                    if (BuildConfig.LOYALTY_CARD) {
                        ActivityMyCard_.intent(ActivityNoCard.this).start();
                        finish();
                    } else {
                        ActivityProfile_.intent(ActivityNoCard.this).start();
                        finish();
                    }
                }
            });
        } else {
            // Without an account response, the positive button closes the screen and the negative
            // button requests the account again. The card is already registered and its job id
            // cleared at this point.
            Utils.showNetworkErrorRetry(ActivityNoCard.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE)
                        finish();
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                        updateAccount();
                }
            });
        }

    }


}
