/*
 * Checks rules of the app that need no screen: number text, promotion timing, order hours, update
 * checks, address matching, and menu search and defaults in RealmManager. Promotions and menus are
 * parsed from short JSON with Gson, and addresses are built with setters. The time checks fix
 * Joda's clock, and the @After method puts the system clock back so that later tests see real
 * time.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.Utils.CheckAvailabilityLocation;

/** The app's own rules, through Utils, RealmManager and ServerAddress. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {

    /**
     * Gson's fromJson reads leniently, so the JSON in these tests can use unquoted keys and single
     * quotes.
     */
    private final Gson gson = new Gson();

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void numbersAreFormattedAsTextThatReadsBackWithoutRoundingUp() {
        // null and zero both give "0".
        assertEquals("0", Utils.doubleToFormattedString(null));
        assertEquals("0", Utils.doubleToFormattedString(0.0));
        assertEquals("550", Utils.doubleToFormattedString(550.0));
        // 1234.567 gives "1234.56": it is cut to two places, not rounded up to "1234.57".
        assertEquals("1234.56", Utils.doubleToFormattedString(1234.567));
        // Ten million stays plain digits, not exponent form.
        assertEquals("10000000", Utils.doubleToFormattedString(1e7));
    }

    @Test
    public void aPromotionAppliesInsideItsDatesHoursAndDeliveryType() {
        // Fixes the current time at 16:00 of the day used by the date cases.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 15, 16, 0).getMillis());
        CheckAvailabilityLocation all = CheckAvailabilityLocation.ALL;
        // A promotion with no fields has no limits.
        assertTrue(Utils.isAvailable(promotion("{}"), all, true));
        // hours: start inclusive, end exclusive, a window over midnight
        assertTrue(Utils.isAvailable(promotion("{time_start: '16:00', time_end: '17:00'}"), all, true));
        // A window ending at 16:00 excludes 16:00, because its end is exclusive.
        assertFalse(Utils.isAvailable(promotion("{time_start: '15:00', time_end: '16:00'}"), all, true));
        // 22:00 to 16:30 wraps past midnight and covers 16:00; 22:00 to 02:00 does not.
        assertTrue(Utils.isAvailable(promotion("{time_start: '22:00', time_end: '16:30'}"), all, true));
        assertFalse(Utils.isAvailable(promotion("{time_start: '22:00', time_end: '02:00'}"), all, true));
        // dates: a bare end date lasts the whole day
        assertTrue(Utils.isAvailable(promotion("{date_start: '2024-06-01', date_end: '2024-06-15'}"), all, true));
        // An end at 15:00 on the same day is already past, and a start on the next day is not yet
        // reached.
        assertFalse(Utils.isAvailable(promotion("{date_end: '2024-06-15T15:00:00'}"), all, true));
        assertFalse(Utils.isAvailable(promotion("{date_start: '2024-06-16'}"), all, true));
        // delivery type
        assertFalse(Utils.isAvailable(promotion("{only_pickup: true}"), all, false));
        assertFalse(Utils.isAvailable(promotion("{only_delivery: true}"), all, true));
    }

    @Test
    public void ordersAreTakenInsideTheChosenCitysOrderHours() {
        DateTime day = new DateTime(2024, 6, 15, 0, 0);
        // With no city chosen, any hour is accepted, even 03:00.
        assertTrue("no city, no window", Utils.canOrder(day.withTime(3, 0, 0, 0)));
        // Loads the cities so that getCityById can find city 1.
        RequestManager.getInstance().getCities();
        Utils.setCity(RequestManager.getInstance().getCityById(1)); // orders 09:30 - 22:45
        // 09:29 is before the start, 09:30 is the inclusive start, 22:44 is inside, and 22:45 is
        // the exclusive end.
        assertFalse(Utils.canOrder(day.withTime(9, 29, 0, 0)));
        assertTrue(Utils.canOrder(day.withTime(9, 30, 0, 0)));
        assertTrue(Utils.canOrder(day.withTime(22, 44, 0, 0)));
        assertFalse(Utils.canOrder(day.withTime(22, 45, 0, 0)));
    }

    @Test
    public void anUpdateIsDueOnlyForANewerStoreVersion() {
        Context app = RuntimeEnvironment.getApplication(); // installed: 1.1.1
        for (String newer : new String[]{"1.1.10", "1.1.1.1"}) {
            assertTrue(newer, Utils.isAppMustBeUpdated(app, newer));
        }
        // An equal, shorter, older or null version asks for no update.
        for (String notNewer : new String[]{"1.1.1", "1.1", "1.0.9", null}) {
            assertFalse(notNewer, Utils.isAppMustBeUpdated(app, notNewer));
        }
    }

    @Test
    public void addressesAreSimilarByCityStreetHouseCorpusAndApartment() {
        ServerAddress saved = address(1, "Тверская улица", "12", "2", "5");
        saved.setBuilding("А");
        // Case and surrounding spaces in the street and house are ignored, and building, entrance
        // and name do not count.
        ServerAddress typed = address(1, " тверская УЛИЦА ", "12 ", "2", "5");
        typed.setBuilding("Б");
        typed.setEntrance("3");
        typed.setName("Дом");
        assertTrue(saved.similarAddress(typed));
        // A different apartment, an empty corpus or another city each make the addresses differ.
        assertFalse(saved.similarAddress(address(1, "Тверская улица", "12", "2", "6")));
        assertFalse(saved.similarAddress(address(1, "Тверская улица", "12", "", "5")));
        assertFalse(saved.similarAddress(address(2, "Тверская улица", "12", "2", "5")));
    }

    @Test
    public void menuSearchFindsActiveItemsInMenuOrderAndDefaultsArePicked() {
        // Two categories: the pizza one ordered 2 and the drinks one ordered 1. Item 12 is
        // inactive, and items without is_active are treated as active by the search results below.
        List<MenuCategory> menu = gson.fromJson("[{id: 1, name: 'Пицца', order_by: 2, items: ["
                + "{id: 11, name: 'Пепперони', is_active: true, order_by: 2,"
                + " options: [{id: 111, name: 'small'}, {id: 112, name: 'default'}],"
                + " cookingOptions: [{id: 1, name: 'Тонкое', main: false}, {id: 2, name: 'Пышное', main: true}]},"
                + "{id: 12, name: 'Пицца дня', is_active: false, order_by: 1},"
                + "{id: 13, name: 'Маргарита', order_by: 1, options: [{id: 131, name: 'large'}, {id: 132, name: 'small'}],"
                + " cookingOptions: [{id: 3, name: 'Тонкое'}, {id: 4, name: 'Пышное'}]}]},"
                + "{id: 2, name: 'Напитки', order_by: 1, items: [{id: 21, name: 'Морс', order_by: 1}]}]",
                new TypeToken<List<MenuCategory>>() {}.getType());
        RealmManager realm = RealmManager.getInstance();
        realm.saveMenu(menu);

        // An empty query returns every active item, by category order and then by item order: 21
        // from the drinks category, then 13 and 11 by order_by 1 and 2. Item 12 is left out.
        assertEquals(List.of(21, 13, 11), ids(realm.searchMenuItems("")));
        // The search ignores case: "ПЕП" finds item 11.
        assertEquals(List.of(11), ids(realm.searchMenuItems("ПЕП")));
        // The query matches only inactive item 12, so nothing comes back.
        assertEquals(List.of(), ids(realm.searchMenuItems("дня")));

        // Dish 11 gets its option named 'default' (112), dish 13 its first listed option (131),
        // and dish 21 has no options, so null.
        assertEquals(112, realm.getMenuItemDefaultOptionByDish(11).getId());
        assertEquals(131, realm.getMenuItemDefaultOptionByDish(13).getId());
        assertNull(realm.getMenuItemDefaultOptionByDish(21));
        // The cooking option marked main is taken (2); with none marked, the first listed one is
        // taken (3).
        assertEquals(2, realm.getMenuItemDefaultCookingOptionByDish(11).getId());
        assertEquals(3, realm.getMenuItemDefaultCookingOptionByDish(13).getId());
    }

    private Promotion promotion(String json) {
        return gson.fromJson(json, Promotion.class);
    }

    private static ServerAddress address(int city, String street, String house, String corpus, String apartment) {
        ServerAddress address = new ServerAddress();
        address.setCity(city);
        address.setStreet(street);
        address.setHouse(house);
        address.setCorpus(corpus);
        address.setApartment(apartment);
        return address;
    }

    private static List<Integer> ids(List<MenuCategoryItem> items) {
        // Keeps the items' order, so the search order itself is compared.
        List<Integer> ids = new ArrayList<>();
        for (MenuCategoryItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }
}
