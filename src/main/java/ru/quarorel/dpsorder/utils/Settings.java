package ru.quarorel.dpsorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.model.GeoLocationModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.Restaurant;

/**
 * Persistent user settings, kept in the SharedPreferences of the application. Objects are stored
 * as Gson JSON. Read from both the UI thread and background threads: SharedPreferences is
 * thread-safe and apply() makes a value readable at once.
 *
 * Payment and delivery availability come from the app settings cached by RequestManager; the
 * order window and the delivery lead time come from the saved city that is chosen now.
 */
public final class Settings {

    private static final String PREFERENCES_NAME = "dpsorder_settings";

    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_ANONYMOUS = "anonymous";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_CITY_ID = "city_id";
    private static final String KEY_CITY_NAME = "city_name";
    private static final String KEY_GEO_LOCATION = "geo_location";
    private static final String KEY_BANNER_SHOWN_PREFIX = "banner_shown_";
    private static final String KEY_DEBUG_SLEEP_MODE = "debug_sleep_mode";
    private static final String KEY_DO_NOT_ASK = "do_not_ask";
    private static final String KEY_OPERATOR = "operator";
    private static final String KEY_JOB_ID_REGISTRATION = "job_id_registration";
    private static final String KEY_REGISTER_CARD_REQUEST = "register_card_request";
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";

    private static final Gson GSON = new Gson();

    private Settings() {
    }

