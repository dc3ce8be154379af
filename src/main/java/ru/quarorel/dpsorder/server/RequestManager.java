package ru.quarorel.dpsorder.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.androidannotations.api.BackgroundExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CalculateBonusesResponse;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.CardRegistration;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderBasket;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.Rating;
import ru.quarorel.dpsorder.server.model.RatingResponse;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * The order server's client: synchronous JSON over HTTP, for background threads (getAppSettings and
 * getPaymentStatus move their request off the main thread). A failed request gives null. The base
 * URL is the system property dpsorder.host, defaulting to BuildConfig.HOST. Requests for the user
 * carry the api key in the X-Api-Key header. App settings, restaurants, cities and banners are kept
 * as JSON in the "requests" preferences; menu, addresses, history, promotions and cuisines go to
 * RealmManager.
 */
public class RequestManager {

    private static final String TAG = "DPSO";
    private static final String PREFS = "requests";
    private static final String KEY_APP_SETTINGS = "app_settings";
    private static final String KEY_RESTAURANTS = "restaurants";
    private static final String KEY_CITIES = "cities";
    private static final String KEY_BANNERS = "banners";
    private static final String KEY_INSTALL_ID = "install_id";

    private static RequestManager instance;

    private final Gson gson = new Gson();

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    // ---- settings, restaurants, cities, banners (cached in preferences) ----

