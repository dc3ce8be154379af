package ru.quarorel.dpsorder.model;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.OrderBasket;
import ru.quarorel.dpsorder.server.model.Promotion;

/**
 * The basket every screen shares: its lines, the promotions attached to it, the discounts those
 * promotions give, and the basket badges that show how many units it holds.
 * <p>
 * Lines are unique: adding a product equal to a line (BasketProductModel.equals, which ignores
 * count and price) adds its count to that line. A line's price is the unit price of its option;
 * its total also counts the ingredients and combo modifiers (BasketProductModel
 * .getTotalWithPromotions) times the count. Promotion lines are fixed-price dishes: their price
 * comes with them and is kept until clearFixPriceDish.
 * <p>
 * Used from the UI thread.
 */
public class BasketModel {

    private static BasketModel instance;

    private final List<BasketProductModel> products = new ArrayList<>();
    /**
     * Live set: promotions are attached by adding to getPromotions().
     */
    private final Set<BasketPromotionModel> promotions = new HashSet<>();
    @Nullable
    private Double sumDiscount = null;
    @Nullable
    private Integer percentDiscount = null;

    private final List<WeakReference<TextView>> basketTexts = new ArrayList<>();
    private final List<WeakReference<MenuItem>> basketMenus = new ArrayList<>();

    private BasketModel() {
    }

    public static synchronized BasketModel getInstance() {
        if (instance == null) {
            instance = new BasketModel();
        }
        return instance;
    }

    /**
     * The live, ordered list of lines; adapters index it by row position.
     */
    public List<BasketProductModel> getProducts() {
        return products;
    }

    /**
     * Adds the product's count to the equal line, or adds a copy of the product as a new line. The
     * passed instance is never kept, so the caller may go on changing it.
     */
    public void addProduct(BasketProductModel product) {
        for (BasketProductModel line : products) {
            if (line.equals(product)) {
                line.add(product.getCount());
                refreshTexts();
                return;
            }
        }
        BasketProductModel line = new BasketProductModel(product);
        priceLine(line);
        products.add(line);
        refreshTexts();
    }

    /**
     * Units held by the lines matching the product: same dish, option, promotion flag,
     * ingredients, cooking option and combo modifiers. An option, cooking option or combo map left
     * null on the product matches any.
     */
    public int getProductCount(BasketProductModel product) {
        List<BasketProductModel> matching = new BasketProductModel.Builder()
                .menuItem(product.getMenuItemId())
                .menuItemOption(product.getMenuItemOptionId())
                .promotion(product.isPromotion())
                .ingredients(product.getIngredientsIds())
                .cookingOption(product.getCookingOptionId())
                .comboGroupModifiers(product.getComboGroupModifiers())
                .all(products);
        int count = 0;
        for (BasketProductModel line : matching) {
            count += line.getCount();
        }
        return count;
    }

    /**
     * Removes one unit from the product's line; a line left at 0 leaves the basket.
     */
    public void removeProduct(BasketProductModel product) {
        int index = indexOfLine(product);
        if (index == -1) {
            return;
        }
        BasketProductModel line = products.get(index);
        line.remove();
        if (line.getCount() == 0) {
            products.remove(index);
        }
        refreshTexts();
    }

    /**
     * Removes the product's whole line.
     */
    public void removeProductFully(BasketProductModel product) {
        int index = indexOfLine(product);
        if (index == -1) {
            return;
        }
        products.remove(index);
        refreshTexts();
    }

    /**
     * Removes one copy of the ingredient from the product's line. If the line then equals another
     * line, the two are merged.
     */
    public void removeIngredient(BasketProductModel product, int ingredientId) {
        int index = indexOfLine(product);
        if (index == -1) {
            return;
        }
        BasketProductModel line = products.get(index);
        line.removeIngredientId(ingredientId);
        for (BasketProductModel other : products) {
            if (other != line && other.equals(line)) {
                other.add(line.getCount());
                products.remove(index);
                break;
            }
        }
        refreshTexts();
    }

    /**
     * Keeps the order lines were added in, but brings lines of the same dish (other sizes or
     * ingredients) together, right after the first line of that dish.
     */
    public void sortProducts() {
        final Map<Integer, Integer> firstIndex = new HashMap<>();
        for (int i = 0; i < products.size(); i++) {
            int menuItemId = products.get(i).getMenuItemId();
            if (!firstIndex.containsKey(menuItemId)) {
                firstIndex.put(menuItemId, i);
            }
        }
        Collections.sort(products, (o1, o2) ->
                Integer.compare(firstIndex.get(o1.getMenuItemId()), firstIndex.get(o2.getMenuItemId())));
    }

