/*
 * Checks the shared basket's merging, copying, pricing, discount and JSON rules against the stub
 * server's menu and promotions. Each test starts from the empty basket the superclass's @Before
 * leaves, loads menu and promotions, builds lines with product() and asserts counts, totals and
 * serialized output. Totals are read after refreshProductsPrices whenever lines or promotions have
 * changed.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.model.BasketPromotionModel;
import ru.quarorel.dpsorder.model.OrderPromotion;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;

/**
 * The basket's rules on the stub server's menu and promotions, loaded as the app loads
 * them. Menu: Маргарита 101 (options 1012 = 550 ₽, 1013 = 690 ₽; Моцарелла 2011 = 60 ₽,
 * Бекон 2013 = 70.5 ₽; cooking 3011 main, 3012), fries 104 (1041 = 150 ₽), combo 108 (1081 = 0 ₽;
 * burger 5081 = 250 ₽, cola 5083 = 90 ₽). Promotions: 801 pickup 10 %, 802 one-time 200 ₽, 803 15 %.
 */
@RunWith(RobolectricTestRunner.class)
public class BasketModelTest extends AppTestSupport {

    private final BasketModel basket = BasketModel.getInstance();

    @Before
    public void loadMenuAndPromotions() {
        // Null menu or promotions fails the test here, before any total is computed from prices
        // that were never loaded.
        assertNotNull(RequestManager.getInstance().getMenu());
        assertNotNull(RequestManager.getInstance().getActions());
    }

    @Test
    public void equalLinesMergeAndUnitsComeOffOneAtATime() {
        BasketProductModel product = product(101, 1012, 1, 2011, 2013);
        basket.addProduct(product);
        // The later count of 3 (1 + 2) proves this 5 never reached the basket's line.
        product.setCount(5); // the basket keeps its own copy
        basket.addProduct(product(101, 1012, 2, 2013, 2011)); // ingredient order does not matter
        basket.addProduct(product(101, 1013, 1, 2011, 2013)); // another size
        BasketProductModel otherDough = product(101, 1012, 1, 2011, 2013);
        otherDough.setCookingOptionId(3012);
        basket.addProduct(otherDough);
        // A live view of the basket: the size and count checks below see removals without calling
        // getProducts again.
        List<BasketProductModel> lines = basket.getProducts();
        assertEquals(3, lines.size());
        assertEquals(3, lines.get(0).getCount());
        // Lines match on dish, option, cooking option and ingredient set, so 2013, 2011 finds the
        // 3-unit line while 2011 alone finds nothing.
        assertEquals(3, basket.getProductCount(product(101, 1012, 0, 2013, 2011)));
        assertEquals(0, basket.getProductCount(product(101, 1012, 0, 2011)));

        basket.removeProduct(product(101, 1012, 0, 2011, 2013));
        assertEquals(2, lines.get(0).getCount());
        basket.removeProduct(otherDough);
        // otherDough had one unit, so one removal takes it to 0 and the line is dropped.
        assertEquals(2, lines.size()); // a line at 0 leaves
        basket.removeProductFully(product(101, 1013, 0, 2011, 2013));
        assertEquals(1, lines.size());
        // Only the 1012 line is left at 2 units: 2 × (550 + 60 + 70.5) = 1361.
        assertEquals(2 * 680.5, basket.getTotal(), 0.001);
    }

    /** The basket's plus button adds a copy of the line; a copy changes without its source. */
    @Test
    public void aCopiedLineChangesAlone() {
        BasketProductModel line = product(108, 1081, 1);
        Map<Integer, Set<Integer>> picks = new LinkedHashMap<>();
        // A mutable set, so a copy that shared it would change the source at the add below and the
        // last assertion would catch it.
        picks.put(4081, new HashSet<>(Collections.singletonList(5081)));
        line.setComboGroupModifiers(picks);
        BasketProductModel copy = new BasketProductModel(line);
        copy.addIngredientId(2011);
        copy.getComboGroupModifiers().get(4081).add(5083);
        assertEquals(0, line.getIngredientsIds().size());
        assertEquals(Collections.singleton(5081), line.getComboGroupModifiers().get(4081));
    }

