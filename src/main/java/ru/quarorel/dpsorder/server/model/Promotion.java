/*
 * Realm-stored promotion read from server JSON: @SerializedName maps the snake_case keys onto
 * camelCase fields, and each getter returns its field unchanged, with no parsing or checks.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An action or event. A fixed-sum discount wins over a percent discount. Dates are
 * ISO-8601 and times "HH:mm"; null means open-ended or all day.
 */
public class Promotion extends RealmObject {

    /**
     * Realm primary key, so two promotions with the same id cannot be stored as separate objects.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String description;
    /**
     * Boxed so that a missing key stays null, which a caller can tell apart from an explicit 0
     * discount.
     */
    @SerializedName("fix_sum_discount")
    private Integer fixSumDiscount;
    @SerializedName("percent_discount")
    private Integer percentDiscount;
    /**
     * These flags stay null when the key is absent, so unboxing them without a null check throws.
     */
    @SerializedName("is_pickup_discount")
    private Boolean pickupDiscount;
    @SerializedName("is_one_time")
    private Boolean oneTime;
    @SerializedName("only_pickup")
    private Boolean onlyPickup;
    @SerializedName("only_delivery")
    private Boolean onlyDelivery;
    /**
     * Dates and times are kept as the server's text, and parsing them is left to the caller.
     */
    @SerializedName("date_start")
    private String dateStart;
    @SerializedName("date_end")
    private String dateEnd;
    @SerializedName("time_start")
    private String timeStart;
    @SerializedName("time_end")
    private String timeEnd;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getFixSumDiscount() {
        return fixSumDiscount;
    }

    public Integer getPercentDiscount() {
        return percentDiscount;
    }

    public Boolean getPickupDiscount() {
        return pickupDiscount;
    }

    public Boolean getOneTime() {
        return oneTime;
    }

    public Boolean getOnlyPickup() {
        return onlyPickup;
    }

    public Boolean getOnlyDelivery() {
        return onlyDelivery;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public String getTimeEnd() {
        return timeEnd;
    }
}
