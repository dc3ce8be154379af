// A stand-in for the order server (BuildConfig.HOST), which cannot be had: serves RequestManager's requests from the JSON files in data/.
package ru.quarorel.dpsorder.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The order server on 127.0.0.1 and a free port. Reference data (settings, cities with their streets,
 * restaurants, banners, promotions, the menu, cuisines, brands, info messages, preset accounts, card rules)
 * is read from data/*.json, by default from the path stubs/server/ru/quarorel/dpsorder/stubserver/data
 * relative to the working directory (system property dpsorder.stub.data overrides it). What the app
 * sends (accounts, addresses, orders, ratings, push ids, card jobs) is kept in memory per api key,
 * which comes in the X-Api-Key header. Prices are kopecks (price_kop), ingredient prices roubles,
 * points and balances hundredths.
 */
public class StubServer {

    private static final String DATA_DIR = "stubs/server/ru/quarorel/dpsorder/stubserver/data";
    private static final Pattern ADDRESS_PATH = Pattern.compile("/api/addresses/(\\d+)");
    private static final Pattern PAYMENT_STATUS_PATH = Pattern.compile("/api/orders/(\\d+)/payment-status");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor;

    private final JsonObject settings;
    private final JsonArray cities, restaurants, banners, promotions, cuisines, brands, info, menu;
    private final JsonObject cards;

    private final Map<Integer, JsonObject> items = new HashMap<>();
    private final Map<Integer, JsonObject> options = new HashMap<>();
    private final Map<Integer, JsonObject> optionItem = new HashMap<>();

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> addresses = new HashMap<>();
    private final Map<String, List<JsonObject>> orders = new HashMap<>();
    private final Map<String, List<JsonObject>> ratings = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, JsonObject> jobs = new HashMap<>();
    private final Map<String, Set<Integer>> usedPromotions = new HashMap<>();
    private final Set<String> usedPhones = new HashSet<>();
    private final Set<String> usedEmails = new HashSet<>();
    private int nextAccountId = 1, nextAddressId = 10001, nextOrderId = 50001, nextJobId = 1, nextRatingId = 1;

