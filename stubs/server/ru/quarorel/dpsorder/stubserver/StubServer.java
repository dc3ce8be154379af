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
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
 * restaurants, banners, promotions, the menu, cuisines, brands, the info message, preset accounts, card rules)
 * is read from data/*.json, by default from the path stubs/server/ru/quarorel/dpsorder/stubserver/data
 * relative to the working directory (system property dpsorder.stub.data overrides it). What the app
 * sends (accounts, addresses, orders, ratings, card jobs) is kept in memory per api key,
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

    private final JsonObject settings, info, cards;
    private final JsonArray cities, restaurants, banners, promotions, cuisines, brands, menu;

    private final Map<Integer, JsonObject> options = new HashMap<>();
    private final Map<Integer, JsonObject> optionItem = new HashMap<>();

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> addresses = new HashMap<>();
    private final Map<String, List<JsonObject>> orders = new HashMap<>();
    private final Map<String, List<JsonObject>> ratings = new HashMap<>();
    private final Map<String, JsonObject> jobs = new HashMap<>();
    private final Set<String> usedPhones = new HashSet<>();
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
        info = load(data, "info.json").getAsJsonObject();
        menu = load(data, "menu.json").getAsJsonArray();
        cards = load(data, "cards.json").getAsJsonObject();
        for (JsonElement category : menu) {
            for (JsonElement e : arr(category.getAsJsonObject(), "items")) {
                JsonObject item = e.getAsJsonObject();
                item.addProperty("parent_menu", category.getAsJsonObject().get("id").getAsInt());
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
            case "GET /api/streets": return ok(arr(find(cities, Integer.parseInt(query.get("city"))), "streets"));
            case "GET /api/restaurants": return ok(ofCity(restaurants, query.get("city")));
            case "GET /api/banners": return ok(ofCity(banners, query.get("city")));
            case "GET /api/menu": return ok(menu);
            case "GET /api/cuisines": return ok(cuisines);
            case "GET /api/brands": return ok(brands);
            case "GET /api/actions": return ok(promotions);
            case "GET /api/info": return ok(info);
            case "POST /api/auth/anonymous": return signIn();
            default: break;
        }
        JsonObject account = key == null ? null : accounts.get(key);
        if (account == null) return error(401, "WRONG_API_KEY");
        switch (method + " " + path) {
            case "GET /api/account": return ok(publicAccount(account));
            case "POST /api/push": return ok(obj("success", true));
            case "GET /api/promotions": return ok(promotions);
            case "GET /api/addresses": return ok(toArray(list(addresses, key)));
            case "POST /api/addresses": return addAddress(key, req);
            case "GET /api/history": return ok(history(key));
            case "POST /api/orders/check": return ok(checkOrder(req));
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

    /** Elements of the city (or of no city in particular); all of them without a city. */
    private static JsonArray ofCity(JsonArray all, String cityId) {
        JsonArray result = new JsonArray();
        for (JsonElement e : all) {
            JsonElement city = e.getAsJsonObject().get("city");
            if (cityId == null || city == null || city.isJsonNull() || city.getAsString().equals(cityId)) result.add(e);
        }
        return result;
    }

    // ---- accounts ----

    private Reply signIn() {
        String key = UUID.randomUUID().toString();
        accounts.put(key, obj("api_key", key, "id", nextAccountId++, "first_name", "", "last_name", "", "phone", "",
                "email", "", "card_number", null, "balance", null));
        return ok(obj("success", true, "api_key", key));
    }

    private static JsonObject publicAccount(JsonObject account) {
        return obj("success", true, "id", account.get("id"), "first_name", account.get("first_name"),
                "last_name", account.get("last_name"), "phone", account.get("phone"), "email", account.get("email"),
                "card_number", account.get("card_number"), "balance", account.get("balance"));
    }

    // ---- addresses ----

    private static final String[] ADDRESS_FIELDS = {"street", "house", "building", "corpus", "apartment", "entrance", "name", "floor", "city"};

    private Reply addAddress(String key, JsonObject req) {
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
        for (JsonElement e : basket) {
            JsonObject line = e.getAsJsonObject();
            int id = line.get("id").getAsInt(), count = num(line, "count", 0);
            JsonObject item = optionItem.get(id), option = options.get(id);
            if (delivery && item.get("is_only_pickup").getAsBoolean()) return obj("error", "ONLY_PICKUP_ITEM");
            int lineId = orderId * 100 + lines.size() + 1;
            long unit = num(option, "price_kop", 0);
            for (JsonElement i : arr(line, "ingrs")) {
                JsonObject ingredient = find(arr(item, "ingredients"), num(i.getAsJsonObject(), "id", -1));
                int ingredientCount = num(i.getAsJsonObject(), "count", 1);
                unit += Math.round(ingredient.get("price").getAsDouble() * 100) * ingredientCount;
                lineIngredients.add(obj("order_item", lineId, "item_ingredient", ingredient, "count", ingredientCount));
            }
            JsonArray chosenGroups = new JsonArray();
            for (JsonElement g : arr(item, "group_modifiers")) {
                JsonObject group = g.getAsJsonObject();
                JsonObject sent = find(arr(line, "group_modifiers"), group.get("id").getAsInt());
                JsonArray chosen = new JsonArray();
                for (JsonElement m : sent == null ? new JsonArray() : arr(sent, "modifiers")) {
                    JsonObject modifier = find(arr(group, "modifiers"), m.getAsInt());
                    unit += num(modifier, "price_kop", 0);
                    chosen.add(modifier);
                }
                if (chosen.size() == 0) continue;
                JsonObject chosenGroup = group.deepCopy();
                chosenGroup.add("modifiers", chosen);
                chosenGroups.add(chosenGroup);
            }
            total += unit * count;
            lines.add(obj("id", lineId, "count", count, "order", orderId, "cooking_option", line.get("cooking_option_id"),
                    "item_option", option, "group_modifiers", chosenGroups));
        }
        return obj("total_kop", total, "lines", lines, "ingredients", lineIngredients);
    }

    /** The delivery check: the city's terms, or no delivery to a street outside the zone. */
    private JsonObject checkOrder(JsonObject req) {
        JsonObject city = find(cities, req.get("city").getAsInt());
        String street = str(req, "street").trim();
        for (JsonElement e : arr(city, "outside_zone"))
            if (e.getAsString().equalsIgnoreCase(street))
                return obj("success", false, "message", "Улица «" + street + "» вне зоны доставки");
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

    /** An order; its percent promotions give the discount, its points come off the card balance. */
    private Reply createOrder(String key, JsonObject account, JsonObject req) {
        int id = nextOrderId;
        JsonObject priced = price(arr(req, "basket"), num(req, "is_delivery", 0) == 1, id);
        if (priced.has("error")) return ok(obj("success", false, "reason", str(priced, "error")));
        nextOrderId++;
        long total = priced.get("total_kop").getAsLong(), discount = 0;
        for (JsonElement e : arr(req, "actions"))
            discount += total * num(find(promotions, e.getAsJsonObject().get("id").getAsInt()), "percent_discount", 0) / 100;
        int points = num(req, "points", 0);
        if (points > 0) account.addProperty("balance", account.get("balance").getAsInt() - points);
        String payment = str(req, "payment_type");

        JsonObject order = obj("id", id, "date", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                "status", 0, "payment_type", payment, "total_kop", total, "discount_kop", discount, "points", points,
                "paid", false, "request", req, "lines", priced.get("lines"), "ingredients", priced.get("ingredients"));
        JsonObject response = obj("success", true, "order_id", String.valueOf(id));
        if (payment.equals("CARD")) {
            response.addProperty("orderId", "bank-" + id);
            response.addProperty("formUrl", "https://bank.example/form?orderId=bank-" + id);
        } else if (payment.equals("GOOGLE_PAY")) {
            order.addProperty("bank_order_id", "gpay-" + id);
            response.add("data", obj("orderId", "gpay-" + id));
        }
        list(orders, key).add(order);
        return ok(response);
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
                    "order_ingridients", order.get("ingredients")));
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

    // ---- loyalty card ----

    private static JsonObject card(JsonObject account) {
        return obj("success", !account.get("card_number").isJsonNull(), "balance", account.get("balance"));
    }

    /** Points payable: the card balance (none without a card), at most BONUS_MAX_PAYMENT percent of the basket or of the sent total if lower. */
    private JsonObject calculatePoints(JsonObject account, JsonObject req) {
        long base = Math.min(price(arr(req, "basket"), false, 0).get("total_kop").getAsLong(), num(req, "total", 0));
        return obj("success", true, "points", Math.min(num(account, "balance", 0), base * settings.get("BONUS_MAX_PAYMENT").getAsInt() / 100));
    }

    private JsonObject registerCard(String key, JsonObject account, JsonObject req) {
        String name = str(req, "first_name"), phone = str(req, "phone"), email = str(req, "email");
        String promo = str(req, "promo_code");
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
        if (!account.get("card_number").isJsonNull()) return obj("success", false, "reason", "CARD_ALREADY_HAVE");
        usedPhones.add(phone);
        account.addProperty("first_name", str(job, "first_name"));
        account.addProperty("phone", phone);
        if (!email.isEmpty()) account.addProperty("email", email);
        account.addProperty("card_number", String.format("%s%07d", str(cards, "card_prefix"), account.get("id").getAsInt()));
        account.addProperty("balance", num(cards, "welcome_balance", 0));
        return obj("success", true);
    }

    // ---- feedback ----

    /** A service rating, or an order's rating or text feedback. */
    private JsonObject addRating(String key, JsonObject req) {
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

    /** The value as text, or null when it is absent or null. */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonElement value(JsonObject o, String key) {
        return o.has(key) ? o.get(key).deepCopy() : JsonNull.INSTANCE;
    }

    private static int num(JsonObject o, String key, int fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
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
