package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * An ingredient added to one line of a past order: orderItem is the id of that HistoryItem.
 */
public class HistoryIngredient extends RealmObject {

    @SerializedName("order_item")
    private Integer orderItem;
    @SerializedName("item_ingredient")
    private MenuItemIngredient itemIngredient;
    private Integer count;

    public Integer getOrderItem() {
        return orderItem;
    }

    public MenuItemIngredient getItemIngredient() {
        return itemIngredient;
    }

    public Integer getCount() {
        return count;
    }
}