    public static StubServer start() {
        try {
            StubServer server = new StubServer(Paths.get(System.getProperty("dpsorder.stub.data", DATA_DIR)));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(Path data) throws IOException {
        settings = load(data, "settings.json").getAsJsonObject();
        cities = load(data, "cities.json").getAsJsonArray();
        restaurants = load(data, "restaurants.json").getAsJsonArray();
        banners = load(data, "banners.json").getAsJsonArray();
        promotions = load(data, "promotions.json").getAsJsonArray();
        cuisines = load(data, "cuisines.json").getAsJsonArray();
        brands = load(data, "brands.json").getAsJsonArray();
        info = load(data, "info.json").getAsJsonArray();
        menu = load(data, "menu.json").getAsJsonArray();
        cards = load(data, "cards.json").getAsJsonObject();
        for (JsonElement category : menu) {
            for (JsonElement e : arr(category.getAsJsonObject(), "items")) {
                JsonObject item = e.getAsJsonObject();
                item.addProperty("parent_menu", category.getAsJsonObject().get("id").getAsInt());
                items.put(item.get("id").getAsInt(), item);
                for (JsonElement o : arr(item, "options")) {
                    JsonObject option = o.getAsJsonObject();
                    option.addProperty("parent_name", str(item, "name"));
                    option.addProperty("parent_item", item.get("id").getAsInt());
                    options.put(option.get("id").getAsInt(), option);
                    optionItem.put(option.get("id").getAsInt(), item);
                }
            }
        }
        for (JsonElement e : load(data, "accounts.json").getAsJsonArray()) {
            JsonObject account = e.getAsJsonObject();
            accounts.put(str(account, "api_key"), account);
            nextAccountId = Math.max(nextAccountId, account.get("id").getAsInt() + 1);
        }
        for (JsonElement e : arr(cards, "used_phones")) usedPhones.add(phone(e.getAsString()));
        for (JsonElement e : arr(cards, "used_emails")) usedEmails.add(e.getAsString().toLowerCase());

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-order-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- read access for tests (copies) ----

    /** Orders of the key, oldest first: id, date, status, payment_type, total_kop, discount_kop, points, paid, request (as sent). */
    public synchronized List<JsonObject> orders(String apiKey) {
        return copies(orders.get(apiKey));
    }

    public synchronized List<JsonObject> addresses(String apiKey) {
        return copies(addresses.get(apiKey));
    }

    public synchronized List<JsonObject> ratings(String apiKey) {
        return copies(ratings.get(apiKey));
    }

    /** The account with its card_number and balance, or null for an unknown key. */
    public synchronized JsonObject account(String apiKey) {
        JsonObject account = accounts.get(apiKey);
        return account == null ? null : account.deepCopy();
    }

    public synchronized String pushToken(String apiKey) {
        return pushTokens.get(apiKey);
    }

    /** Moves an order on, as the restaurant does (HistoryModel.STATUS_*). */
    public synchronized void setOrderStatus(int orderId, int status) {
        for (List<JsonObject> list : orders.values())
            for (JsonObject order : list)
                if (order.get("id").getAsInt() == orderId) order.addProperty("status", status);
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), request,
                        exchange.getRequestHeaders().getFirst("X-Api-Key"));
            }
        } catch (RuntimeException e) {
            reply = error(400, "BAD_REQUEST");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, JsonObject req, String key) {
        switch (method + " " + path) {
            case "GET /api/ping": return ok(obj("success", true));
            case "GET /api/settings": return ok(settings);
            case "GET /api/cities": return ok(publicCities());
            case "GET /api/streets": return streets(query.get("city"));
            case "GET /api/restaurants": return ok(ofCity(restaurants, query.get("city")));
            case "GET /api/banners": return ok(ofCity(banners, query.get("city")));
            case "GET /api/menu": return ok(menu);
            case "GET /api/cuisines": return ok(cuisines);
            case "GET /api/brands": return ok(brands);
            case "GET /api/actions": return ok(activePromotions(null));
            case "GET /api/info": return ok(infoMessage());
            case "POST /api/auth/anonymous": return signIn(req);
            case "GET /payment/form": return paymentForm(query.get("orderId"));
            case "GET /payment/finish": return paymentFinish(query.get("orderId"), "success".equals(query.get("result")));
            default: break;
        }
        JsonObject account = key == null ? null : accounts.get(key);
        if (account == null) return error(401, "WRONG_API_KEY");
        switch (method + " " + path) {
            case "GET /api/account": return ok(publicAccount(account));
            case "POST /api/push": return registerPush(key, req);
            case "GET /api/promotions": return ok(activePromotions(key));
            case "GET /api/addresses": return ok(toArray(list(addresses, key)));
            case "POST /api/addresses": return addAddress(key, req);
            case "GET /api/history": return ok(history(key));
            case "POST /api/orders/check": return ok(checkOrder(account, req));
            case "POST /api/orders": return createOrder(key, account, req);
            case "POST /api/orders/google-pay-success": return googlePaySuccess(key, str(req, "orderId"));
            case "GET /api/card": return ok(card(account));
            case "POST /api/bonuses/calculate": return ok(calculatePoints(account, req));
            case "POST /api/card/register": return ok(registerCard(key, account, req));
            case "POST /api/card/job": return ok(pollJob(key, account, str(req, "job_id")));
            case "POST /api/ratings": return ok(addRating(key, req));
            default: break;
        }
        Matcher m = ADDRESS_PATH.matcher(path);
        if (method.equals("PUT") && m.matches()) return updateAddress(key, Integer.parseInt(m.group(1)), req);
        m = PAYMENT_STATUS_PATH.matcher(path);
        if (method.equals("GET") && m.matches()) return paymentStatus(key, Integer.parseInt(m.group(1)));
        return error(404, "NOT_FOUND");
    }

    // ---- reference data ----

    private JsonArray publicCities() {
        JsonArray result = new JsonArray();
        for (JsonElement e : cities) {
            JsonObject city = e.getAsJsonObject().deepCopy();
            city.remove("streets");
            city.remove("outside_zone");
            result.add(city);
        }
        return result;
    }

