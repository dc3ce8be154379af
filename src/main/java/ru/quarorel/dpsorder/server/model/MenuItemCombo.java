/*
 * Realm-stored modifier group of a dish, read from the "group_modifiers" JSON of MenuCategoryItem.
 * It carries a name, an order position, count bounds from min_count and max_count, and the
 * MenuItemComboDish choices that belong to it. Each choice links back here through its inverse
 * field.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MenuItemCombo extends RealmObject {

    /**
     * Primary key, so a re-sent group with the same id overwrites the stored one.
     */
    @PrimaryKey
    private int id;
    private String name;
    /**
     * Boxed Integer, so a missing JSON key leaves null rather than zero.
     */
    @SerializedName("max_count")
    private Integer maxCount;
    @SerializedName("min_count")
    private Integer minCount;
    @SerializedName("order_by")
    private Integer orderBy;

    /**
     * Ordered choices; MenuItemComboDish reads this list back through LinkingObjects("modifiers").
     */
    private RealmList<MenuItemComboDish> modifiers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

    public Integer getMinCount() {
        return minCount;
    }

    public void setMinCount(Integer minCount) {
        this.minCount = minCount;
    }

    public Integer getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(Integer orderBy) {
        this.orderBy = orderBy;
    }

    public RealmList<MenuItemComboDish> getModifiers() {
        return modifiers;
    }

    public void setModifiers(RealmList<MenuItemComboDish> modifiers) {
        this.modifiers = modifiers;
    }
}
