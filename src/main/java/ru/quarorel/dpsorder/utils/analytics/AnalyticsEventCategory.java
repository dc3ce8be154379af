/*
 * Holds the category strings for analytics events as constants; the private constructor keeps the
 * class from being instantiated.
 */
package ru.quarorel.dpsorder.utils.analytics;

/**
 * Categories of the tracked analytics events.
 */
public final class AnalyticsEventCategory {

    public static final String BUTTON_CLICK = "button_click";
    public static final String CARD_PAYMENT_FLOW = "card_payment_flow";
    public static final String ORDER_FLOW = "order_flow";
    public static final String USER_EXPERIENCE = "user_experience";

    private AnalyticsEventCategory() {
    }
}