    /**
     * On the main thread the request runs in the background and the cached settings are returned.
     */
    @Nullable
    public AppSettings getAppSettings() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BackgroundExecutor.execute(this::getAppSettings);
            return getCachedAppSettings();
        }
        return fetchAndStore("/api/settings", AppSettings.class, KEY_APP_SETTINGS);
    }

    @Nullable
    public AppSettings getCachedAppSettings() {
        return parse(prefs().getString(KEY_APP_SETTINGS, null), AppSettings.class);
    }

    /** Restaurants of every city. */
    @Nullable
    public List<Restaurant> getAllRestaurants() {
        return fetchAndStore("/api/restaurants", new TypeToken<List<Restaurant>>() {}.getType(), KEY_RESTAURANTS);
    }

    /** Restaurants of the chosen city, or of every city while none is chosen. */
    @Nullable
    public List<Restaurant> getRestaurants() {
        Integer cityId = Settings.getCityId();
        return fetchAndStore("/api/restaurants" + (cityId == null ? "" : "?city=" + cityId),
                new TypeToken<List<Restaurant>>() {}.getType(), KEY_RESTAURANTS);
    }

    /** Empty when nothing has been loaded yet. */
    public List<Restaurant> getSavedRestaurants() {
        List<Restaurant> restaurants = parse(prefs().getString(KEY_RESTAURANTS, null), new TypeToken<List<Restaurant>>() {}.getType());
        return restaurants != null ? restaurants : new ArrayList<Restaurant>();
    }

    @Nullable
    public List<CityModel> getCities() {
        return fetchAndStore("/api/cities", new TypeToken<List<CityModel>>() {}.getType(), KEY_CITIES);
    }

    /** Null when no cities have been loaded yet. */
    @Nullable
    public List<CityModel> getSavedCities() {
        return parse(prefs().getString(KEY_CITIES, null), new TypeToken<List<CityModel>>() {}.getType());
    }

    @Nullable
    public CityModel getCityById(@Nullable Integer id) {
        List<CityModel> cities = getSavedCities();
        if (id == null || cities == null) {
            return null;
        }
        for (CityModel city : cities) {
            if (city.id == id) {
                return city;
            }
        }
        return null;
    }

    @Nullable
    public List<String> getStreets(CityModel city) {
        return parse(request("GET", "/api/streets?city=" + city.id, null, null), new TypeToken<List<String>>() {}.getType());
    }

    @Nullable
    public List<Banner> getBanner() {
        Integer cityId = Settings.getCityId();
        return fetchAndStore("/api/banners" + (cityId == null ? "" : "?city=" + cityId),
                new TypeToken<List<Banner>>() {}.getType(), KEY_BANNERS);
    }

    /** Brands of a multibrand build. */
    @Nullable
    public List<Brand> getBrands() {
        return parse(request("GET", "/api/brands", null, null), new TypeToken<List<Brand>>() {}.getType());
    }

    // ---- menu, promotions (Realm) ----

    /** Loads the menu and the cuisines into Realm; returns the menu. */
    @Nullable
    public List<MenuCategory> getMenu() {
        List<MenuCategory> menu = parseAndSave(request("GET", "/api/menu", null, null),
                new TypeToken<List<MenuCategory>>() {}.getType(), RealmManager.getInstance()::saveMenu);
        parseAndSave(request("GET", "/api/cuisines", null, null), new TypeToken<List<Cuisine>>() {}.getType(),
                RealmManager.getInstance()::saveCuisines);
        return menu;
    }

    /** Promotions open to everyone. */
    @Nullable
    public List<Promotion> getActions() {
        return parseAndSave(request("GET", "/api/actions", null, null), new TypeToken<List<Promotion>>() {}.getType(),
                RealmManager.getInstance()::savePromotions);
    }

    /** Promotions for the signed-in user (one-time promotions already used are left out). */
    @Nullable
    public List<Promotion> getPromotionsForUserFromServer() {
        return parseAndSave(request("GET", "/api/promotions", null, apiKey()), new TypeToken<List<Promotion>>() {}.getType(),
                RealmManager.getInstance()::savePromotions);
    }

    /** The user's promotions, or those open to everyone before sign-in. */
    @Nullable
    public List<Promotion> getPromotionsForUser() {
        return TextUtils.isEmpty(apiKey()) ? getActions() : getPromotionsForUserFromServer();
    }

    // ---- account ----

    @Nullable
    public AccountResponse signInAsAnonym() {
        JsonObject body = new JsonObject();
        body.addProperty("device_id", installId());
        body.addProperty("city", Settings.getCityId());
        body.addProperty("platform", "android");
        return parse(request("POST", "/api/auth/anonymous", body, null), AccountResponse.class);
    }

    /** Stores nothing; the callers store the account. */
    @Nullable
    public Account getAccount(@Nullable String apiKey) {
        return parse(request("GET", "/api/account", null, apiKey), Account.class);
    }

    /** Registers this install's push id (a UUID kept in preferences) for the stored api key. */
    public void setFirebasePlayerId() {
        JsonObject body = new JsonObject();
        body.addProperty("player_id", installId());
        body.addProperty("platform", "android");
        request("POST", "/api/push", body, apiKey());
    }

    /** True when the server answers. */
    public boolean testConnection() {
        return request("GET", "/api/ping", null, null) != null;
    }

    // ---- addresses, history ----

    @Nullable
    public List<ServerAddress> getAddresses() {
        return parseAndSave(request("GET", "/api/addresses", null, apiKey()),
                new TypeToken<List<ServerAddress>>() {}.getType(), RealmManager.getInstance()::saveAddresses);
    }

    /**
     * Sends a new address, which the caller has cached under its local id. On success the address
     * takes the server's id and the cache is reloaded from the server; on failure the copy under
     * the local id is dropped, so the caller's lookup of that id fails.
     */
    public void addAddress(ServerAddress address) {
        Integer localId = address.getId();
        JsonObject response = parse(request("POST", "/api/addresses", addressJson(address), apiKey()), JsonObject.class);
        if (response == null || !response.has("id")) {
            List<ServerAddress> kept = new ArrayList<>();
            for (ServerAddress cached : RealmManager.getInstance().getAddresses()) {
                if (!localId.equals(cached.getId())) {
                    kept.add(cached);
                }
            }
            RealmManager.getInstance().saveAddresses(kept);
            return;
        }
        address.setId(response.get("id").getAsInt());
        if (getAddresses() == null) {
            RealmManager.getInstance().addAddress(address);
        }
    }

    public void updateAddress(ServerAddress address) {
        if (request("PUT", "/api/addresses/" + address.getId(), addressJson(address), apiKey()) != null
                && getAddresses() == null) {
            RealmManager.getInstance().addAddress(address);
        }
    }

    @Nullable
    public List<HistoryModel> getHistory() {
        return parseAndSave(request("GET", "/api/history", null, apiKey()),
                new TypeToken<List<HistoryModel>>() {}.getType(), RealmManager.getInstance()::saveHistory);
    }

    // ---- checkout ----

    @Nullable
    public InfoMessage getInfoMessage() {
        return parse(request("GET", "/api/info", null, null), InfoMessage.class);
    }

    @Nullable
    public CanOrderResponse canOrderCheck(Order order) {
        return parse(request("POST", "/api/orders/check", gson.toJsonTree(order), apiKey()), CanOrderResponse.class);
    }

    @Nullable
    public OrderResponse sendOrder(Order order, @Nullable String googlePayToken) {
        JsonObject body = gson.toJsonTree(order).getAsJsonObject();
        if (googlePayToken != null) {
            body.addProperty("google_pay_token", googlePayToken);
        }
        return parse(request("POST", "/api/orders", body, apiKey()), OrderResponse.class);
    }

    /** Tells the server that the Google Pay payment of this bank order went through. */
    public void sendGooglePaySuccess(String orderId) {
        JsonObject body = new JsonObject();
        body.addProperty("orderId", orderId);
        request("POST", "/api/orders/google-pay-success", body, apiKey());
    }

    /**
     * Asks the server for the payment status of an order and refreshes the history with it. On the
     * main thread the request runs in the background.
     */
    public void getPaymentStatus(final String orderId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BackgroundExecutor.execute(() -> getPaymentStatus(orderId));
            return;
        }
        if (request("GET", "/api/orders/" + orderId + "/payment-status", null, apiKey()) != null) {
            getHistory();
        }
    }

    // ---- loyalty card ----

    @Nullable
    public CardAccount getCardInfo() {
        return parse(request("GET", "/api/card", null, apiKey()), CardAccount.class);
    }

    /** Points (hundredths) the basket may be paid with; totalInKopecks is the checkout total. */
    @Nullable
    public CalculateBonusesResponse calculateAvailablePoints(List<OrderBasket> basket, int totalInKopecks) {
        JsonObject body = new JsonObject();
        body.add("basket", gson.toJsonTree(basket));
        body.addProperty("total", totalInKopecks);
        return parse(request("POST", "/api/bonuses/calculate", body, apiKey()), CalculateBonusesResponse.class);
    }

    @Nullable
    public ServerJobIdRequest registerCardRequest(RegisterCardRequestModel model) {
        return parse(request("POST", "/api/card/register", gson.toJsonTree(model), apiKey()), ServerJobIdRequest.class);
    }

    @Nullable
    public CardRegistration sendJobId(String jobId) {
        JsonObject body = new JsonObject();
        body.addProperty("job_id", jobId);
        return parse(request("POST", "/api/card/job", body, apiKey()), CardRegistration.class);
    }

    // ---- feedback ----

    @Nullable
    public RatingResponse sendRating(Rating rating) {
        return parse(request("POST", "/api/ratings", gson.toJsonTree(rating), apiKey()), RatingResponse.class);
    }

    // ---- plumbing ----

    private SharedPreferences prefs() {
        return MainApplication_.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The key for requests that need one, or "" so that they fail without a request. */
    private static String apiKey() {
        String key = Settings.getApiKey();
        return key == null ? "" : key;
    }

    private synchronized String installId() {
        String id = prefs().getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    private static JsonObject addressJson(ServerAddress address) {
        JsonObject json = new JsonObject();
        json.addProperty("street", address.getStreet());
        json.addProperty("house", address.getHouse());
        json.addProperty("building", address.getBuilding());
        json.addProperty("corpus", address.getCorpus());
        json.addProperty("apartment", address.getApartment());
        json.addProperty("entrance", address.getEntrance());
        json.addProperty("name", address.getName());
        json.addProperty("floor", address.getFloor());
        json.addProperty("city", address.getCity());
        return json;
    }

    private interface Saver<T> {
        void save(List<T> list);
    }

    /** A parsed list is handed to saver before it is returned. */
    @Nullable
    private <T> List<T> parseAndSave(@Nullable String json, Type type, Saver<T> saver) {
        List<T> list = parse(json, type);
        if (list != null) {
            saver.save(list);
        }
        return list;
    }

    /** GET without a key; a parsed answer is kept as JSON under prefKey. */
    @Nullable
    private <T> T fetchAndStore(String path, Type type, String prefKey) {
        String json = request("GET", path, null, null);
        T result = parse(json, type);
        if (result != null) {
            prefs().edit().putString(prefKey, json).apply();
        }
        return result;
    }

    @Nullable
    private <T> T parse(@Nullable String json, Type type) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            Logger.w(TAG, e);
            return null;
        }
    }

    /**
     * Sends one request. apiKey null means none is needed; an empty key fails at once. Returns the
     * body of a 2xx answer, otherwise null.
     */
    @Nullable
    private String request(String method, String path, @Nullable JsonElement body, @Nullable String apiKey) {
        if (apiKey != null && apiKey.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty("dpsorder.host", BuildConfig.HOST) + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (apiKey != null) {
                connection.setRequestProperty("X-Api-Key", apiKey);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Logger.w(TAG, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
