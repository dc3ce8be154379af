package ru.quarorel.dpsorder.realm;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.server.model.HistoryIngredient;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryItemModifiers;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemAdditionalImages;
import ru.quarorel.dpsorder.server.model.MenuItemCombo;
import ru.quarorel.dpsorder.server.model.MenuItemComboDish;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.MenuLabel;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.ServerAddress;

/**
 * The local cache of the menu, addresses, order history, promotions and cuisines. RequestManager saves what the server
 * sends; the screens read it. Every read gets the stored (managed) objects, so @LinkingObjects back-links are filled.
 * Each save and each query holds the store's lock, so any thread may call it. Lists returned are the caller's own copies.
 */
public class RealmManager {

    private static final RealmManager instance = new RealmManager();

    /** Menu items by orderBy (null last), then id. */
    private static final Comparator<MenuCategoryItem> ITEM_ORDER = (a, b) -> {
        int byOrder = compareOrder(a.getOrderBy(), b.getOrderBy());
        return byOrder != 0 ? byOrder : Integer.compare(a.getId(), b.getId());
    };

    private RealmManager() {
    }

    public static RealmManager getInstance() {
        return instance;
    }

    // ---- saving: each replaces what was stored before ----

    /** Replaces the whole menu: the categories with their items, options, ingredients, cooking options, labels, combos. */
    public void saveMenu(List<MenuCategory> menu) {
        replaceAll(menu, MenuCategory.class, MenuCategoryItem.class, MenuItemOptions.class, MenuItemIngredient.class,
                MenuItemCookingOption.class, MenuLabel.class, MenuItemCombo.class, MenuItemComboDish.class,
                MenuItemAdditionalImages.class);
    }

    public void saveAddresses(List<ServerAddress> addresses) {
        replaceAll(addresses, ServerAddress.class);
    }

    /** Each line keeps its picks (Gson's group_modifiers are not stored) as override group modifiers, by id. */
    public void saveHistory(List<HistoryModel> history) {
        for (HistoryModel order : history) {
            for (HistoryItem item : order.getOrderItemOptions()) {
                List<HistoryItemModifiers> picks = new ArrayList<>();
                for (MenuItemCombo group : item.getGroupModifiers() != null ? item.getGroupModifiers() : Collections.<MenuItemCombo>emptyList()) {
                    List<Integer> ids = new ArrayList<>();
                    for (MenuItemComboDish modifier : group.getModifiers()) {
                        ids.add(modifier.getId());
                    }
                    picks.add(new HistoryItemModifiers(group.getId(), ids));
                }
                item.setOverrideGroupModifiers(picks);
            }
        }
        replaceAll(history, HistoryModel.class, HistoryItem.class, HistoryItemModifiers.class, HistoryIngredient.class);
    }

    public void savePromotions(List<Promotion> promotions) {
        replaceAll(promotions, Promotion.class);
    }

    public void saveCuisines(List<Cuisine> cuisines) {
        replaceAll(cuisines, Cuisine.class);
    }

