/*
 * Gathers the analytics event names as string constants, each value the lower-case snake_case form
 * of its constant name. The class has no state or behaviour, and its private constructor stops
 * instantiation.
 */
package ru.quarorel.dpsorder.utils.analytics;

/**
 * Names of the tracked analytics events (also passed to trackError).
 */
public final class AnalyticsEvents {

    /**
     * Constants are sorted by name, underscore included, so a new event belongs at its
     * alphabetical place rather than next to related events.
     */
    public static final String ADDITIONAL_INFO_CLICK = "additional_info_click";
    public static final String ADD_TO_CART = "add_to_cart";
    public static final String APP_CLOSE = "app_close";
    public static final String BUTTON_NEGATIVE_CLICK = "button_negative_click";
    public static final String BUTTON_NEUTRAL_CLICK = "button_neutral_click";
    public static final String BUTTON_POSITIVE_CLICK = "button_positive_click";
    public static final String DECREASE_PRODUCT_COUNT_CLICK = "decrease_product_count_click";
    public static final String DELIVERY_TIME_CHOSE = "delivery_time_chose";
    public static final String EDIT_CITY_CLICK = "edit_city_click";
    public static final String EDIT_STREET_CLICK = "edit_street_click";
    public static final String FLOATING_ACTION_BUTTON_CLICK = "floating_action_button_click";
    public static final String FULL_IMAGE_CLICK = "full_image_click";
    public static final String GO_TO_CART_CLICK = "go_to_cart_click";
    public static final String INCREASE_PRODUCT_COUNT_CLICK = "increase_product_count_click";
    public static final String LICENSE_CLICK = "license_click";
    public static final String NO_CARD_ADD_CARD_CLICK = "no_card_add_card_click";
    public static final String ORDER_CANCELED = "order_canceled";
    /**
     * One constant per payment method: bonus, card, card to the courier, cash, Google Pay and
     * link. PAYMENT_CANCELED and PAYMENT_OK after them are named for outcomes, not methods.
     */
    public static final String PAYMENT_BY_BONUS = "payment_by_bonus";
    public static final String PAYMENT_BY_CARD = "payment_by_card";
    public static final String PAYMENT_BY_CARD_TO_COURIER = "payment_by_card_to_courier";
    public static final String PAYMENT_BY_CASH = "payment_by_cash";
    public static final String PAYMENT_BY_GOOGLE_PAY = "payment_by_google_pay";
    public static final String PAYMENT_BY_LINK = "payment_by_link";
    public static final String PAYMENT_CANCELED = "payment_canceled";
    public static final String PAYMENT_OK = "payment_ok";
    public static final String PAY_METHOD_CLICK = "pay_method_click";
    public static final String PRICE_CLICK = "price_click";
    public static final String SAVE_ADDRESS_CLICK = "save_address_click";
    public static final String SERVER_UNREACHABLE = "server_unreachable";
    public static final String SHARE_CLICK = "share_click";
    public static final String SHOW_BANNER = "show_banner";
    /**
     * The SHOW_* names refer to things shown, such as a banner or a dialog, as opposed to the
     * *_CLICK names for user taps.
     */
    public static final String SHOW_CONNECTION_ERROR_DIALOG = "show_connection_error_dialog";
    public static final String SHOW_INGREDIENTS_DIALOG = "show_ingredients_dialog";
    public static final String SHOW_NO_DELIVERY_DIALOG = "show_no_delivery_dialog";
    public static final String SHOW_ORDER_PAYMENT_ERROR_DIALOG = "show_order_payment_error_dialog";
    public static final String SHOW_ORDER_SENT_DIALOG = "show_order_sent_dialog";

    /**
     * Private, so the class serves only as a holder for the constants.
     */
    private AnalyticsEvents() {
    }
}