    @Test
    public void totalsWithDeliveryAndDiscounts() {
        // 2110 = 1521 + 150 + 340 + 99, and with 199 for delivery 2309.
        basket.addProduct(product(101, 1013, 2, 2013));           // 2 × (690 + 70.5) = 1521
        basket.addProduct(product(104, 1041, 1));                  // 150
        BasketProductModel combo = product(108, 1081, 1);          // 0 + 250 + 90 = 340
        Map<Integer, Set<Integer>> picks = new LinkedHashMap<>();
        picks.put(4081, Collections.singleton(5081));
        picks.put(4082, Collections.singleton(5083));
        combo.setComboGroupModifiers(picks);
        basket.addProduct(combo);
        BasketProductModel fixedPrice = product(104, 1041, 1);     // a promotion dish at its own price
        fixedPrice.setPromotion(true);
        fixedPrice.setPrice(99.0);
        basket.addProduct(fixedPrice);
        basket.refreshProductsPrices();
        assertEquals(2110.0, basket.getTotal(), 0.001);
        assertEquals(2309.0, basket.getTotal("199"), 0.001);

        basket.getPromotions().add(new BasketPromotionModel(802));
        basket.getPromotions().add(new BasketPromotionModel(802)); // held once
        basket.getPromotions().add(new BasketPromotionModel(803));
        basket.getPromotions().add(new BasketPromotionModel(801)); // pickup: only on request
        basket.refreshProductsPrices();
        // 802 counts once, as the assertion of 200 shows.
        assertEquals(Double.valueOf(200), basket.getSumDiscount());
        assertEquals(Integer.valueOf(15), basket.getPercentDiscount());
        // 2110 − 200 = 1910, not 2110 × 0.85 = 1793.5.
        assertEquals(1910.0, basket.getTotal(), 0.001); // the sum wins over the percent
        assertEquals(2109.0, basket.getTotal("199"), 0.001);
        assertEquals(2309.0, basket.getTotalWithoutDiscount("199"), 0.001);
        // Pickup applies on top of the discounted total: 1910 × 0.9 = 1719.
        assertEquals(1719.0, basket.getTotalWithPickupDiscount(RealmManager.getInstance().getPromotion(801)), 0.001);
        // A sum promotion given as the pickup one comes off again: 1910 − 200 = 1710.
        assertEquals(1710.0, basket.getTotalWithPickupDiscount(RealmManager.getInstance().getPromotion(802)), 0.001);

        // Once the order is sent the one-time promotion goes, from the basket and from the store.
        basket.removeOneTimePromotions(basket.getPromotions());
        assertEquals(new HashSet<>(Arrays.asList(801, 803)), ids(basket.getPromotions()));
        assertNull(RealmManager.getInstance().getPromotion(802));
        basket.refreshProductsPrices();
        assertNull(basket.getSumDiscount());
        // With the sum gone the 15 % applies: 2110 × 0.85 = 1793.5.
        assertEquals(2110.0 * 0.85, basket.getTotal(), 0.001);

        // Set without a refresh, so this total uses the 5000 directly.
        basket.setSumDiscount(5000.0);
        assertEquals(0.0, basket.getTotal(), 0.001); // never below 0
        basket.clearFixPriceDish();
        basket.refreshProductsPrices();
        // 2110 − 99 + 150 = 2161, still under the 15 %.
        assertEquals(2161.0 * 0.85, basket.getTotal(), 0.001); // the promotion dish is back at 150
    }

    @Test
    public void theJsonOrderTheServerTakes() {
        // 2013 is given twice, so the JSON shows it once with count 2, ahead of 2011 in
        // first-added order.
        BasketProductModel pizza = product(101, 1013, 2, 2013, 2011, 2013);
        pizza.setCookingOptionId(3012);
        basket.addProduct(pizza);
        BasketProductModel combo = product(108, 1081, 1);
        combo.setComboGroupModifiers(Collections.singletonMap(4081, Collections.singleton(5082)));
        basket.addProduct(combo);
        // Lines are sent by option id, not dish id; the combo has no cooking_option_id key because
        // none was set, and the pizza's group_modifiers is an empty array.
        assertEquals("[{\"id\":1013,\"count\":2,"
                        + "\"ingrs\":[{\"id\":2013,\"count\":2},{\"id\":2011,\"count\":1}],\"cooking_option_id\":3012,"
                        + "\"group_modifiers\":[]},"
                        + "{\"id\":1081,\"count\":1,\"ingrs\":[],\"group_modifiers\":[{\"id\":4081,\"modifiers\":[5082]}]}]",
                new Gson().toJson(basket.getJsonOrder()));

        basket.getPromotions().add(new BasketPromotionModel(803));
        basket.getPromotions().add(new BasketPromotionModel(801));
        // Output lists 801 before 803 although 803 went in first.
        assertEquals("[{\"id\":801},{\"id\":803}]", new Gson().toJson(OrderPromotion.buildOrderPromotions(basket.getPromotions())));
    }

    /**
     * Compares promotions by id alone, so the assertion does not depend on how
     * BasketPromotionModel defines equality.
     */
    private static Set<Integer> ids(Set<BasketPromotionModel> promotions) {
        Set<Integer> ids = new HashSet<>();
        for (BasketPromotionModel promotion : promotions) {
            ids.add(promotion.getPromotionId());
        }
        return ids;
    }
}
