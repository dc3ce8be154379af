package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A coloured label on a dish card. Labels are sorted by orderBy.
 */
public class MenuLabel extends RealmObject {

    private int id;
    private String text;
    @SerializedName("background_color")
    private String backgroundColor;
    @SerializedName("text_color")
    private String textColor;
    @SerializedName("order_by")
    private Integer orderBy;

    public Integer getOrderBy() {
        return orderBy;
    }

    /**
     * Colour as "#RRGGBB".
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getText() {
        return text;
    }
}
