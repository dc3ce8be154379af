package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

/**
 * A brand of a multibrand build. id is numeric text. distance is in km; -1 means unknown, which
 * is also what a missing key gives, since Gson runs the field initializer.
 */
public class Brand {
    public String id;
    public String name;
    public boolean with_delivery;
    @SerializedName("label_active")
    public Boolean labelActive;
    public PromoCount promo_count;
    public float distance = -1.0F;
    public String image;
    public String logo;

    public Boolean getLabelActive() {
        return labelActive;
    }

    /**
     * Number of running actions and events, with optional titles that replace the generated
     * labels.
     */
    public static class PromoCount {
        public int actions;
        public int events;
        public String action_title;
        public String events_title;
    }
}