    /**
     * Looked up on every call, so a new application instance (e.g. each Robolectric test) gets its
     * own preferences.
     */
    private static SharedPreferences prefs() {
        return MainApplication_.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key (SharedPreferences.Editor.putString).
     */
    private static void putString(String key, @Nullable String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void putObject(String key, @Nullable Object value) {
        putString(key, value == null ? null : GSON.toJson(value));
    }

    @Nullable
    private static <T> T getObject(String key, Class<T> type) {
        return GSON.fromJson(prefs().getString(key, null), type);
    }

    // ---- Sign-in ----

    @Nullable
    public static String getApiKey() {
        return prefs().getString(KEY_API_KEY, null);
    }

    public static void setApiKey(@Nullable String apiKey) {
        putString(KEY_API_KEY, apiKey);
    }

    public static void setAnonymous(boolean anonymous) {
        putBoolean(KEY_ANONYMOUS, anonymous);
    }

    @Nullable
    public static Account getAccount() {
        return getObject(KEY_ACCOUNT, Account.class);
    }

    public static void setAccount(@Nullable Account account) {
        putObject(KEY_ACCOUNT, account);
    }

    // ---- Brand ----

    @Nullable
    public static Brand getBrand() {
        return getObject(KEY_BRAND, Brand.class);
    }

    public static void setBrand(@Nullable Brand brand) {
        putObject(KEY_BRAND, brand);
    }

    public static void clearBrand() {
        putString(KEY_BRAND, null);
    }

    // ---- City ----

    /**
     * Null when no city has been chosen.
     */
    @Nullable
    public static Integer getCityId() {
        SharedPreferences preferences = prefs();
        if (!preferences.contains(KEY_CITY_ID)) {
            return null;
        }
        return preferences.getInt(KEY_CITY_ID, 0);
    }

    @Nullable
    public static String getCityName() {
        return prefs().getString(KEY_CITY_NAME, null);
    }

    /**
     * Stores both values in one edit, so readers never see the id of one city with the name of
     * another.
     */
    public static void setCity(int id, @Nullable String name) {
        prefs().edit().putInt(KEY_CITY_ID, id).putString(KEY_CITY_NAME, name).apply();
    }

    /**
     * Looks the name up in the cities saved by RequestManager; null when unknown.
     */
    @Nullable
    public static String getCityNameByCityId(@Nullable Integer cityId) {
        CityModel city = RequestManager.getInstance().getCityById(cityId);
        return city == null ? null : city.name;
    }

    @Nullable
    private static CityModel getCurrentCity() {
        return RequestManager.getInstance().getCityById(getCityId());
    }

    @Nullable
    public static GeoLocationModel getGeoLocation() {
        return getObject(KEY_GEO_LOCATION, GeoLocationModel.class);
    }

    public static void setGeoLocation(@Nullable GeoLocationModel geoLocation) {
        putObject(KEY_GEO_LOCATION, geoLocation);
    }

    // ---- Banners ----

    /**
     * key is banner.id + banner.image, so a banner with a new image counts as not shown.
     */
    public static boolean getBannerShown(String key) {
        return prefs().getBoolean(KEY_BANNER_SHOWN_PREFIX + key, false);
    }

    public static void setBannerShown(String key) {
        putBoolean(KEY_BANNER_SHOWN_PREFIX + key, true);
    }

    // ---- Debug ----

    public static boolean getDebugSleepMode() {
        return prefs().getBoolean(KEY_DEBUG_SLEEP_MODE, false);
    }

    public static void setDebugSleepMode(boolean debugSleepMode) {
        putBoolean(KEY_DEBUG_SLEEP_MODE, debugSleepMode);
    }

    // ---- Order window and delivery time (from the chosen city) ----

    /**
     * Minimum lead time of a delivery in minutes; 0 when no city is chosen.
     */
    public static int getDeliveryTimeStart() {
        CityModel city = getCurrentCity();
        return city == null ? 0 : city.getDefaultDeliveryTimeStart();
    }

    /**
     * "HH:mm" from which orders are taken; "" when the chosen city has none.
     */
    public static String getOrderStart() {
        CityModel city = getCurrentCity();
        return city == null || city.order_start == null ? "" : city.order_start;
    }

    /**
     * "HH:mm" until which orders are taken; "" when the chosen city has none.
     */
    public static String getOrderEnd() {
        CityModel city = getCurrentCity();
        return city == null || city.order_end == null ? "" : city.order_end;
    }

    // ---- Operator call-back ----

    public static boolean getDoNotAsk() {
        return prefs().getBoolean(KEY_DO_NOT_ASK, false);
    }

    public static void setDoNotAsk(boolean doNotAsk) {
        putBoolean(KEY_DO_NOT_ASK, doNotAsk);
    }

    public static boolean getOperator() {
        return prefs().getBoolean(KEY_OPERATOR, false);
    }

    public static void setOperator(boolean operator) {
        putBoolean(KEY_OPERATOR, operator);
    }

    // ---- Availability (from the cached app settings) ----

    @Nullable
    private static AppSettings appSettings() {
        return RequestManager.getInstance().getCachedAppSettings();
    }

    public static boolean isDeliveryAvailable() {
        AppSettings settings = appSettings();
        return settings != null && settings.isDelivery();
    }

    public static boolean isCashPaymentAvailable() {
        AppSettings settings = appSettings();
        return settings != null && settings.isPaymentCash();
    }

    public static boolean isCardPaymentAvailable() {
        AppSettings settings = appSettings();
        return settings != null && settings.isPaymentCard();
    }

    public static boolean isCardCourierPaymentAvailable() {
        AppSettings settings = appSettings();
        return settings != null && settings.isPaymentCardCourier();
    }

    public static boolean isBonusPaymentAvailable() {
        AppSettings settings = appSettings();
        return settings != null && settings.isPaymentBonus();
    }

    /**
     * Payment by a link ("on account", PAYMENT_ON_ACCOUNT).
     */
    public static boolean isLinkPaymentAvailable() {
        AppSettings settings = appSettings();
        return settings != null && settings.isPaymentOnAccount();
    }

    /**
     * Google Pay must be on in the app settings and, when a restaurant is given, for that
     * restaurant too.
     */
    public static boolean isGooglePayPaymentAvailable(@Nullable Restaurant restaurant) {
        AppSettings settings = appSettings();
        if (settings == null || !settings.isPaymentGooglePay()) {
            return false;
        }
        return restaurant == null || restaurant.google_pay;
    }

    /**
     * The restaurant's own gateway wins over the app-wide one; null/empty when neither is set.
     */
    @Nullable
    public static String getGooglePayGateway(@Nullable Restaurant restaurant) {
        if (restaurant != null && !TextUtils.isEmpty(restaurant.google_pay_gateway)) {
            return restaurant.google_pay_gateway;
        }
        AppSettings settings = appSettings();
        return settings == null ? null : settings.getPaymentMainGateway();
    }

    /**
     * The restaurant's own merchant id wins over the app-wide one; null/empty when neither is set.
     */
    @Nullable
    public static String getGooglePayMerchant(@Nullable Restaurant restaurant) {
        if (restaurant != null && !TextUtils.isEmpty(restaurant.google_pay_merchant)) {
            return restaurant.google_pay_merchant;
        }
        AppSettings settings = appSettings();
        return settings == null ? null : settings.getPaymentMainMerchantId();
    }

    // ---- Loyalty card registration ----

    @Nullable
    public static String getJobIdRegistration() {
        return prefs().getString(KEY_JOB_ID_REGISTRATION, null);
    }

    /**
     * Null clears the pending job.
     */
    public static void setJobIdRegistration(@Nullable String jobId) {
        putString(KEY_JOB_ID_REGISTRATION, jobId);
    }

    @Nullable
    public static RegisterCardRequestModel getRegisterCardRequestModel() {
        return getObject(KEY_REGISTER_CARD_REQUEST, RegisterCardRequestModel.class);
    }

    public static void updateRegisterCardRequestModel(@Nullable RegisterCardRequestModel model) {
        putObject(KEY_REGISTER_CARD_REQUEST, model);
    }

    public static void clearRegisterCardRequestModel() {
        putString(KEY_REGISTER_CARD_REQUEST, null);
    }

    // ---- Contact typed in the delivery form ----

    public static String getName() {
        return prefs().getString(KEY_NAME, "");
    }

    public static void setName(@Nullable String name) {
        putString(KEY_NAME, name);
    }

    public static String getPhone() {
        return prefs().getString(KEY_PHONE, "");
    }

    public static void setPhone(@Nullable String phone) {
        putString(KEY_PHONE, phone);
    }
}