    /**
     * Prices every line from its option in the menu (a fixed-price dish keeps its price), then
     * applies the attached promotions: the fixed sums add up to the sum discount, and the largest
     * percentage is the percent discount. Pickup promotions are left to
     * getTotalWithPickupDiscount.
     */
    public void refreshProductsPrices() {
        for (BasketProductModel line : products) {
            priceLine(line);
        }
        Double sum = null;
        Integer percent = null;
        for (BasketPromotionModel basketPromotion : promotions) {
            Promotion promotion = RealmManager.getInstance().getPromotion(basketPromotion.getPromotionId());
            if (promotion == null || Boolean.TRUE.equals(promotion.getPickupDiscount())) {
                continue;
            }
            if (promotion.getFixSumDiscount() != null) {
                sum = (sum == null ? 0.0 : sum) + promotion.getFixSumDiscount();
            } else if (promotion.getPercentDiscount() != null) {
                percent = percent == null ? promotion.getPercentDiscount() : Math.max(percent, promotion.getPercentDiscount());
            }
        }
        sumDiscount = sum;
        percentDiscount = percent;
    }

    public void setSumDiscount(@Nullable Double sumDiscount) {
        this.sumDiscount = sumDiscount;
    }

    /**
     * Discount in roubles off the basket; it wins over the percent discount. Null when none.
     */
    @Nullable
    public Double getSumDiscount() {
        return sumDiscount;
    }

    /**
     * Percent off the basket, used when there is no sum discount. Null when none.
     */
    @Nullable
    public Integer getPercentDiscount() {
        return percentDiscount;
    }

    /**
     * Drops the fixed price of the fixed-price dishes (promotion lines), so the next
     * refreshProductsPrices prices them from the menu like any other line.
     */
    public void clearFixPriceDish() {
        for (BasketProductModel line : products) {
            if (line.isPromotion()) {
                line.setPrice(null);
            }
        }
    }

    /**
     * The basket after its discount, without delivery.
     */
    public double getTotal() {
        double total = getSubtotal();
        if (sumDiscount != null) {
            return Math.max(0.0, total - sumDiscount);
        }
        if (percentDiscount != null) {
            return toKopecks(total * (100 - percentDiscount) / 100.0);
        }
        return total;
    }

    /**
     * The basket after its discount plus the delivery price; a null or empty delivery price counts
     * as 0.
     */
    public double getTotal(@Nullable String deliveryPrice) {
        return getTotal() + parseDeliveryPrice(deliveryPrice);
    }

    /**
     * The basket before any discount plus the delivery price; a null or empty delivery price counts
     * as 0.
     */
    public double getTotalWithoutDiscount(@Nullable String deliveryPrice) {
        return getSubtotal() + parseDeliveryPrice(deliveryPrice);
    }

    /**
     * The basket after its discount and then the pickup promotion's: its fixed sum wins over its
     * percentage. Delivery is not counted, and the total never goes below 0.
     */
    public double getTotalWithPickupDiscount(Promotion promotion) {
        double total = getTotal();
        if (promotion.getFixSumDiscount() != null) {
            return Math.max(0.0, total - promotion.getFixSumDiscount());
        }
        if (promotion.getPercentDiscount() != null) {
            return toKopecks(total * (100 - promotion.getPercentDiscount()) / 100.0);
        }
        return total;
    }

    /**
     * The promotions attached to the basket (live set).
     */
    public Set<BasketPromotionModel> getPromotions() {
        return promotions;
    }

    /**
     * Drops the one-time promotions among the given ones, once their order is sent: from the
     * basket and from the stored promotions, so they are not offered again. The collection may be
     * getPromotions() itself.
     */
    public void removeOneTimePromotions(Collection<BasketPromotionModel> usedPromotions) {
        Set<Integer> oneTimeIds = new HashSet<>();
        for (BasketPromotionModel basketPromotion : usedPromotions) {
            Promotion promotion = RealmManager.getInstance().getPromotion(basketPromotion.getPromotionId());
            if (promotion != null && Boolean.TRUE.equals(promotion.getOneTime())) {
                oneTimeIds.add(basketPromotion.getPromotionId());
            }
        }
        if (oneTimeIds.isEmpty()) {
            return;
        }
        Iterator<BasketPromotionModel> iterator = promotions.iterator();
        while (iterator.hasNext()) {
            if (oneTimeIds.contains(iterator.next().getPromotionId())) {
                iterator.remove();
            }
        }
        List<Promotion> kept = new ArrayList<>();
        for (Promotion promotion : RealmManager.getInstance().getPromotions()) {
            if (!oneTimeIds.contains(promotion.getId())) {
                kept.add(promotion);
            }
        }
        RealmManager.getInstance().savePromotions(kept);
    }

    /**
     * Empties the basket: lines, promotions and discounts.
     */
    public void clearBasket() {
        products.clear();
        promotions.clear();
        sumDiscount = null;
        percentDiscount = null;
        refreshTexts();
    }

