/*
 * City record read from the server, with delivery and ordering windows as strings. The nullable
 * default delivery start is exposed as a plain int.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CityModel implements Serializable {

    public int id;
    public String name;
    public String okod;
    public String delivery_start;
    public String delivery_end;
    public String order_start;
    public String order_end;
    public int free_delivery_price;

    @SerializedName("default_delivery_time_start")
    private Integer defaultDeliveryTimeStart;

    /**
     * Maps a missing default_delivery_time_start to 0, so callers never unbox null.
     */
    public int getDefaultDeliveryTimeStart() {
        if (defaultDeliveryTimeStart == null) {
            return 0;
        }

        return defaultDeliveryTimeStart;
    }
}