    /** Adds the address to the cache, or updates the one with the same id. */
    public void addAddress(final ServerAddress address) {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(address));
    }

    @SafeVarargs
    private final void replaceAll(final List<? extends RealmObject> objects, final Class<? extends RealmObject>... classes) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for (Class<? extends RealmObject> clazz : classes) {
                realm.delete(clazz);
            }
            realm.copyToRealmOrUpdate(objects);
        });
    }

    // ---- menu ----

    /** All categories by orderBy. */
    public List<MenuCategory> getMenu() {
        return new ArrayList<>(Realm.getDefaultInstance().where(MenuCategory.class).findAll().sort("orderBy"));
    }

    @Nullable
    public MenuCategory getMenuCategory(@Nullable Integer id) {
        return byId(MenuCategory.class, id);
    }

    /** The category name for a title; "" when the category is unknown. */
    public String getMenuCategoryName(@Nullable Integer categoryId) {
        MenuCategory category = getMenuCategory(categoryId);
        return category != null ? category.getName() : "";
    }

    /** The category's image path, or null when the category is unknown. */
    @Nullable
    public String getMenuCategoryImage(@Nullable Integer categoryId) {
        MenuCategory category = getMenuCategory(categoryId);
        return category != null ? category.getImage() : null;
    }

    /** The first category whose items hold the dish. */
    @Nullable
    public MenuCategory getMenuCategoryByDish(int dishId) {
        MenuCategoryItem item = getMenuItem(dishId);
        RealmResults<MenuCategory> categories = item != null ? item.getParentCategories() : null;
        return categories == null || categories.isEmpty() ? null : categories.get(0);
    }

    @Nullable
    public MenuCategoryItem getMenuItem(int id) {
        return byId(MenuCategoryItem.class, id);
    }

    /** The item's own image path (src), or null when the item is unknown. */
    @Nullable
    public String getMenuItemImage(@Nullable Integer menuItemId) {
        MenuCategoryItem item = menuItemId != null ? getMenuItem(menuItemId) : null;
        return item != null ? item.getSrc() : null;
    }

    /**
     * Active items whose name contains the text, ignoring case ("" gives every active item). The order is stable:
     * categories by orderBy, then the items of each by orderBy and id; an item in several categories comes once.
     */
    public List<MenuCategoryItem> searchMenuItems(String text) {
        String query = text.toLowerCase(Locale.ROOT);
        List<MenuCategoryItem> found = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (MenuCategory category : getMenu()) {
            List<MenuCategoryItem> items = new ArrayList<>(category.getItems());
            Collections.sort(items, ITEM_ORDER);
            for (MenuCategoryItem item : items) {
                if (!Boolean.FALSE.equals(item.getActive()) && item.getName().toLowerCase(Locale.ROOT).contains(query)
                        && seen.add(item.getId())) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    @Nullable
    public MenuItemOptions getMenuItemOption(@Nullable Integer id) {
        return byId(MenuItemOptions.class, id);
    }

    @Nullable
    public List<MenuItemOptions> getMenuItemOptionsByDish(int dishId) {
        MenuCategoryItem item = getMenuItem(dishId);
        return item != null && item.getOptions() != null ? new ArrayList<>(item.getOptions()) : null;
    }

    /** The option named MenuCategoryItem.DEFAULT, else the first one. */
    @Nullable
    public MenuItemOptions getMenuItemDefaultOptionByDish(int dishId) {
        List<MenuItemOptions> options = getMenuItemOptionsByDish(dishId);
        if (options == null || options.isEmpty()) {
            return null;
        }
        for (MenuItemOptions option : options) {
            if (MenuCategoryItem.DEFAULT.equals(option.getName())) {
                return option;
            }
        }
        return options.get(0);
    }

    @Nullable
    public MenuItemCookingOption getMenuItemCookingOption(@Nullable Integer id) {
        return byId(MenuItemCookingOption.class, id);
    }

    @Nullable
    public List<MenuItemCookingOption> getMenuItemCookingOptionsByDish(int dishId) {
        MenuCategoryItem item = getMenuItem(dishId);
        return item != null && item.getCookingOptions() != null ? new ArrayList<>(item.getCookingOptions()) : null;
    }

    /** The cooking option marked main, else the first one. */
    @Nullable
    public MenuItemCookingOption getMenuItemDefaultCookingOptionByDish(int dishId) {
        List<MenuItemCookingOption> options = getMenuItemCookingOptionsByDish(dishId);
        if (options == null || options.isEmpty()) {
            return null;
        }
        for (MenuItemCookingOption option : options) {
            if (Boolean.TRUE.equals(option.getMain())) {
                return option;
            }
        }
        return options.get(0);
    }

    @Nullable
    public MenuItemIngredient getMenuItemIngredient(int id) {
        return byId(MenuItemIngredient.class, id);
    }

    @Nullable
    public List<MenuItemIngredient> getMenuItemIngredientsByDish(int dishId) {
        MenuCategoryItem item = getMenuItem(dishId);
        return item != null && item.getIngredients() != null ? new ArrayList<>(item.getIngredients()) : null;
    }

    /** The dish's combo groups by orderBy; null when it has none. */
    @Nullable
    public List<MenuItemCombo> getMenuCombo(int dishId) {
        MenuCategoryItem item = getMenuItem(dishId);
        if (item == null || item.getMenuItemCombos() == null || item.getMenuItemCombos().isEmpty()) {
            return null;
        }
        return new ArrayList<>(item.getMenuItemCombos().sort("orderBy"));
    }

    @Nullable
    public MenuItemComboDish getMenuComboModifier(@Nullable Integer id) {
        return byId(MenuItemComboDish.class, id);
    }

    // ---- addresses, history, promotions, cuisines ----

    public List<ServerAddress> getAddresses() {
        return new ArrayList<>(Realm.getDefaultInstance().where(ServerAddress.class).findAll());
    }

    @Nullable
    public ServerAddress getAddress(@Nullable Integer id) {
        return byId(ServerAddress.class, id);
    }

    /** Newest order first (highest id). */
    public List<HistoryModel> getHistory() {
        List<HistoryModel> history = new ArrayList<>(Realm.getDefaultInstance().where(HistoryModel.class).findAll().sort("id"));
        Collections.reverse(history);
        return history;
    }

    @Nullable
    public HistoryModel getHistoryOrder(int id) {
        return byId(HistoryModel.class, id);
    }

    public List<Promotion> getPromotions() {
        return new ArrayList<>(Realm.getDefaultInstance().where(Promotion.class).findAll());
    }

    @Nullable
    public Promotion getPromotion(int id) {
        return byId(Promotion.class, id);
    }

    /** The promotion that gives the pickup discount. */
    @Nullable
    public Promotion getPickupDiscountPromotion() {
        return Realm.getDefaultInstance().where(Promotion.class).equalTo("pickupDiscount", true).findFirst();
    }

    public List<Cuisine> getCuisines() {
        return new ArrayList<>(Realm.getDefaultInstance().where(Cuisine.class).findAll());
    }

    @Nullable
    private static <T extends RealmObject> T byId(Class<T> clazz, @Nullable Integer id) {
        return Realm.getDefaultInstance().where(clazz).equalTo("id", id).findFirst();
    }

    private static int compareOrder(@Nullable Integer a, @Nullable Integer b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareTo(b);
    }
}
