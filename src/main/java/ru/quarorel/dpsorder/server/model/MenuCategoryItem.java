/*
 * Realm-stored menu dish that Gson fills from server JSON, with the JSON keys mapped by
 * SerializedName, and that links to its options, ingredients, cooking options, labels, modifier
 * groups and extra images. Price and size name are derived from one chosen option, which
 * getDefaultOption picks by name and otherwise falls back to the first. getLabels returns labels
 * ordered by orderBy. It sorts a detached copy when the object is Realm-managed, and sorts the
 * stored list in place when it is not. Parent categories come from Realm's inverse link, not from
 * JSON.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Utils;

public class MenuCategoryItem extends RealmObject {

    /**
     * Exact, case-sensitive option name that getDefaultOption searches for before falling back to
     * the first option.
     */
    public static final String DEFAULT = "default";
    public static final String SIZE_S_2 = "small_half";
    public static final String SIZE_M_2 = "middle_half";
    public static final String SIZE_L_2 = "default_half";
    public static final String SIZE_M = "small";
    public static final String SIZE_L = "large";

    /**
     * Primary key, so a Realm insert-or-update with the same id replaces the stored row;
     * getProduct also passes this id to BasketProductModel.
     */
    @PrimaryKey
    private int id;
    private RealmList<MenuItemOptions> options;
    private RealmList<MenuItemIngredient> ingredients;
    private RealmList<MenuItemCookingOption> cookingOptions;
    @SerializedName("label")
    private RealmList<MenuLabel> labels;
    /**
     * Each entry is one modifier group from the "group_modifiers" JSON array, with its own min/max
     * counts and dish choices.
     */
    @SerializedName("group_modifiers")
    private RealmList<MenuItemCombo> menuItemCombos;
    private String name;
    @SerializedName("name_ru")
    private String nameRu;
    @SerializedName("name_en")
    private String nameEn;
    private String description;
    @SerializedName("description_ru")
    private String descriptionRu;
    @SerializedName("description_en")
    private String descriptionEn;
    @SerializedName("extra_description")
    private String extraDescription;
    private String src;
    @SerializedName("is_addorder_list")
    private Boolean isAddOrderList;
    @SerializedName("modified_date")
    private String modifiedDate;
    @SerializedName("is_only_pickup")
    private Boolean isOnlyPickup;
    @SerializedName("is_active")
    private Boolean isActive;
    @SerializedName("order_by")
    private Integer orderBy;
    @SerializedName("min_order")
    private Integer minOrder;
    /**
     * Holds plain integer ids rather than linked objects; this class only tests whether the list
     * is non-empty, in hasTryAlso.
     */
    @SerializedName("try_also")
    private RealmList<Integer> tryAlso;
    @SerializedName("additional_images")
    private RealmList<MenuItemAdditionalImages> additionalImages;
    private String calorie;
    private String okod;
    private String brand;
    @SerializedName("parent_menu")
    private Integer parentMenu;

    /**
     * Realm fills this on managed objects with every MenuCategory whose "items" list contains this
     * dish; the final null initialiser follows Realm's required form for LinkingObjects fields.
     */
    @LinkingObjects("items")
    private final RealmResults<MenuCategory> parentCategories = null;

    @Ignore
    private static final String DEFAULT_SIZE = "default";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the stored RealmList itself as a List, so changes made through it change this
     * object.
     */
    public List<MenuItemOptions> getOptions() {
        return options;
    }

    public void setOptions(RealmList<MenuItemOptions> options) {
        this.options = options;
    }

    public List<MenuItemIngredient> getIngredients() {
        return ingredients;
    }

    public void setIngredients(RealmList<MenuItemIngredient> ingredients) {
        this.ingredients = ingredients;
    }

    public List<MenuItemCookingOption> getCookingOptions() {
        return cookingOptions;
    }

    public void setCookingOptions(RealmList<MenuItemCookingOption> cookingOptions) {
        this.cookingOptions = cookingOptions;
    }

    /**
     * Expects labels to be non-null. For a managed list, Realm sorts ascending by "orderBy" into
     * new results that are copied into an ArrayList, so callers get a plain list. The unmanaged
     * branch sorts and returns the field itself.
     */
    public List<MenuLabel> getLabels() {
        if (labels.isManaged()) {
            RealmResults<MenuLabel> labels = this.labels.sort("orderBy");

            List<MenuLabel> res = new ArrayList<>();

            // subList over the whole size copies every sorted result into the detached list.
            res.addAll(labels.subList(0, labels.size()));

            return res;
        } else {
            // Sorts the stored list in place, so later reads also see the new order; orderBy
            // values 3, 1, 2 become 1, 2, 3.
            Collections.sort(this.labels, new Comparator<MenuLabel>() {
                @Override
                public int compare(final MenuLabel object1, final MenuLabel object2) {
                    return object1.getOrderBy() - object2.getOrderBy();
                }
            });
            return labels;
        }
    }

    public void setLabels(RealmList<MenuLabel> labels) {
        this.labels = labels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameRu() {
        return nameRu;
    }

    public void setNameRu(String nameRu) {
        this.nameRu = nameRu;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionRu() {
        return descriptionRu;
    }

    public void setDescriptionRu(String descriptionRu) {
        this.descriptionRu = descriptionRu;
    }

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public Boolean getAddOrderList() {
        return isAddOrderList;
    }

    public void setAddOrderList(Boolean addOrderList) {
        isAddOrderList = addOrderList;
    }

    public Boolean getActive() {
        return isActive;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    public Integer getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(Integer orderBy) {
        this.orderBy = orderBy;
    }

    public Integer getMinOrder() {
        return minOrder;
    }

    public void setMinOrder(Integer minOrder) {
        this.minOrder = minOrder;
    }

    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getOkod() {
        return okod;
    }

    public void setOkod(String okod) {
        this.okod = okod;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public Integer getParentMenu() {
        return parentMenu;
    }

    public void setParentMenu(Integer parentMenu) {
        this.parentMenu = parentMenu;
    }

    public RealmList<Integer> getTryAlso() {
        return tryAlso;
    }

    public void setTryAlso(RealmList<Integer> tryAlso) {
        this.tryAlso = tryAlso;
    }

    /**
     * Returns the chosen option's priceKop divided by 100.0, for example 12990 becomes 129.9. The
     * result is null when there is no option, when its priceKop is null, or when any exception
     * occurs; an exception is logged under "DPSO".
     */
    @Nullable
    public Double getPrice() {
        try {
            MenuItemOptions option = getDefaultOption();

            return option != null ? (option.getPriceKop() != null ? option.getPriceKop() / 100.0 : null) : null;
        } catch (Exception ex) {
            Logger.w("DPSO", ex);

            return null;
        }
    }

    /**
     * Returns the chosen option's description, or null when there is no option or an exception is
     * logged.
     */
    @Nullable
    public String getSizeName() {
        try {
            MenuItemOptions option = getDefaultOption();

            return option != null ? option.getDescription() : null;
        } catch (Exception ex) {
            Logger.w("DPSO", ex);

            return null;
        }
    }

    /**
     * Picks the first option named exactly DEFAULT. With options named "small" and "default" it
     * returns the second; with "small" and "large" it returns "small".
     */
    @Nullable
    private MenuItemOptions getDefaultOption() {
        try {
            // Any exception during the scan, such as a null option name, is logged, and control
            // falls through to the fallback below.
            for (MenuItemOptions itemOptions : options) {
                if (itemOptions.getName().equals(DEFAULT)) {
                    return itemOptions;
                }
            }
        } catch (Exception ex) {
            Logger.w("DPSO", ex);
        }

        // Fallback when no name matched: the first option, or null when Utils.isEmpty reports the
        // list empty.
        return Utils.isEmpty(options) ? null : options.get(0);
    }

    /**
     * Builds the analytics Product from the id alone; none of this object's other fields are
     * passed.
     */
    public Product getProduct() {
        return new BasketProductModel(id).getProduct();
    }

    public boolean hasAdditionalImages() {
        return !Utils.isEmpty(additionalImages);
    }

    public boolean hasTryAlso() {
        return !Utils.isEmpty(tryAlso);
    }

    /**
     * Realm-managed inverse results; see the field comment for what they contain.
     */
    public RealmResults<MenuCategory> getParentCategories() {
        return parentCategories;
    }

    public Boolean getOnlyPickup() {
        return isOnlyPickup;
    }

    public void setOnlyPickup(Boolean onlyPickup) {
        isOnlyPickup = onlyPickup;
    }

    public RealmList<MenuItemAdditionalImages> getAdditionalImages() {
        return additionalImages;
    }

    public void setAdditionalImages(RealmList<MenuItemAdditionalImages> additionalImages) {
        this.additionalImages = additionalImages;
    }

    public RealmList<MenuItemCombo> getMenuItemCombos() {
        return menuItemCombos;
    }

    public void setMenuItemCombos(RealmList<MenuItemCombo> menuItemCombos) {
        this.menuItemCombos = menuItemCombos;
    }
}