    /**
     * The basket lines for the order: id is the option id (the dish id when the dish has no
     * option), repeated ingredients become one entry with their count, and each combo group lists
     * its chosen modifiers.
     */
    public List<OrderBasket> getJsonOrder() {
        List<OrderBasket> result = new ArrayList<>();
        for (BasketProductModel line : products) {
            OrderBasket orderBasket = new OrderBasket();
            orderBasket.id = line.getMenuItemOptionId() != null ? line.getMenuItemOptionId() : line.getMenuItemId();
            orderBasket.count = line.getCount();
            orderBasket.cookingOptionId = line.getCookingOptionId();
            Map<Integer, OrderBasket.OrderIngrs> ingredients = new LinkedHashMap<>();
            for (BasketProductIngredientModel ingredient : line.getIngredientsIds()) {
                OrderBasket.OrderIngrs orderIngredient = ingredients.get(ingredient.getId());
                if (orderIngredient == null) {
                    ingredients.put(ingredient.getId(), new OrderBasket.OrderIngrs(ingredient.getId()));
                } else {
                    orderIngredient.count++;
                }
            }
            orderBasket.ingredients.addAll(ingredients.values());
            Map<Integer, Set<Integer>> modifiers = line.getComboGroupModifiers();
            if (modifiers != null) {
                for (Map.Entry<Integer, Set<Integer>> group : modifiers.entrySet()) {
                    List<Integer> chosen = group.getValue() == null ? new ArrayList<Integer>() : new ArrayList<>(group.getValue());
                    orderBasket.groupModifiers.add(new OrderBasket.OrderModifiers(group.getKey(), chosen));
                }
            }
            result.add(orderBasket);
        }
        return result;
    }

    /**
     * Registers a badge TextView; refreshTexts shows the basket's unit count in it.
     */
    public void addBasketText(TextView textView) {
        for (WeakReference<TextView> reference : basketTexts) {
            if (reference.get() == textView) {
                return;
            }
        }
        basketTexts.add(new WeakReference<>(textView));
    }

    /**
     * Registers a toolbar basket item; refreshTexts shows the count in the R.id.card_menu text of
     * its action view.
     */
    public void addBasketMenu(MenuItem menuItem) {
        for (WeakReference<MenuItem> reference : basketMenus) {
            if (reference.get() == menuItem) {
                return;
            }
        }
        basketMenus.add(new WeakReference<>(menuItem));
    }

    /**
     * Shows the number of units in the basket on every registered badge; at 0 the badge is hidden
     * (the basket icon itself stays). Badges whose views are gone are forgotten.
     */
    public void refreshTexts() {
        int units = 0;
        for (BasketProductModel line : products) {
            units += line.getCount();
        }
        Iterator<WeakReference<TextView>> texts = basketTexts.iterator();
        while (texts.hasNext()) {
            TextView textView = texts.next().get();
            if (textView == null) {
                texts.remove();
            } else {
                showCount(textView, units);
            }
        }
        Iterator<WeakReference<MenuItem>> menus = basketMenus.iterator();
        while (menus.hasNext()) {
            MenuItem menuItem = menus.next().get();
            if (menuItem == null) {
                menus.remove();
            } else if (menuItem.getActionView() != null) {
                TextView textView = menuItem.getActionView().findViewById(R.id.card_menu);
                if (textView != null) {
                    showCount(textView, units);
                }
            }
        }
    }

    private static void showCount(TextView textView, int units) {
        textView.setText(String.valueOf(units));
        textView.setVisibility(units > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The lines' totals before any discount.
     */
    private double getSubtotal() {
        double total = 0.0;
        for (BasketProductModel line : products) {
            Double unit = line.getTotalWithPromotions();
            if (unit == null) {
                unit = line.getPriceWithIngredients();
            }
            if (unit != null) {
                total += unit * line.getCount();
            }
        }
        return toKopecks(total);
    }

    /**
     * Rounds to whole kopecks, so sums of prices show as they add up (29.98, not 29.979999...).
     */
    private static double toKopecks(double roubles) {
        return Math.round(roubles * 100) / 100.0;
    }

    /**
     * Ordinary lines take the price of their option; a fixed-price dish keeps its price while it
     * has one.
     */
    private static void priceLine(BasketProductModel line) {
        if (!line.isPromotion() || line.getPrice() == null) {
            line.setPrice(line.getOptionPrice());
        }
    }

    /**
     * Index of the line itself, or else of the first line equal to it; -1 when none.
     */
    private int indexOfLine(BasketProductModel product) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i) == product) {
                return i;
            }
        }
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).equals(product)) {
                return i;
            }
        }
        return -1;
    }

    private static double parseDeliveryPrice(@Nullable String deliveryPrice) {
        return TextUtils.isEmpty(deliveryPrice) ? 0.0 : Double.parseDouble(deliveryPrice);
    }
}
