package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A priced variant (size) of a dish. name "default" marks the default option; parentItem is the
 * id of the dish and parentName its name.
 */
public class MenuItemOptions extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String description;
    @SerializedName("price_kop")
    private Integer priceKop;
    private String calorie;
    @SerializedName("parent_name")
    private String parentName;
    @SerializedName("parent_item")
    private Integer parentItem;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Price in roubles: 12950 kopecks give 129.5. Null when the price is unknown.
     */
    @Nullable
    public Double getPrice() {
        return priceKop == null ? null : priceKop / 100.0;
    }

    @Nullable
    public Integer getPriceKop() {
        return priceKop;
    }

    public String getCalorie() {
        return calorie;
    }

    public String getParentName() {
        return parentName;
    }

    public Integer getParentItem() {
        return parentItem;
    }
}
