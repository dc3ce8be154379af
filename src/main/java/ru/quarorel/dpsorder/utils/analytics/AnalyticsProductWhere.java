package ru.quarorel.dpsorder.utils.analytics;

/**
 * Where a product was added to or removed from the cart.
 */
public final class AnalyticsProductWhere {

    public static final String CART_MENU = "cart_menu";

    private AnalyticsProductWhere() {
    }
}
