/*
 * Startup screen that reads push-notification extras, runs a forced-update check and a batch of
 * first server requests, then routes the user to a brand or cuisine picker, a city picker,
 * anonymous sign-in and finally ActivityMain_, sometimes behind a banner dialog. Work alternates
 * between threads through AndroidAnnotations: each @Background method runs off the main thread and
 * each @UiThread method is posted back to it, so the chain is checkForceUpdates,
 * onCheckForceUpdates, urgentRequests, onUrgentRequestsCompleted, then
 * onUrgentRequestsCompletedAgePass. The push fields, launchIntent and mDialog are shared by every
 * step and must be set by initActivity first.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.dialogs.DialogBanner_;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@SuppressLint("Registered")
@EActivity(R.layout.splash)
public class SplashActivity extends BaseDPSOrderActivity {

    private static final int REQUEST_CITY = 1241;
    @ViewById
    ImageView splash;
    /**
     * The push fields hold string extras copied by handlePushData and stay null when a key is
     * absent; checkRateDialog clears the order/status pair and the restaurant pair after showing
     * their dialog.
     */
    String orderPush;
    String statusPush;
    String articlePush;
    String promoActionPush;
    String restaurantNumberPush;
    String restaurantNamePush;
    @Extra
    int actionToShow;
    @Extra
    Integer action;
    @Extra
    Integer selectedCuisineId;
    @Extra
    boolean show_events;
    @Extra
    boolean expand_action;
    /**
     * brandChange keeps the splash alive even when it is not the task root, and skips the picker
     * screens unless a promo push arrived.
     */
    @Extra
    boolean brandChange;

    /**
     * Connection error dialog; kept so a second one is not stacked while it shows, and so its
     * buttons and onDestroy can dismiss it.
     */
    AlertDialog mDialog;
    /**
     * Captured in initActivity; its boolean and int extras are forwarded to ActivityMain_, and all
     * its extras are copied to the brand and cuisine screens.
     */
    Intent launchIntent;

    /**
     * Replaces the stored intent so later getIntent calls see the new extras, and reopens the city
     * picker when several restaurants are saved but no city has been chosen.
     */
    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (RequestManager.getInstance().getSavedRestaurants().size() > 1 && Settings.getCityId() == null) {
            ActivityCity_.intent(this).startForResult(REQUEST_CITY);
        }
    }

    /**
     * Fire-and-forget fetch of menu and restaurants; the routing in
     * onUrgentRequestsCompletedAgePass does not wait for it.
     */
    @Background
    void getMenuForNonMultiBrand() {
        RequestManager.getInstance().getMenu();
        RequestManager.getInstance().getRestaurants();
    }

    /**
     * Calls run one after another on one background thread, so onUrgentRequestsCompleted is posted
     * only after every request has returned. Build flags choose extras: actions only without
     * NEW_ACTIONS, all restaurants only with LOYALTY_CARD.
     */
    @Background
    void urgentRequests() {
        RequestManager.getInstance().getAppSettings();
        if (!BuildConfig.NEW_ACTIONS) {
            RequestManager.getInstance().getActions();
        }
        if (BuildConfig.LOYALTY_CARD) {
            RequestManager.getInstance().getAllRestaurants();
        }
        RequestManager.getInstance().getAddresses();
        RequestManager.getInstance().getRestaurants();
        onUrgentRequestsCompleted();
    }

    /**
     * Runs after the layout is set and views are injected.
     */
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Must come before the check below, which reads the push fields it fills.
        handlePushData();

        // With other activities already below it, no brand change and no promo, restaurant or
        // order push, the splash just finishes and leaves the existing task as it is; a status or
        // article push alone does not keep it open.
        if (!isTaskRoot() && !brandChange && promoActionPush == null && restaurantNumberPush == null && orderPush == null) {
            finish();
            return;
        }

        checkGooglePlayServicesAvailable(this);

        launchIntent = getIntent();

        // Clears every notification this app has posted.
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        // Starts the startup chain; every later step follows from its listener.
        checkForceUpdates();
    }

    /**
     * getStringExtra gives null for a missing key or a non-string value, which the later null
     * checks rely on.
     */
    void handlePushData() {
        final Intent intent = getIntent();
        orderPush = intent.getStringExtra("order");
        statusPush = intent.getStringExtra("status");
        articlePush = intent.getStringExtra("article");
        promoActionPush = intent.getStringExtra("promo_action");
        restaurantNamePush = intent.getStringExtra("restaurant_name");
        restaurantNumberPush = intent.getStringExtra("restaurant_number");
    }

    /**
     * AppUpdaterUtils looks up the latest published version. If Utils.isAppMustBeUpdated reports
     * the installed build too old, a force-update dialog whose button opens the store is shown and
     * the chain stops there; otherwise, or when the lookup fails, startup continues, so a failed
     * check never blocks launch.
     */
    @Background
    public void checkForceUpdates() {
        new AppUpdaterUtils(this)
                .withListener(new AppUpdaterUtils.UpdateListener() {
                    @Override
                    public void onSuccess(Update update, Boolean isUpdateAvailable) {
                        if (Utils.isAppMustBeUpdated(SplashActivity.this, update.getLatestVersion())) {
                            Utils.showForceUpdateDialog(SplashActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.goToStore(SplashActivity.this);
                                }
                            });
                        } else onCheckForceUpdates();
                    }

                    @Override
                    public void onFailed(AppUpdaterError error) {
                        onCheckForceUpdates();
                    }
                })
                .start();
    }

    /**
     * Hops to the main thread only to start urgentRequests, which hops back to a background
     * thread.
     */
    @UiThread
    public void onCheckForceUpdates() {
        urgentRequests();
    }

    /**
     * The age gate applies only to non-multibrand builds whose cached settings have the age limit
     * on and a non-null text; any button other than the positive one finishes the activity.
     */
    @UiThread
    void onUrgentRequestsCompleted(){
        if (!BuildConfig.MULTIBRAND) {
            final AppSettings settings = RequestManager.getInstance().getCachedAppSettings();
            if (settings != null && settings.isAgeLimit() && settings.getAgeLimitText() != null) {
                Utils.showAgeLimitDialog(this, settings.getAgeLimitText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        } else {
                            onUrgentRequestsCompletedAgePass();
                        }
                    }
                });
            } else {
                onUrgentRequestsCompletedAgePass();
            }
        } else {
            onUrgentRequestsCompletedAgePass();
        }
    }

    /**
     * Multibrand builds start the city fetch in the background without waiting and go to the brand
     * picker; non-multibrand builds start the menu fetch, and multikitchen builds with stored
     * cuisines go to the cuisine picker.
     */
    void onUrgentRequestsCompletedAgePass() {
        if (BuildConfig.MULTIBRAND) {
            requestCityForMultibrand();
            // Example: brandChange false opens the picker; brandChange true with a promo push also
            // opens it; brandChange true without a promo falls through to the block below.
            if (promoActionPush != null || !brandChange) {
                firstBrandStart();
                return;
            }
        } else {
            getMenuForNonMultiBrand();
            if (BuildConfig.MULTIKITCHEN && !RealmManager.getInstance().getCuisines().isEmpty() && (promoActionPush != null || !brandChange)) {
                firstKitchenStart();
                return;
            }
        }

        // A brand change skips city and sign-in handling and opens ActivityMain_ directly,
        // returning before the network check.
        if (brandChange) {
            if (BuildConfig.MULTIBRAND) {
                if (action != null) {
                    // Forwards the push strings and the launch flags, adds the banner promotion id
                    // and finishes so the splash is not left in the back stack.
                    ActivityMain_.intent(this)
                            .extra("order", orderPush)
                            .extra("expand_action", launchIntent.getBooleanExtra("expand_action", false))
                            .extra("show_events", launchIntent.getBooleanExtra("show_events", false))
                            .extra("status", statusPush)
                            .extra("showAction", launchIntent.getBooleanExtra("OPEN_ACTIONS_EXTRAS", false))
                            .extra("actionToShow", launchIntent.getIntExtra("article", -1))
                            .extra("restaurant_name", restaurantNamePush)
                            .extra("restaurant_number", restaurantNumberPush)
                            .bannerPromotion(action)
                            .actionToShow(actionToShow)
                            .start();
                    finish();
                } else {
                    // Passing null skips banner selection and starts ActivityMain_ at once.
                    startActivityMain(null);
                }
                return;
            } else if (BuildConfig.MULTIKITCHEN) {
                if (action != null) {
                    ActivityMain_.intent(this)
                            .extra("expand_action", launchIntent.getBooleanExtra("expand_action", false))
                            .extra("show_events", launchIntent.getBooleanExtra("show_events", false))
                            .extra("showAction", launchIntent.getBooleanExtra("OPEN_ACTIONS_EXTRAS", false))
                            .extra("actionToShow", launchIntent.getIntExtra("article", -1))
                            .extra("restaurant_name", restaurantNamePush)
                            .extra("restaurant_number", restaurantNumberPush)
                            .extra("order", orderPush)
                            .extra("status", statusPush)
                            .bannerPromotion(action)
                            .selectedCuisineId(selectedCuisineId)
                            .actionToShow(actionToShow)
                            .start();
                    finish();
                } else {
                    startActivityMain(null);
                }
                return;
            }
        }

        // Normal start needs a network. With no saved cities the list is loaded; with several
        // restaurants and no chosen city the picker opens; otherwise sign-in follows. Offline, the
        // error dialog appears unless one is already showing.
        if (Utils.isNetworkOnline()) {
            List<CityModel> cities = RequestManager.getInstance().getSavedCities();
            if (Utils.isEmpty(cities)) {
                loadCity();
            } else if (RequestManager.getInstance().getSavedRestaurants().size() > 1
                    && Settings.getCityId() == null) {
                ActivityCity_.intent(SplashActivity.this).startForResult(REQUEST_CITY);
            } else {
                checkAnonymousEnter();
            }
        } else {
            if (mDialog == null || !mDialog.isShowing()) {
                showErrorDialog(false);
            }
        }
    }


    /**
     * The 1000 ms delay keeps the splash on screen about a second. The stored brand is cleared
     * before the picker opens, and overridePendingTransition after finish gives the fade.
     */
    @UiThread(delay = 1000)
    void firstBrandStart() {
        Settings.clearBrand();
        if (BuildConfig.BRAND_OLD_DESIGN) {
            ActivityBrandOldDesign_.intent(this).fromSplash(true).extras(launchIntent).start();
        } else {
            ActivityBrand_.intent(this).fromSplash(true).extras(launchIntent).start();
        }
        finish();
        overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
    }

    /**
     * Same delayed route to the cuisine picker, without clearing any stored setting.
     */
    @UiThread(delay = 1000)
    void firstKitchenStart() {
        ActivityCuisine_.intent(this).fromSplash(true).extras(launchIntent).start();
        finish();
        overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
    }


    /**
     * A null saved list after the fetch is treated as a failure and leads to the reachability
     * check and error dialog; exactly one city is selected automatically; with more, nothing is
     * chosen here.
     */
    @Background
    void requestCityForMultibrand() {
        RequestManager.getInstance().getCities();
        List<CityModel> cityModels = RequestManager.getInstance().getSavedCities();
        if (cityModels == null) {
            isURLReachable(this);
        } else if (cityModels.size() == 1) {
            Utils.setCity(cityModels.get(0));
        }
    }

    /**
     * Checking again on every resume covers a return from the Play services prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.SPLASH_PAGE);
        checkGooglePlayServicesAvailable(this);
    }

    /**
     * Without a stored API key the app signs in anonymously: a null response leads to the error
     * dialog, a failed one to the sign-in error dialog, and a success stores the key and loads
     * promotions, account and history. With a key only the account is refreshed. Both paths then
     * route like onUrgentRequestsCompletedAgePass, but without the delay.
     */
    @Background
    void checkAnonymousEnter() {
        if (TextUtils.isEmpty(Settings.getApiKey())) {
            AccountResponse response = RequestManager.getInstance().signInAsAnonym();
            if (response != null) {
                if (!response.success) {
                    switch (response.reason) {
                        case "NOT_ENOUGH_PARAMS":
                            break;
                        case "WRONG_CITY_ID":
                            break;
                    }
                    Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
                    return;
                } else {
                    // This branch passes the API key to userLoggedIn, while the stored-key branch
                    // passes the account id.
                    userLoggedIn(response.api_key);
                    // Stored before getAccount, because that call reads the key back from
                    // Settings.
                    Settings.setApiKey(response.api_key);
                    // Runs as its own background task so sign-in does not wait for it.
                    setFirebasePlayerId();
                    Settings.setAnonymous(true);
                    RequestManager.getInstance().getPromotionsForUserFromServer();
                    Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
                    if (account != null && account.success) {
                        Settings.setAccount(account);
                    }
                    RequestManager.getInstance().getHistory();
                }
            } else {
                isURLReachable(this);
                return;
            }
        } else {
            Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
            if (account != null && account.success) {
                userLoggedIn(String.valueOf(account.id));
                Settings.setAccount(account);
            }
        }
        RequestManager.getInstance().getPromotionsForUser();
        // The restaurants again, of the city picked since urgentRequests fetched every city's.
        RequestManager.getInstance().getRestaurants();

        if (BuildConfig.MULTIBRAND) {
            if (BuildConfig.BRAND_OLD_DESIGN) {
                ActivityBrandOldDesign_.intent(this).fromSplash(true).extras(launchIntent).start();
            } else {
                ActivityBrand_.intent(this).fromSplash(true).extras(launchIntent).start();
            }
            finish();
            overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
        } else if (BuildConfig.MULTIKITCHEN && !RealmManager.getInstance().getCuisines().isEmpty()) {
            ActivityCuisine_.intent(this).fromSplash(true).extras(launchIntent).start();
            finish();
            overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
        } else {
            // The banner list is fetched on this background thread; startActivityMain then runs on
            // the main thread.
            startActivityMain(RequestManager.getInstance().getBanner());
        }
    }

    @Background
    void setFirebasePlayerId() {
        RequestManager.getInstance().setFirebasePlayerId();
    }

    @Background
    void loadBanner() {
        startActivityMain(RequestManager.getInstance().getBanner());
    }

    /**
     * Chooses at most one banner in two passes: first an active show_type 0 banner not yet marked
     * shown, then any active show_type 1 banner. Active means start strictly before now and stop
     * strictly after; with start 10:00, stop 12:00 and now 11:00 it qualifies, at exactly 12:00 it
     * does not. Each pass keeps the last match, and an entry whose dates fail to parse is logged
     * and skipped.
     */
    @UiThread
    public void startActivityMain(@Nullable List<Banner> banner) {
        if (banner != null) {
            Banner bannerToShow = null;
            // show_type 0: banner shown once per id and image
            for (int i = 0; i < banner.size(); i++) {
                Banner tempBanner = banner.get(i);
                // Only reads the shown flag; nothing in this method sets it.
                if (!Settings.getBannerShown(tempBanner.id + tempBanner.image) && tempBanner.show_type == 0) {
                    try {
                        DateTime start = new DateTime(tempBanner.date_start);
                        DateTime stop = new DateTime(tempBanner.date_stop);

                        if (start.isBefore(DateTime.now()) && stop.isAfter(DateTime.now())) {
                            bannerToShow = tempBanner;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The dialog cannot be cancelled and gets the splash size; the method then returns
            // without starting ActivityMain_ or finishing.
            if (bannerToShow != null) {
                Utils.showProgress(this);
                DialogBanner_ dialogBanner = new DialogBanner_();
                dialogBanner.setCancelable(false);
                dialogBanner.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                Bundle bundle = new Bundle();
                bundle.putSerializable("banner", bannerToShow);
                bundle.putSerializable("width", splash.getWidth());
                bundle.putSerializable("height", splash.getHeight());
                dialogBanner.setArguments(bundle);
                try {
                    dialogBanner.show(getSupportFragmentManager(), "");
                    trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_BANNER);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.hideProgress();
                    startActivityMain(null);
                }
                return;
            } else {
                for (int i = 0; i < banner.size(); i++) {
                    Banner tempBanner = banner.get(i);
                    if (tempBanner.show_type == 1) {
                        try {
                            DateTime start = new DateTime(tempBanner.date_start);
                            DateTime stop = new DateTime(tempBanner.date_stop);

                            if (start.isBefore(DateTime.now()) && stop.isAfter(DateTime.now())) {
                                bannerToShow = tempBanner;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (bannerToShow != null) {
                    Utils.showProgress(this);
                    DialogBanner_ dialogBanner = new DialogBanner_();
                    dialogBanner.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                    Bundle bundle = new Bundle();
                    dialogBanner.setCancelable(false);
                    bundle.putSerializable("banner", bannerToShow);
                    bundle.putSerializable("width", splash.getWidth());
                    bundle.putSerializable("height", splash.getHeight());
                    dialogBanner.setArguments(bundle);
                    try {
                        dialogBanner.show(getSupportFragmentManager(), "");
                        // Only the show_type 1 path queues the rate or service dialog.
                        checkRateDialog();
                        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_BANNER);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.hideProgress();
                        startActivityMain(null);
                    }
                    return;
                }
            }
        }

        // Fallback route: articlePush and promoActionPush are passed as ints, with -1 meaning
        // absent.
        ActivityMain_.IntentBuilder_ intentMain = ActivityMain_.intent(SplashActivity.this)
                .extra("order", orderPush)
                .extra("status", statusPush)
                .extra("expand_action", launchIntent.getBooleanExtra("expand_action", false))
                .extra("show_events", launchIntent.getBooleanExtra("show_events", false))
                .extra("showAction", launchIntent.getBooleanExtra("OPEN_ACTIONS_EXTRAS", false))
                .extra("actionToShow", articlePush == null ? -1 : Integer.parseInt(articlePush))
                .extra("promo_action", promoActionPush == null ? -1 : Integer.parseInt(promoActionPush))
                .extra("restaurant_name", restaurantNamePush)
                .extra("restaurant_number", restaurantNumberPush)
                .selectedCuisineId(selectedCuisineId);

        intentMain.start();
        finish();
    }

    /**
     * An order push with a status takes priority: a completed status shows the rating dialog for
     * that order and clears both fields, and either way the method returns, so the service dialog
     * is not considered. A non-numeric value is logged and ignored.
     */
    @UiThread
    void checkRateDialog() {
        if (orderPush != null && statusPush != null) {
            try {
                int status = Integer.parseInt(statusPush);
                if (status == HistoryModel.STATUS_COMPLETED) {
                    Utils.showRate(this, Integer.parseInt(orderPush));
                    orderPush = statusPush = null;
                }
                return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
        }

        // Otherwise a restaurant name and number show the service dialog once, then both fields
        // are cleared.
        if (restaurantNumberPush != null && restaurantNamePush != null) {
            try {
                Utils.showServiceDialog(this, restaurantNamePush, Integer.parseInt(restaurantNumberPush));
                restaurantNumberPush = restaurantNamePush = null;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retry path from the error dialog. Unlike requestCityForMultibrand it continues: a single
     * city is selected and ActivityMain_ opens directly, skipping sign-in; several restaurants
     * with no city open the picker; otherwise sign-in runs.
     */
    @Background
    void loadMenu() {
        RequestManager.getInstance().getCities();
        List<CityModel> cityModels = RequestManager.getInstance().getSavedCities();
        if (cityModels == null) {
            isURLReachable(this);
        } else if (cityModels.size() == 1) {
            Utils.setCity(cityModels.get(0));
            startActivityMain(RequestManager.getInstance().getBanner());
        } else if (RequestManager.getInstance().getSavedRestaurants().size() > 1 && Settings.getCityId() == null) {
            ActivityCity_.intent(SplashActivity.this).startForResult(REQUEST_CITY);
        } else {
            checkAnonymousEnter();
        }

    }

    /**
     * A cancelled picker or a null city does nothing, leaving the splash on screen.
     */
    @OnActivityResult(REQUEST_CITY)
    void onSelectCity(int result, @OnActivityResult.Extra("EXTRA_CITY") CityModel city) {
        if (result == RESULT_OK && city != null) {
            Utils.setCity(city);
            checkAnonymousEnter();
        }
    }

    /**
     * The connection test picks the message: true shows the server message, false the no-internet
     * message.
     */
    @Background
    void isURLReachable(Context context) {
        boolean testConnection = RequestManager.getInstance().testConnection();
        showErrorDialog(testConnection);
    }

    /**
     * The dialog cannot be cancelled: retry rechecks the network and either restarts loading
     * through loadMenu or shows the dialog again, and cancel finishes the activity. Showing can
     * throw, for example when the window is gone; that is only logged.
     */
    @UiThread
    void showErrorDialog(boolean isServer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(isServer ? R.string.no_server_message : R.string.no_internet_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                        if (Utils.isNetworkOnline()) {
                            loadMenu();
                        } else {
                            showErrorDialog(false);
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEGATIVE_CLICK);
                        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.APP_CLOSE);
                        finish();
                    }
                });
        try {
            mDialog = builder.create();
            mDialog.show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sign-in as checkAnonymousEnter, but the null response is checked first, no Firebase id
     * is registered, and it continues to loadCity instead of routing.
     */
    @Background
    void login() {
        if (TextUtils.isEmpty(Settings.getApiKey())) {
            AccountResponse response = RequestManager.getInstance().signInAsAnonym();
            if (response == null) {
                isURLReachable(this);
                return;
            }
            if (!response.success) {
                switch (response.reason) {
                    case "NOT_ENOUGH_PARAMS":
                        break;
                    case "WRONG_CITY_ID":
                        break;
                }
                Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
                return;
            } else {
                userLoggedIn(response.api_key);
                Settings.setApiKey(response.api_key);
                Settings.setAnonymous(true);
                RequestManager.getInstance().getPromotionsForUserFromServer();
                Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
                if (account != null && account.success) {
                    Settings.setAccount(account);
                }
                RequestManager.getInstance().getHistory();
            }
        } else {
            Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
            if (account != null && account.success) {
                userLoggedIn(String.valueOf(account.id));
                Settings.setAccount(account);
            }
        }

        loadCity();
    }

    /**
     * Runs the network fetch off the main thread and passes the result to onLoadCity.
     */
    @Background
    void loadCity() {
        List<CityModel> city = RequestManager.getInstance().getCities();
        onLoadCity(city);
    }

    @UiThread
    void onLoadCity(List<CityModel> city) {
        if (city != null) {
            List<CityModel> cities = RequestManager.getInstance().getSavedCities();
            if (cities.size() == 1) {
                Utils.setCity(cities.get(0));
                checkAnonymousEnter();
            } else {
                loadRestaurants();
            }
        } else {
            isURLReachable(this);
        }
    }

    /**
     * Reads the saved restaurants, then onLoadRestaurants decides: null shows the error dialog,
     * more than one with no chosen city opens the picker, anything else signs in.
     */
    @Background
    void loadRestaurants() {
        List<Restaurant> restaurants = RequestManager.getInstance().getSavedRestaurants();
        onLoadRestaurants(restaurants);
    }

    @UiThread
    void onLoadRestaurants(List<Restaurant> restaurants) {
        if (restaurants != null) {
            if (restaurants.size() > 1 && Settings.getCityId() == null) {
                ActivityCity_.intent(SplashActivity.this).startForResult(REQUEST_CITY);
            } else {
                checkAnonymousEnter();
            }
        } else {
            isURLReachable(this);
        }
    }

    /**
     * Dismissing first keeps the error dialog from outliving its window.
     */
    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Any result other than SUCCESS asks Google Play services to resolve the problem, such as
     * installing or updating. It is called from initActivity and onResume, so it runs twice on a
     * first launch.
     */
    public void checkGooglePlayServicesAvailable(@NonNull Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.makeGooglePlayServicesAvailable(activity);
        }
    }
}
