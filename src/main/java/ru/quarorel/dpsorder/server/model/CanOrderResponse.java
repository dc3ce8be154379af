/*
 * Describes whether an order can be placed, plus the delivery terms that apply. Each delivery
 * getter reads the District value when district is non-null and otherwise reads the City value, so
 * district settings override city ones. Prices and times arrive as strings. The numeric getters
 * pass them through stringToDouble, while the price and window-start/end getters return the raw
 * strings.
 */
package ru.quarorel.dpsorder.server.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class CanOrderResponse {
    @Nullable
    private Integer restaurant;
    public boolean success;
    public String message;
    public City city;
    public District district;
    public String reason;

    @Nullable
    public Integer getRestaurant() {
        return restaurant;
    }

    /**
     * Reads district first, else city. With district null, the city object is dereferenced, so the
     * result depends on city being present.
     */
    public double getFreeDeliveryPrice() {
        return stringToDouble(district != null ? district.free_delivery_price : city.free_delivery_price);
    }

    @Nullable
    public String getDeliveryPrice() {
        return district != null ? district.delivery_price : city.delivery_price;
    }

    @Nullable
    public String getDeliveryStart() {
        return district != null ? district.delivery_start : city.delivery_start;
    }

    @Nullable
    public String getDeliveryEnd() {
        return district != null ? district.delivery_end : city.delivery_end;
    }

    public double getDefaultDeliveryTimeStart() {
        return stringToDouble(district != null ? district.default_delivery_time_start : city.default_delivery_time_start);
    }

    public double getDefaultDeliveryTimeEnd() {
       return stringToDouble(district != null ? district.default_delivery_time_end : city.default_delivery_time_end);
    }

    public double getCurrentDeliveryTime() {
        return stringToDouble(district != null ? district.current_delivery_time : city.current_delivery_time);
    }

    /**
     * Turns a server number string into a double. Null or empty gives 0. A comma decimal separator
     * is accepted: "1,5" becomes "1.5" and then 1.5. Text that still fails to parse, such as
     * "abc", also gives 0, so callers cannot tell a bad value from zero.
     */
    private double stringToDouble(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        try {
            // Every comma is replaced, so "1,234,5" becomes "1.234.5", which throws and falls
            // through to 0.
            return Double.parseDouble(value.replaceAll(",","."));
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    /**
     * City and District declare the same seven string fields, so the getters can read the same
     * field from whichever one applies.
     */
    public static class City {
        String free_delivery_price;
        String delivery_price;
        String delivery_start;
        String delivery_end;
        String default_delivery_time_start;
        String default_delivery_time_end;
        String current_delivery_time;
    }

    public static class District {
        String free_delivery_price;
        String delivery_price;
        String delivery_start;
        String delivery_end;
        String default_delivery_time_start;
        String default_delivery_time_end;
        String current_delivery_time;
    }
}
