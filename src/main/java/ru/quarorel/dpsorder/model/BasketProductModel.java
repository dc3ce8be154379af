/*
 * Models one line in an order basket: a menu item with its chosen option, cooking option, extra
 * ingredients, combo modifiers, quantity and promotion flag. Catalog data such as option prices,
 * sizes, calories and modifier prices is fetched on demand through RealmManager by the stored ids,
 * while the line's own price and the ingredient prices are kept on the objects.
 * getPriceWithIngredients prices the line from the catalog, and getTotalWithPromotions prices it
 * from the stored values. getProduct turns the line into an analytics ecommerce Product, and the
 * nested Builder filters a product list by any mix of criteria.
 */
package ru.quarorel.dpsorder.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.analytics.ecommerce.Product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemComboDish;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.utils.Utils;

public class BasketProductModel {
    private int menuItemId;
    private Integer menuItemOptionId = null;
    private int count = 0;
    private boolean isPromotion = false;
    /**
     * Entries may repeat an ingredient id: addIngredientId appends without checking, and
     * removeIngredientId drops only the first match.
     */
    private List<BasketProductIngredientModel> ingredientsIds = new ArrayList<>();
    private Integer cookingOptionId = null;
    /**
     * Stays null until setPrice is called, and getTotalWithPromotions returns null while it is
     * null.
     */
    private Double price = null;
    /**
     * Maps a combo group id to the set of chosen modifier ids; getComboModifiersPrice treats a
     * null map or a null set as no modifiers.
     */
    private Map<Integer, Set<Integer>> comboGroupModifiers = null;

    @SuppressWarnings("unused")
    private BasketProductModel() {

    }

    /**
     * Starts with count 0 and takes the default option and default cooking option the catalog
     * gives for the dish; either stays null when no default is found.
     */
    public BasketProductModel(int menuItemId) {
        this.menuItemId = menuItemId;
        MenuItemOptions menuItemOptions = RealmManager.getInstance().getMenuItemDefaultOptionByDish(menuItemId);
        MenuItemCookingOption cookingOption = RealmManager.getInstance().getMenuItemDefaultCookingOptionByDish(menuItemId);
        if (menuItemOptions != null) {
            this.menuItemOptionId = menuItemOptions.getId();
        }
        if (cookingOption != null) {
            this.cookingOptionId = cookingOption.getId();
        }
    }

    public BasketProductModel(BasketProductModel basketProductModel) {
        this.menuItemId = basketProductModel.menuItemId;
        this.menuItemOptionId = basketProductModel.menuItemOptionId;
        this.count = basketProductModel.count;
        this.isPromotion = basketProductModel.isPromotion;
        // The ingredient list and the combo map are copied, so changing either object leaves
        // the other as it was.
        this.ingredientsIds = new ArrayList<>(basketProductModel.ingredientsIds);
        this.cookingOptionId = basketProductModel.cookingOptionId;
        this.price = basketProductModel.price;
        if (basketProductModel.comboGroupModifiers != null) {
            this.comboGroupModifiers = new LinkedHashMap<>();
            for (Map.Entry<Integer, Set<Integer>> group : basketProductModel.comboGroupModifiers.entrySet()) {
                // A null modifier set is kept as null rather than replaced by an empty set.
                this.comboGroupModifiers.put(group.getKey(), group.getValue() == null ? null : new LinkedHashSet<>(group.getValue()));
            }
        }
    }


    public int getMenuItemId() {
        return menuItemId;
    }

    public Integer getMenuItemOptionId() {
        return menuItemOptionId;
    }

