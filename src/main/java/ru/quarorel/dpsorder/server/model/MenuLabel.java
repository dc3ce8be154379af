package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A coloured label on a dish card. The accessors carry the realmGet$ names the callers use (the
 * names Realm's bytecode transformer gives its accessors). Labels are sorted by the field named
 * orderBy.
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

    public Integer realmGet$orderBy() {
        return orderBy;
    }

    /**
     * Colour as "#RRGGBB".
     */
    public String realmGet$backgroundColor() {
        return backgroundColor;
    }

    public String realmGet$textColor() {
        return textColor;
    }

    public String realmGet$text() {
        return text;
    }
}
