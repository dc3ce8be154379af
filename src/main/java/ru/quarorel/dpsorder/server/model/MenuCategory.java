package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A menu category. parentId is null for a top-level category. MenuCategoryItem links back here
 * through the "items" list, so that field name must stay.
 */
public class MenuCategory extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    @SerializedName("icon_src")
    private String iconSrc;
    private String image;
    @SerializedName("parent_id")
    private Integer parentId;
    @SerializedName("order_by")
    private Integer orderBy;
    /** The cuisine a top-level category belongs to; null for none. */
    @SerializedName("cuisine_id")
    private Integer cuisineId;
    private RealmList<MenuCategoryItem> items;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Relative path; empty or null means no icon.
     */
    public String getIconSrc() {
        return iconSrc;
    }

    public String getImage() {
        return image;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Integer getCuisineId() {
        return cuisineId;
    }

    public RealmList<MenuCategoryItem> getItems() {
        return items;
    }
}