    private JsonObject city(Integer id) {
        for (JsonElement e : cities)
            if (id != null && e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private Reply streets(String cityId) {
        JsonObject city = cityId == null ? null : city(Integer.parseInt(cityId));
        return city == null ? error(404, "WRONG_CITY_ID") : ok(arr(city, "streets"));
    }

    /** Elements of the city (or of no city in particular); all of them without a city. */
    private static JsonArray ofCity(JsonArray all, String cityId) {
        JsonArray result = new JsonArray();
        for (JsonElement e : all) {
            JsonElement city = e.getAsJsonObject().get("city");
            if (cityId == null || city == null || city.isJsonNull() || city.getAsString().equals(cityId)) result.add(e);
        }
        return result;
    }

    /** Promotions whose dates are open; for a user, one-time promotions already used are left out. */
    private JsonArray activePromotions(String key) {
        JsonArray result = new JsonArray();
        for (JsonElement e : promotions)
            if (promotionOpen(e.getAsJsonObject(), key)) result.add(e);
        return result;
    }

    private boolean promotionOpen(JsonObject promotion, String key) {
        OffsetDateTime now = OffsetDateTime.now();
        String start = str(promotion, "date_start"), end = str(promotion, "date_end");
        if (start != null && OffsetDateTime.parse(start).isAfter(now)) return false;
        if (end != null && !OffsetDateTime.parse(end).isAfter(now)) return false;
        return key == null || !flag(promotion, "is_one_time")
                || !usedPromotions.getOrDefault(key, Set.of()).contains(promotion.get("id").getAsInt());
    }

    private JsonObject infoMessage() {
        OffsetDateTime now = OffsetDateTime.now();
        for (JsonElement e : info) {
            JsonObject message = e.getAsJsonObject();
            if (OffsetDateTime.parse(str(message, "date_start")).isBefore(now) && OffsetDateTime.parse(str(message, "date_end")).isAfter(now))
                return obj("type", message.get("type").getAsInt(), "text", str(message, "text"));
        }
        return obj("type", 0, "text", "");
    }

    // ---- accounts ----

    private Reply signIn(JsonObject req) {
        if (str(req, "device_id") == null || str(req, "device_id").isBlank())
            return ok(obj("success", false, "reason", "NOT_ENOUGH_PARAMS"));
        Integer cityId = req.has("city") && !req.get("city").isJsonNull() ? req.get("city").getAsInt() : null;
        if (cityId != null && city(cityId) == null) return ok(obj("success", false, "reason", "WRONG_CITY_ID"));
        String key = UUID.randomUUID().toString();
        accounts.put(key, obj("api_key", key, "id", nextAccountId++, "first_name", "", "last_name", "", "phone", "",
                "email", "", "card_number", null, "balance", null, "city", cityId, "device_id", str(req, "device_id")));
        return ok(obj("success", true, "api_key", key));
    }

    private static JsonObject publicAccount(JsonObject account) {
        return obj("success", true, "id", account.get("id"), "first_name", account.get("first_name"),
                "last_name", account.get("last_name"), "phone", account.get("phone"), "email", account.get("email"),
                "card_number", account.get("card_number"), "balance", account.get("balance"));
    }

    private Reply registerPush(String key, JsonObject req) {
        String token = str(req, "player_id");
        if (token == null || token.isBlank()) return error(400, "NOT_ENOUGH_PARAMS");
        pushTokens.put(key, token);
        return ok(obj("success", true));
    }

    // ---- addresses ----

    private static final String[] ADDRESS_FIELDS = {"street", "house", "building", "corpus", "apartment", "entrance", "name", "floor", "city"};

    private Reply addAddress(String key, JsonObject req) {
        if (blank(str(req, "street")) || blank(str(req, "house"))) return error(400, "NOT_ENOUGH_PARAMS");
        JsonObject address = obj("id", nextAddressId++);
        for (String field : ADDRESS_FIELDS) address.add(field, value(req, field));
        list(addresses, key).add(address);
        return ok(address);
    }

    private Reply updateAddress(String key, int id, JsonObject req) {
        for (JsonObject address : list(addresses, key)) {
            if (address.get("id").getAsInt() == id) {
                for (String field : ADDRESS_FIELDS) address.add(field, value(req, field));
                return ok(address);
            }
        }
        return error(404, "ADDRESS_NOT_FOUND");
    }

    // ---- orders ----

    /** Prices the basket: total_kop, or error, plus the history lines of order orderId. */
    private JsonObject price(JsonArray basket, boolean delivery, int orderId) {
        long total = 0;
        JsonArray lines = new JsonArray(), lineIngredients = new JsonArray();
        Map<Integer, Integer> countByItem = new HashMap<>();
        for (JsonElement e : basket) {
            JsonObject line = e.getAsJsonObject();
            int id = line.get("id").getAsInt(), count = num(line, "count", 0);
            JsonObject item = optionItem.containsKey(id) ? optionItem.get(id) : items.get(id);
            if (item == null || count < 1) return obj("error", "Блюдо недоступно");
            JsonObject option = options.containsKey(id) ? options.get(id) : defaultOption(item);
            if (delivery && flag(item, "is_only_pickup")) return obj("error", "ONLY_PICKUP_ITEM");
            countByItem.merge(item.get("id").getAsInt(), count, Integer::sum);
            int lineId = orderId * 100 + lines.size() + 1;
            long unit = num(option, "price_kop", 0);
            for (JsonElement i : arr(line, "ingrs")) {
                JsonObject ingredient = find(arr(item, "ingredients"), num(i.getAsJsonObject(), "id", -1));
                if (ingredient == null) return obj("error", "Добавка недоступна");
                int ingredientCount = num(i.getAsJsonObject(), "count", 1);
                unit += Math.round(ingredient.get("price").getAsDouble() * 100) * ingredientCount;
                lineIngredients.add(obj("order_item", lineId, "item_ingredient", ingredient, "count", ingredientCount));
            }
            JsonElement cooking = line.get("cooking_option_id");
            if (cooking != null && !cooking.isJsonNull() && find(arr(item, "cookingOptions"), cooking.getAsInt()) == null)
                return obj("error", "Способ приготовления недоступен");
            JsonArray chosenGroups = new JsonArray();
            for (JsonElement g : arr(item, "group_modifiers")) {
                JsonObject group = g.getAsJsonObject();
                JsonObject sent = find(arr(line, "group_modifiers"), group.get("id").getAsInt());
                JsonArray chosen = new JsonArray();
                for (JsonElement m : sent == null ? new JsonArray() : arr(sent, "modifiers")) {
                    JsonObject modifier = find(arr(group, "modifiers"), m.getAsInt());
                    if (modifier == null) return obj("error", "Состав комбо недоступен");
                    unit += num(modifier, "price_kop", 0);
                    chosen.add(modifier);
                }
                if (chosen.size() < num(group, "min_count", 0) || chosen.size() > num(group, "max_count", Integer.MAX_VALUE))
                    return obj("error", "Соберите комбо полностью: " + str(item, "name"));
                if (chosen.size() == 0) continue;
                JsonObject chosenGroup = group.deepCopy();
                chosenGroup.add("modifiers", chosen);
                chosenGroups.add(chosenGroup);
            }
            total += unit * count;
            lines.add(obj("id", lineId, "count", count, "order", orderId, "cooking_option", cooking,
                    "item_option", option, "group_modifiers", chosenGroups));
        }
        for (Map.Entry<Integer, Integer> e : countByItem.entrySet()) {
            JsonObject item = items.get(e.getKey());
            if (e.getValue() < num(item, "min_order", 1))
                return obj("error", "«" + str(item, "name") + "» заказывается от " + num(item, "min_order", 1) + " шт.");
        }
        if (lines.size() == 0) return obj("error", "Корзина пуста");
        return obj("total_kop", total, "lines", lines, "ingredients", lineIngredients);
    }

    private static JsonObject defaultOption(JsonObject item) {
        JsonArray all = arr(item, "options");
        for (JsonElement o : all)
            if ("default".equals(str(o.getAsJsonObject(), "name"))) return o.getAsJsonObject();
        return all.get(0).getAsJsonObject();
    }

    /** The delivery check: the city's terms, or no delivery to a street outside the zone. */
    private JsonObject checkOrder(JsonObject account, JsonObject req) {
        JsonObject city = city(req.has("city") && !req.get("city").isJsonNull() ? req.get("city").getAsInt() : null);
        if (city == null) city = account.has("city") && !account.get("city").isJsonNull()
                ? city(account.get("city").getAsInt()) : null;
        if (city == null) city = cities.get(0).getAsJsonObject();
        String problem = deliveryProblem(city, req);
        if (problem != null) return obj("success", false, "message", problem);
        Integer restaurant = null;
        for (JsonElement r : ofCity(restaurants, city.get("id").getAsString())) {
            restaurant = r.getAsJsonObject().get("id").getAsInt();
            break;
        }
        return obj("success", true, "restaurant", restaurant, "city", obj(
                "free_delivery_price", str(city, "free_delivery_price"), "delivery_price", str(city, "delivery_price"),
                "delivery_start", str(city, "delivery_start"), "delivery_end", str(city, "delivery_end"),
                "default_delivery_time_start", str(city, "default_delivery_time_start"),
                "default_delivery_time_end", str(city, "default_delivery_time_end"),
                "current_delivery_time", str(city, "current_delivery_time")));
    }

    private String deliveryProblem(JsonObject city, JsonObject req) {
        if (num(req, "is_delivery", 0) != 1) return null;
        if (!flag(settings, "DELIVERY")) return "Доставка временно не работает";
        String street = str(req, "street");
        if (blank(street) || blank(str(req, "house_number"))) return "Укажите адрес доставки";
        for (JsonElement e : arr(city, "outside_zone"))
            if (e.getAsString().equalsIgnoreCase(street.trim()))
                return "Улица «" + street.trim() + "» вне зоны доставки";
        return null;
    }

    private static final Map<String, String> PAYMENT_SETTING = Map.of("CASH", "PAYMENT_CASH", "CARD", "PAYMENT_CARD",
            "LINK", "PAYMENT_ON_ACCOUNT", "CARD_COURIER", "PAYMENT_CARD_COURIER", "BONUS", "PAYMENT_BONUS",
            "GOOGLE_PAY", "PAYMENT_ANDROID_PAY");

    private Reply createOrder(String key, JsonObject account, JsonObject req) {
        int id = nextOrderId;
        boolean delivery = num(req, "is_delivery", 0) == 1;
        JsonObject priced = price(arr(req, "basket"), delivery, id);
        if (priced.has("error")) return ok(obj("success", false, "reason", str(priced, "error")));
        JsonObject city = city(req.has("city") && !req.get("city").isJsonNull() ? req.get("city").getAsInt() : null);
        String problem = deliveryProblem(city != null ? city : cities.get(0).getAsJsonObject(), req);
        if (problem != null) return ok(obj("success", false, "reason", problem));
        String payment = str(req, "payment_type");
        if (payment == null || !flag(settings, PAYMENT_SETTING.getOrDefault(payment, "-"))
                || (payment.equals("GOOGLE_PAY") && blank(str(req, "google_pay_token"))))
            return ok(obj("success", false, "reason", "PAYMENT_NOT_POSSIBLE"));
        long total = priced.get("total_kop").getAsLong();

        long discount = 0;
        Set<Integer> applied = new LinkedHashSet<>();
        for (JsonElement e : arr(req, "actions")) {
            JsonObject promotion = find(promotions, promotionId(e));
            if (promotion == null || !applied.add(promotion.get("id").getAsInt()) || !promotionOpen(promotion, key)
                    || (delivery && flag(promotion, "only_pickup")) || (!delivery && flag(promotion, "only_delivery"))
                    || !timeOpen(promotion)) continue;
            if (promotion.has("fix_sum_discount") && !promotion.get("fix_sum_discount").isJsonNull())
                discount += promotion.get("fix_sum_discount").getAsLong() * 100;
            else if (promotion.has("percent_discount") && !promotion.get("percent_discount").isJsonNull())
                discount += total * promotion.get("percent_discount").getAsLong() / 100;
        }
        discount = Math.min(discount, total);

        int points = num(req, "points", 0);
        if (points > 0) {
            if (account.get("card_number").isJsonNull()) return ok(obj("success", false, "reason", "У вас нет бонусной карты"));
            if (points > account.get("balance").getAsInt()) return ok(obj("success", false, "reason", "Недостаточно бонусов на карте"));
            account.addProperty("balance", account.get("balance").getAsInt() - points);
        }

        nextOrderId++;
        for (int promotionId : applied)
            if (flag(find(promotions, promotionId), "is_one_time"))
                usedPromotions.computeIfAbsent(key, k -> new HashSet<>()).add(promotionId);
        if (blank(str(account, "first_name")) && !blank(str(req, "name"))) account.addProperty("first_name", str(req, "name"));
        if (blank(str(account, "phone")) && !blank(str(req, "phone"))) account.addProperty("phone", phone(str(req, "phone")));

        JsonObject order = obj("id", id, "date", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                "status", 0, "payment_type", payment, "total_kop", total, "discount_kop", discount, "points", points,
                "paid", false, "request", req, "lines", priced.get("lines"), "ingredients", priced.get("ingredients"));
        JsonObject response = obj("success", true, "order_id", String.valueOf(id));
        if (payment.equals("CARD")) {
            order.addProperty("bank_order_id", "bank-" + id);
            response.addProperty("orderId", "bank-" + id);
            response.addProperty("formUrl", baseUrl() + "/payment/form?orderId=bank-" + id);
        } else if (payment.equals("GOOGLE_PAY")) {
            order.addProperty("bank_order_id", "gpay-" + id);
            response.add("data", obj("orderId", "gpay-" + id));
        }
        list(orders, key).add(order);
        return ok(response);
    }

    private static int promotionId(JsonElement e) {
        if (e.isJsonPrimitive()) return e.getAsInt();
        JsonObject o = e.getAsJsonObject();
        for (String k : new String[]{"id", "action", "action_id", "promotion", "promotion_id"})
            if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsInt();
        return -1;
    }

    private static boolean timeOpen(JsonObject promotion) {
        String start = str(promotion, "time_start"), end = str(promotion, "time_end");
        if (start == null || end == null) return true;
        LocalTime now = LocalTime.now();
        return !now.isBefore(LocalTime.parse(start)) && now.isBefore(LocalTime.parse(end));
    }

    private JsonArray history(String key) {
        JsonArray result = new JsonArray();
        List<JsonObject> list = list(orders, key);
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject order = list.get(i), req = order.getAsJsonObject("request");
            String address;
            if (num(req, "is_delivery", 0) == 1) {
                address = str(req, "street") + ", д." + str(req, "house_number")
                        + (blank(str(req, "corpus")) ? "" : ", корп." + str(req, "corpus"))
                        + (blank(str(req, "apartment")) ? "" : ", кв." + str(req, "apartment"));
            } else {
                address = "Самовывоз" + (blank(str(req, "rest_name")) ? "" : ": " + str(req, "rest_name"));
            }
            result.add(obj("id", order.get("id"), "address", address, "date", order.get("date"),
                    "username", value(req, "name"), "phone", value(req, "phone"), "comment", value(req, "comment"),
                    "status", order.get("status"), "order_item_options", order.get("lines"),
                    "order_ingridients", order.get("ingredients"), "total", order.get("total_kop").getAsLong() / 100.0));
        }
        return result;
    }

    private Reply googlePaySuccess(String key, String bankOrderId) {
        for (JsonObject order : list(orders, key)) {
            if (bankOrderId != null && bankOrderId.equals(str(order, "bank_order_id"))) {
                order.addProperty("paid", true);
                return ok(obj("success", true));
            }
        }
        return error(404, "ORDER_NOT_FOUND");
    }

    private Reply paymentStatus(String key, int orderId) {
        JsonObject order = find(toArray(list(orders, key)), orderId);
        if (order == null) return error(404, "ORDER_NOT_FOUND");
        return ok(obj("success", true, "order_id", String.valueOf(orderId), "paid", order.get("paid"), "status", order.get("status")));
    }

    /** The bank's payment page of a card order: pay or cancel, both ending at /payment/finish. */
    private Reply paymentForm(String bankOrderId) {
        JsonObject order = orderByBankId(bankOrderId);
        if (order == null) return error(404, "ORDER_NOT_FOUND");
        String finish = "/payment/finish?orderId=" + bankOrderId + "&result=";
        return new Reply(200, "text/html", "<html><body><h3>Оплата заказа " + order.get("id") + ": "
                + (order.get("total_kop").getAsLong() - order.get("discount_kop").getAsLong()) / 100.0 + " ₽</h3>"
                + "<a id=\"pay\" href=\"" + finish + "success\">Оплатить</a> <a id=\"cancel\" href=\"" + finish + "fail\">Отмена</a>"
                + "</body></html>");
    }

    private Reply paymentFinish(String bankOrderId, boolean success) {
        JsonObject order = orderByBankId(bankOrderId);
        if (order == null) return error(404, "ORDER_NOT_FOUND");
        if (success) order.addProperty("paid", true);
        return new Reply(200, "text/html", "<html><body>" + (success ? "Оплата прошла успешно" : "Оплата отменена") + "</body></html>");
    }

    private JsonObject orderByBankId(String bankOrderId) {
        for (List<JsonObject> list : orders.values())
            for (JsonObject order : list)
                if (bankOrderId != null && bankOrderId.equals(str(order, "bank_order_id"))) return order;
        return null;
    }

    // ---- loyalty card ----

    private static JsonObject card(JsonObject account) {
        if (account.get("card_number").isJsonNull()) return obj("success", false, "reason", "NO_CARD");
        return obj("success", true, "card_number", account.get("card_number"), "balance", account.get("balance"));
    }

    /** Points payable: the card balance, at most BONUS_MAX_PAYMENT percent of the basket (or of the sent total if lower). */
    private JsonObject calculatePoints(JsonObject account, JsonObject req) {
        if (account.get("card_number").isJsonNull()) return obj("success", false, "reason", "У вас нет бонусной карты");
        JsonObject priced = price(arr(req, "basket"), false, 0);
        if (priced.has("error")) return obj("success", false, "reason", str(priced, "error"));
        long base = priced.get("total_kop").getAsLong();
        int sentTotal = num(req, "total", 0);
        if (sentTotal > 0) base = Math.min(base, sentTotal);
        long points = Math.min(account.get("balance").getAsLong(), base * settings.get("BONUS_MAX_PAYMENT").getAsInt() / 100);
        return obj("success", true, "points", points);
    }

    private JsonObject registerCard(String key, JsonObject account, JsonObject req) {
        String name = str(req, "first_name", "firstName", "name"), phone = str(req, "phone"), email = str(req, "email");
        String promo = str(req, "promocode", "promo_code", "promoCode");
        if (blank(name) || blank(phone)) return obj("success", false, "reason", "NOT_ENOUGH_PARAMS");
        if (!blank(email) && !EMAIL.matcher(email).matches()) return obj("success", false, "reason", "WRONG_EMAIL_FORMAT");
        if (!account.get("card_number").isJsonNull()) return obj("success", false, "reason", "CARD_ALREADY_HAVE");
        boolean promoKnown = false;
        for (JsonElement e : arr(cards, "promo_codes")) promoKnown |= e.getAsString().equalsIgnoreCase(String.valueOf(promo));
        if (!blank(promo) && !promoKnown) return obj("success", false, "reason", "WRONG_PROMO_CODE");
        String jobId = "job-" + nextJobId++;
        jobs.put(jobId, obj("api_key", key, "first_name", name, "phone", phone(phone), "email", blank(email) ? "" : email, "polls", 0));
        return obj("success", true, "job_id", jobId);
    }

    /** JOB_IN_PROCESS for the first polls_in_process polls, then the final answer. */
    private JsonObject pollJob(String key, JsonObject account, String jobId) {
        JsonObject job = jobId == null ? null : jobs.get(jobId);
        if (job == null || !key.equals(str(job, "api_key"))) return obj("success", false, "reason", "JOB_NOT_FOUND");
        int polls = job.get("polls").getAsInt() + 1;
        job.addProperty("polls", polls);
        if (polls <= num(cards, "polls_in_process", 0)) return obj("success", false, "reason", "JOB_IN_PROCESS");
        jobs.remove(jobId);
        String phone = str(job, "phone"), email = str(job, "email");
        if (usedPhones.contains(phone)) return obj("success", false, "reason", "PHONE_USED_ALREADY");
        if (!email.isEmpty() && usedEmails.contains(email.toLowerCase())) return obj("success", false, "reason", "EMAIL_USED_ALREADY");
        if (!account.get("card_number").isJsonNull()) return obj("success", false, "reason", "CARD_ALREADY_HAVE");
        usedPhones.add(phone);
        if (!email.isEmpty()) usedEmails.add(email.toLowerCase());
        account.addProperty("first_name", str(job, "first_name"));
        account.addProperty("phone", phone);
        if (!email.isEmpty()) account.addProperty("email", email);
        account.addProperty("card_number", String.format("%s%07d", str(cards, "card_prefix"), account.get("id").getAsInt()));
        account.addProperty("balance", num(cards, "welcome_balance", 0));
        return obj("success", true);
    }

    // ---- feedback ----

    /** A service rating (stars 1..5) or an order's rating or text feedback (order_id of this key). */
    private JsonObject addRating(String key, JsonObject req) {
        int service = num(req, "stars_service", 0), kitchen = num(req, "stars_kitchen", 0);
        if (service < 0 || service > 5 || kitchen < 0 || kitchen > 5 || (service == 0 && kitchen == 0 && blank(str(req, "text"))))
            return obj("success", false, "reason", "WRONG_RATING");
        JsonElement orderId = req.get("order_id");
        if (orderId != null && !orderId.isJsonNull() && find(toArray(list(orders, key)), orderId.getAsInt()) == null)
            return obj("success", false, "reason", "ORDER_NOT_FOUND");
        JsonObject rating = req.deepCopy();
        rating.addProperty("id", nextRatingId++);
        list(ratings, key).add(rating);
        return obj("success", true, "id", rating.get("id"));
    }

    // ---- helpers ----

    private Reply ok(JsonElement body) {
        return new Reply(200, "application/json", gson.toJson(body));
    }

    private Reply error(int status, String reason) {
        return new Reply(status, "application/json", gson.toJson(obj("success", false, "reason", reason)));
    }

    private static JsonElement load(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** An object from key/value pairs (String, Number, Boolean, JsonElement or null values). */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? ((JsonElement) v).deepCopy()
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** The first present, non-null value among the keys, as text. */
    private static String str(JsonObject o, String... keys) {
        for (String k : keys)
            if (o != null && o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsString();
        return null;
    }

    private static JsonElement value(JsonObject o, String key) {
        return o.has(key) ? o.get(key).deepCopy() : JsonNull.INSTANCE;
    }

    private static int num(JsonObject o, String key, int fallback) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
    }

    private static boolean flag(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject find(JsonArray array, int id) {
        for (JsonElement e : array)
            if (e.isJsonObject() && num(e.getAsJsonObject(), "id", Integer.MIN_VALUE) == id) return e.getAsJsonObject();
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** The last ten digits, so +7 916 123-45-67 and 9161234567 are the same phone. */
    private static String phone(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static List<JsonObject> list(Map<String, List<JsonObject>> map, String key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray result = new JsonArray();
        for (JsonObject o : list) result.add(o);
        return result;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> result = new ArrayList<>();
        if (list != null) for (JsonObject o : list) result.add(o.deepCopy());
        return result;
    }
}