    public void setMenuItemOptionId(Integer menuItemOptionId) {
        this.menuItemOptionId = menuItemOptionId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void add() {
        this.count++;
    }

    public void add(int count) {
        this.count += count;
    }

    public void remove() {
        remove(1);
    }

    /**
     * The count never drops below zero: from 3, remove(2) leaves 1 and remove(5) leaves 0.
     */
    public void remove(int count) {
        if (this.count > count) {
            this.count -= count;
        } else {
            this.count = 0;
        }
    }

    public boolean isPromotion() {
        return isPromotion;
    }

    public void setPromotion(boolean promotion) {
        isPromotion = promotion;
    }

    /**
     * Returns the first entry with that id, or null when there is none.
     */
    public BasketProductIngredientModel getIngredient(int ingredientId) {
        for (BasketProductIngredientModel i : ingredientsIds) {
            if (i.getId() == ingredientId) {
                return i;
            }
        }
        return null;
    }

    public List<BasketProductIngredientModel> getIngredientsIds() {
        return ingredientsIds;
    }

    public void addIngredientId(int ingredientId) {
        ingredientsIds.add(new BasketProductIngredientModel(ingredientId));
    }

    public void removeIngredientId(int ingredientId) {
        Iterator<BasketProductIngredientModel> i = ingredientsIds.iterator();
        while (i.hasNext()) {
            BasketProductIngredientModel ingredientModel = i.next();
            // Only the first matching entry is removed, so if ingredient 7 was added twice, one
            // copy stays.
            if (ingredientModel != null && ingredientModel.getId() == ingredientId) {
                i.remove();
                break;
            }
        }
    }

    @Nullable
    public Integer getCookingOptionId() {
        return cookingOptionId;
    }

    public void setCookingOptionId(Integer cookingOptionId) {
        this.cookingOptionId = cookingOptionId;
    }

    /**
     * The size is the name of the selected option; it is null when no option is set or the option
     * lookup finds nothing.
     */
    @Nullable
    public String getSize() {
        if (menuItemOptionId == null) {
            return null;
        }
        MenuItemOptions options = RealmManager.getInstance().getMenuItemOption(menuItemOptionId);
        if (options == null) {
            return null;
        }
        return options.getName();
    }

    public Double getPrice() {
        return this.price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    @Nullable
    public Double getOptionPrice() {
        if (menuItemOptionId == null) {
            return null;
        }
        MenuItemOptions options = RealmManager.getInstance().getMenuItemOption(menuItemOptionId);
        if (options != null) {
            return options.getPrice();
        } else return null;
    }

    /**
     * Uses catalog prices: the option price plus the current catalog prices of the ingredients
     * plus the combo modifier prices. Returns null when there is no option price, even if
     * ingredients or modifiers carry a price.
     */
    @Nullable
    public Double getPriceWithIngredients() {
        Double optionPrice = getOptionPrice();
        double ingrPrice = getIngredientsPrice();
        double comboModifiersPrice = getComboModifiersPrice();

        if (optionPrice == null) return null;
        else return optionPrice + ingrPrice + comboModifiersPrice;
    }

    /**
     * Unlike getPriceWithIngredients, this starts from the stored price and uses the prices stored
     * on the ingredient entries, so it can differ from catalog values; e.g. price 200.0, one
     * ingredient at 30.0, one unpriced ingredient and modifiers worth 49.5 give 279.5.
     */
    @Nullable
    public Double getTotalWithPromotions() {
        Double dishPrice = getPrice();
        //доабвить цену ингредиентов
        double priceOfIngr = 0;
        for (BasketProductIngredientModel ingredientModel : ingredientsIds) {
            if (ingredientModel.getPrice() != null) {
                priceOfIngr += ingredientModel.getPrice();
            }
        }
        //добавить цены за модификаторы блюд в комбо
        double comboModifiersPrice = getComboModifiersPrice();
        if (dishPrice == null) {
            return null;
        } else {
            return dishPrice + priceOfIngr + comboModifiersPrice;
        }

    }

    /**
     * Looks each ingredient up again by id instead of using the entry's stored price; missing
     * ingredients and null prices add nothing.
     */
    public double getIngredientsPrice() {
        double price = 0.0;
        for (BasketProductIngredientModel ingredientModel : ingredientsIds) {
            MenuItemIngredient ingredient = RealmManager.getInstance().
                    getMenuItemIngredient(ingredientModel.getId());
            if (ingredient != null) {
                if (ingredient.getPrice() != null) {
                    price += ingredient.getPrice();
                }
            }
        }
        return price;
    }

    /**
     * Each modifier's priceKop is divided by 100, so 4950 adds 49.5; modifiers not found and null
     * prices add nothing.
     */
    public double getComboModifiersPrice() {
        double result = 0.0;
        if (comboGroupModifiers != null) {
            for (Integer groupId : comboGroupModifiers.keySet()) {
                Set<Integer> modifiers = comboGroupModifiers.get(groupId);
                if (modifiers != null) {
                    for (Integer modifierId : modifiers) {
                        MenuItemComboDish modifier = RealmManager.getInstance().getMenuComboModifier(modifierId);
                        if (modifier != null) {
                            if (modifier.getPriceKop() != null) {
                                result += (double) modifier.getPriceKop() / 100;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the analytics product id from the item, option and ingredient ids, e.g. item 5,
     * option 12 and ingredients 3 and 7 give "id=5var=12ingrs=3_7_". The cooking option and combo
     * modifiers do not enter the id.
     */
    private String getCurrentID() {
        StringBuilder id = new StringBuilder();
        id.append("id=");
        id.append(menuItemId);
        if (menuItemOptionId != null) {
            id.append("var=");
            id.append(menuItemOptionId);
        }
        if (!Utils.isEmpty(ingredientsIds)) {
            id.append("ingrs=");
            for (BasketProductIngredientModel ingredientModel : ingredientsIds) {
                id.append(ingredientModel.getId());
                id.append("_");
            }
        }
        return id.toString();
    }

    /**
     * The name is the menu item id as text and the quantity is the count; price and category are
     * set only when the catalog price and the category lookup succeed.
     */
    public Product getProduct() {
        Product product = new Product().setId(getCurrentID()).setName(String.valueOf(menuItemId)).setQuantity(count);

        Double dishPrice = getPriceWithIngredients();
        if (dishPrice != null) {
            product.setPrice(dishPrice);
        }

        MenuCategory menuCategory = RealmManager.getInstance().getMenuCategoryByDish(menuItemId);
        if (menuCategory != null) {
            product.setCategory(menuCategory.getName());
        }
        return product;
    }

    /**
     * With an option selected, the option's calorie value is used, otherwise the menu item's; an
     * empty string is returned when the lookup finds nothing.
     */
    @NonNull
    public String getCalorie() {
        if (menuItemOptionId == null) {
            MenuCategoryItem item = RealmManager.getInstance().getMenuItem(menuItemId);
            if (item != null) {
                return item.getCalorie();
            }
        } else {
            MenuItemOptions options = RealmManager.getInstance().getMenuItemOption(menuItemOptionId);
            if (options != null) {
                return options.getCalorie();
            }
        }
        return "";
    }

    @Nullable
    public Map<Integer, Set<Integer>> getComboGroupModifiers() {
        return comboGroupModifiers;
    }

    /**
     * The map is stored as given, not copied, so later changes made by the caller show up here.
     */
    public void setComboGroupModifiers(Map<Integer, Set<Integer>> modifiers) {
        comboGroupModifiers = modifiers;
    }

    /**
     * Compares item, option, promotion flag, ingredients, cooking option and combo modifiers, but
     * not count or price. Ingredients match when the sizes are equal and every entry of this list
     * is contained in the other, so order does not matter.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof BasketProductModel)) {
            return false;
        }
        BasketProductModel other = (BasketProductModel) obj;
        if (menuItemId != other.menuItemId) {
            return false;
        }
        if (menuItemOptionId == null && other.menuItemOptionId != null) {
            return false;
        }
        if (menuItemOptionId != null && other.menuItemOptionId == null) {
            return false;
        }
        // When the options differ, this block is skipped and the method falls through to false.
        if (menuItemOptionId == null || menuItemOptionId.equals(other.menuItemOptionId)) {
            if (isPromotion != other.isPromotion) {
                return false;
            }
            if (ingredientsIds == null && other.ingredientsIds != null) {
                return false;
            }
            if (ingredientsIds != null && other.ingredientsIds == null) {
                return false;
            }
            if (ingredientsIds != null && ingredientsIds.size() != other.ingredientsIds.size()) {
                return false;
            }
            if (ingredientsIds != null) {
                for (BasketProductIngredientModel element : ingredientsIds) {
                    if (!other.ingredientsIds.contains(element)) {
                        return false;
                    }
                }
            }

            if (cookingOptionId == null && other.cookingOptionId != null) {
                return false;
            }
            if (cookingOptionId != null && other.cookingOptionId == null) {
                return false;
            }
            if (cookingOptionId != null && !cookingOptionId.equals(other.cookingOptionId)) {
                return false;
            }

            if (comboGroupModifiers == null && other.comboGroupModifiers != null) {
                return false;
            }
            if (comboGroupModifiers != null && other.comboGroupModifiers == null) {
                return false;
            }
            // Combo maps are compared with Map.equals, so the group ids and the modifier sets must
            // match exactly.
            if (comboGroupModifiers == null || comboGroupModifiers.equals(other.comboGroupModifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A criterion left null is ignored; a criterion that is set excludes products whose value
     * differs.
     */
    static class Builder {
        private Integer menuItemId = null;
        private Integer menuItemOptionId = null;
        private Boolean isPromotion = null;
        private List<BasketProductIngredientModel> ingredientsIds = null;
        private Integer cookingOptionId = null;
        private String size = null;
        private Map<Integer, Set<Integer>> comboGroupModifiers = null;

        Builder menuItem(Integer menuItemId) {
            this.menuItemId = menuItemId;
            return this;
        }

        Builder menuItemOption(Integer menuItemOptionId) {
            this.menuItemOptionId = menuItemOptionId;
            return this;
        }

        Builder promotion(Boolean isPromotion) {
            this.isPromotion = isPromotion;
            return this;
        }

        Builder ingredients(List<BasketProductIngredientModel> ingredientsIds) {
            this.ingredientsIds = ingredientsIds;
            return this;
        }

        Builder cookingOption(Integer cookingOptionId) {
            this.cookingOptionId = cookingOptionId;
            return this;
        }

        Builder size(String size) {
            this.size = size;
            return this;
        }

        Builder comboGroupModifiers(Map<Integer, Set<Integer>> comboModifiers) {
            comboGroupModifiers = comboModifiers;
            return this;
        }

        /**
         * Works on a copy of the list, so the caller's list is not changed; e.g. with only
         * menuItem(5) set, every product of item 5 is returned whatever its option or count.
         */
        List<BasketProductModel> all(List<BasketProductModel> products) {
            List<BasketProductModel> result = new ArrayList<>(products);
            // Removal goes through the iterator, which lets the ArrayList be changed while it is
            // walked.
            Iterator<BasketProductModel> i = result.iterator();
            while (i.hasNext()) {
                BasketProductModel next = i.next();

                if (menuItemId != null && menuItemId != next.menuItemId) {
                    i.remove();
                    continue;
                }
                if (menuItemOptionId != null && !menuItemOptionId.equals(next.menuItemOptionId)) {
                    i.remove();
                    continue;
                }
                if (isPromotion != null && isPromotion != next.isPromotion) {
                    i.remove();
                    continue;
                }
                // The ingredient criterion needs equal sizes and every product entry present in
                // the criterion list, with entries compared by id and price.
                if (ingredientsIds != null && (ingredientsIds.size() != next.ingredientsIds.size() ||
                        !ingredientsIds.containsAll(next.ingredientsIds))) {
                    i.remove();
                    continue;
                }
                if (cookingOptionId != null && !cookingOptionId.equals(next.cookingOptionId)) {
                    i.remove();
                    continue;
                }
                // A product whose size lookup returns null passes the size criterion; getSize
                // queries the catalog on each call.
                if (size != null && next.getSize() != null && !size.equals(next.getSize())) {
                    i.remove();
                    continue;
                }
                // Likewise, a product with no combo map passes the combo criterion.
                if (comboGroupModifiers != null && next.getComboGroupModifiers() != null
                        && !comboGroupModifiers.equals(next.getComboGroupModifiers())) {
                    i.remove();
                }
            }
            return result;
        }

        // Returns the last product in the list that matches all set criteria
        BasketProductModel last(List<BasketProductModel> products) {
            BasketProductModel result = null;
            for (BasketProductModel next : products) {
                if (menuItemId != null && menuItemId != next.menuItemId) {
                    continue;
                }
                if (menuItemOptionId != null && !menuItemOptionId.equals(next.menuItemOptionId)) {
                    continue;
                }
                if (isPromotion != null && isPromotion != next.isPromotion) {
                    continue;
                }
                if (ingredientsIds != null && (ingredientsIds.size() != next.ingredientsIds.size() ||
                        !ingredientsIds.containsAll(next.ingredientsIds))) {
                    continue;
                }
                if (cookingOptionId != null && !cookingOptionId.equals(next.cookingOptionId)) {
                    continue;
                }
                if (size != null && next.getSize() != null && !size.equals(next.getSize())) {
                    continue;
                }
                if (comboGroupModifiers != null && next.getComboGroupModifiers() != null
                        && !comboGroupModifiers.equals(next.getComboGroupModifiers())) {
                    continue;
                }
                // Later matches overwrite earlier ones, so the whole list is always scanned.
                result = next;
            }
            return result;
        }
    }
}
