/*
 * Realm-stored choice inside a modifier group, with a name, ordering, okod code and a price_kop
 * amount. It exposes read-only getters, and its owning groups are found through Realm's inverse
 * link.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

public class MenuItemComboDish extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    @SerializedName("order_by")
    private Integer orderBy;
    private String okod;
    /**
     * Boxed Integer, so an absent price stays null and is not read as zero.
     */
    @SerializedName("price_kop")
    private Integer priceKop;

    /**
     * Realm fills this on managed objects with every MenuItemCombo whose "modifiers" list holds
     * this choice; it stays the declared null otherwise.
     */
    @LinkingObjects("modifiers")
    private final RealmResults<MenuItemCombo> parentCategories = null;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getPriceKop() {
        return priceKop;
    }

    public Integer getOrderBy() {
        return orderBy;
    }

    public String getOkod() {
        return okod;
    }

    public RealmResults<MenuItemCombo> getParentCategories() {
        return parentCategories;
    }
}
