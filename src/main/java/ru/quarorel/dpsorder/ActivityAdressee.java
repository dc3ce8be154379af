/*
 * Creates a delivery address or edits a cached one, with street and city chosen in child screens.
 * On start it may prefill city, street and house from the stored geolocation, marks required
 * fields, and for an id extra loads that cached address into the fields. Saving validates the
 * fields, reuses a similar cached address if one exists, or else adds the new address to the Realm
 * cache and sends it to the server on a background thread. onSaveAddress then hands the id and a
 * display name back to the caller, or, when the id is not in the cache, checks connectivity and
 * shows a retry dialog.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.model.GeoLocationModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@SuppressLint("NonConstantResourceId")
@EActivity(R.layout.adresse)
public class ActivityAdressee extends BaseDPSOrderActivity {

    /**
     * Result extras read by the caller on RESULT_OK: the saved address id and its display name.
     */
    public static final String EXTRA_ADDRESS_ID = "EXTRA_ADDRESS_ID";
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    @ViewById
    Button enter_street;

    @ViewById
    EditText enter_house_name;

    @ViewById
    EditText enter_building;

    @ViewById
    EditText enter_department;

    @ViewById
    EditText enter_flat;

    @ViewById
    EditText enter_access;

    @ViewById
    EditText enter_floor;

    @ViewById
    EditText enter_profile;

    @ViewById
    Button enter_city;

    /**
     * Id of the cached address to edit; null means a new address is being created.
     */
    @Extra
    Integer id;

    /**
     * View tag that marks a field as required; isEmpty flags an empty field only when it carries
     * this tag.
     */
    private static final String REQUIRED = "Required";

    private static final int REQUEST_STREET = 1;
    private static final int REQUEST_CITY = 2;

    /**
     * City picked in the city screen during this visit; while null, saving and street lookup use
     * the city id from Settings.
     */
    private CityModel cityModel = null;

    @AfterViews
    void initActivity() {
        // Geolocation prefill runs first, so values of an address being edited overwrite it below.
        if (Settings.getGeoLocation() != null) {
            initGeoAddress();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Street and house are always required; the flat becomes required only when the cached
        // server settings ask for an apartment.
        enter_street.setTag(REQUIRED);
        enter_house_name.setTag(REQUIRED);

        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        if (appSettings != null && appSettings.isApartmentRequired()) {
            enter_flat.setTag(REQUIRED);
            enter_flat.setHint(getString(R.string.hint_necessary));
        }

        if (id != null) {
            ServerAddress cachedAddress = RealmManager.getInstance().getAddress(id);
            if (cachedAddress != null) {
                enter_street.setText(cachedAddress.getStreet());
                enter_house_name.setText(cachedAddress.getHouse());
                enter_building.setText(cachedAddress.getBuilding());
                enter_department.setText(cachedAddress.getCorpus());
                enter_flat.setText(cachedAddress.getApartment());
                enter_access.setText(cachedAddress.getEntrance());
                enter_profile.setText(cachedAddress.getName());
                enter_floor.setText(cachedAddress.getFloor());
                // Addresses store a city id; an unknown id leaves the city button blank.
                String cityName = Settings.getCityNameByCityId(cachedAddress.getCity());
                enter_city.setText(cityName == null ? "" : cityName);
            }
        } else {
            // Runs after initGeoAddress, so for a new address it replaces any city name set there
            // with the Settings city name.
            enter_city.setText(Settings.getCityName());
        }
    }

    /**
     * Fills fields step by step and stops at the first missing piece: the street only when a city
     * matched, the house only when a street exists. A location with a known city and a street but
     * no building fills city and street and leaves the house empty.
     */
    private void initGeoAddress() {
        GeoLocationModel model = Settings.getGeoLocation();
        if (model == null) {
            return;
        }

        if (TextUtils.isEmpty(model.getCity())) {
            return;
        }

        List<CityModel> cities = RequestManager.getInstance().getSavedCities();
        for (CityModel city: cities) {
            // Exact, case-sensitive name match; the first matching saved city wins.
            if (city.name.equals(model.getCity())) {
                Utils.setCity(city);
                enter_city.setText(city.name);
                break;
            }
        }

        // Without a city name on the button, street and house are left untouched.
        if (TextUtils.isEmpty(enter_city.getText())) {
            return;
        }

        if (TextUtils.isEmpty(model.getStreet())) {
            return;
        }

        enter_street.setText(model.getStreet());

        if (TextUtils.isEmpty(model.getBuilding())) {
            return;
        }

        enter_house_name.setText(model.getBuilding());
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Click(R.id.save_address)
    void onSaveClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.SAVE_ADDRESS_CLICK);
        // emptyChecking returns true when a required field is empty, so the address is built only
        // when every check passes.
        if (!emptyChecking()) {
            ServerAddress address = new ServerAddress();
            if (id != null) {
                address.setId(id);
            } else {
                // A new address gets a locally generated id before anything is stored.
                address.setId(Utils.generateLocalId(this, address));
            }
            address.setStreet(enter_street.getText().toString());
            address.setHouse(enter_house_name.getText().toString());
            address.setBuilding(enter_building.getText().toString());
            address.setCorpus(enter_department.getText().toString());
            address.setApartment(enter_flat.getText().toString());
            address.setEntrance(enter_access.getText().toString());
            address.setName(enter_profile.getText().toString());
            address.setCity(cityModel == null ? Settings.getCityId() : cityModel.id);
            address.setFloor(enter_floor.getText().toString());

            // Without an API key, nothing is stored and no progress is shown.
            if (TextUtils.isEmpty(Settings.getApiKey()))
                return;

            Utils.showProgress(this);

            // A similar cached address is reused: its id is returned to the caller and nothing new
            // is cached or sent.
            for (ServerAddress cachedAddress : RealmManager.getInstance().getAddresses()) {
                if (cachedAddress != null && cachedAddress.similarAddress(address)) {
                    onSaveAddress(cachedAddress.getId());
                    return;
                }
            }

            // The cache insert comes first, so a failed save in the background finds it to drop.
            // onSaveAddress later looks the id up in that cache.
            RealmManager.getInstance().addAddress(address);
            saveAddress(address);
        }
    }

    /**
     * Joins the non-empty parts as street, ", д." house, ", корп." corpus and ", кв." apartment
     * plus a trailing space; street "Lenina", house "5" and apartment "12" give "Lenina, д.5,
     * кв.12 ". A non-empty profile name replaces the whole string. The getters must not return
     * null.
     */
    private String getAddressName(ServerAddress address) {
        String addressName = (address.getStreet().isEmpty() ? "" : address.getStreet()) +
                (address.getHouse().isEmpty() ? "" : ", д." + address.getHouse()) +
                (address.getCorpus().isEmpty() ? "" : ", корп." + address.getCorpus()) +
                (address.getApartment().isEmpty() ? "" : ", кв." + address.getApartment() + " ");

        if (!TextUtils.isEmpty(address.getName())) {
            addressName = address.getName();
        }

        return addressName;
    }

    @Background
    void saveAddress(ServerAddress address) {
        if (id != null) {
            ServerAddress cachedAddress = RealmManager.getInstance().getAddress(id);
            if (cachedAddress != null) {
                RequestManager.getInstance().updateAddress(address);
                onSaveAddress(id);
                return;
            }
        }
        RequestManager.getInstance().addAddress(address);
        onSaveAddress(address.getId());
    }

    @UiThread
    void onSaveAddress(Integer id) {
        if (id != null) {
            ServerAddress address = RealmManager.getInstance().getAddress(id);
            if (address != null) {
                Intent intent = new Intent();
                String addressName = getAddressName(address);
                intent.putExtra(EXTRA_ADDRESS_ID, id);
                intent.putExtra(EXTRA_ADDRESS, addressName);
                setResult(RESULT_OK, intent);

                Utils.hideProgress();
                finish();
                return;
            }
        }

        // The id was not found, so the save is treated as failed and the cause is checked.
        isURLReachable(this);
    }

    // Tells a missing internet connection apart from an unreachable server
    @Background
    void isURLReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean result = false;

        if (activeNetwork != null && activeNetwork.isConnected()) {
            try {
                URL url = new URL("http://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(3000);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK)
                    result = true;
                urlc.disconnect();
            } catch (IOException e) {
                result = false;
            }
        }

        showErrorDialog(result);
    }

    @UiThread
    void showErrorDialog(boolean isInternetReachable) {
        Utils.hideProgress();
        if (isInternetReachable) {
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
        }

        Builder builder = new Builder(this);
        builder.setTitle(null);
        builder.setMessage(isInternetReachable ? R.string.no_server_message : R.string.no_internet_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                // Retry runs the whole save again, including validation and the similar-address
                // check.
                ActivityAdressee.this.onSaveClick();
            }
        });
        builder.setNegativeButton(R.string.back, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEGATIVE_CLICK);
                ActivityAdressee.this.finish();
            }
        });

        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears an error left on the street button, since the street can be picked in the street
        // screen while this one is paused.
        enter_street.setError(null);

        trackPage(AnalyticsPages.ADD_ADDRESS_PAGE);
    }

    @Click(R.id.enter_street)
    void onEditStreetClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.EDIT_STREET_CLICK);
        // Uses the city picked here, or else the Settings city, so the street list matches the
        // chosen city.
        StreetsActivity_.intent(this).city(cityModel != null ? cityModel :
                RequestManager.getInstance().getCityById(Settings.getCityId())).startForResult(REQUEST_STREET);
    }

    @Click(R.id.enter_city)
    void onEditCityClick() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.EDIT_CITY_CLICK);
        // Passes the shown city name so the city screen knows the current choice.
        if (enter_city != null && enter_city.getText() != null) {
            String currentCity = enter_city.getText().toString();
            ActivityCity_.intent(this).currentCity(currentCity).startForResult(REQUEST_CITY);
        } else {
            ActivityCity_.intent(this).startForResult(REQUEST_CITY);
        }
    }

    private boolean emptyChecking() {
        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        // The || chain stops at the first empty required field, so only that field gets an error
        // and one toast is shown. Building, department and profile only block the save when they
        // carry the REQUIRED tag.
        return      isEmpty(enter_street) ||
                    isEmpty(enter_house_name) ||
                    isEmpty(enter_building) ||
                    isEmpty(enter_department) ||
                    (appSettings != null && appSettings.isApartmentRequired() && isEmpty(enter_flat)) ||
                    isEmpty(enter_profile);

    }

    private boolean isEmpty(TextView editText) {
        // Both conditions are needed: an empty field without the REQUIRED tag passes.
        if (TextUtils.isEmpty(editText.getText().toString()) && REQUIRED.equals(editText.getTag())) {
            editText.setError(getString(R.string.hint_necessary));
            Utils.showRequiredFieldsToast(this);
            return true;
        }

        return false;
    }

    @OnActivityResult(REQUEST_STREET)
    void onRequestedStreet(int resultCode, @OnActivityResult.Extra("extra_street") String street) {
        // A cancelled pick or a missing street leaves the current street unchanged.
        if (street != null && resultCode == RESULT_OK) {
            enter_street.setText(street);
        }
    }

    @OnActivityResult(REQUEST_CITY)
    void onRequestedCity(int resultCode, @OnActivityResult.Extra("EXTRA_CITY") CityModel cityModel) {
        if (cityModel != null && resultCode == RESULT_OK) {
            // Kept so that saving and the street lookup use this city instead of the Settings one.
            this.cityModel = cityModel;
            enter_city.setText(cityModel.name);
        }
    }
}
