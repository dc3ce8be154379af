/*
 * Keeps the screen and dialog names used for analytics as string constants, sorted by name, with
 * the dialog ones prefixed dialog_; the private constructor prevents instances.
 */
package ru.quarorel.dpsorder.utils.analytics;

/**
 * Names of the tracked screens and dialogs.
 */
public final class AnalyticsPages {

    public static final String ABOUT_APP = "about_app";
    public static final String ADD_ADDRESS_PAGE = "add_address_page";
    public static final String CHECK_ORDER_PAGE = "check_order_page";
    public static final String DIALOG_DELIVERY_DATE = "dialog_delivery_date";
    public static final String DIALOG_FEEDBACK_PUSH = "dialog_feedback_push";
    public static final String DIALOG_IMAGE = "dialog_image";
    public static final String DIALOG_PRODUCT_INFO = "dialog_product_info";
    public static final String NO_CARD_PAGE = "no_card_page";
    public static final String PRODUCT_INFO = "product_info";
    public static final String SPLASH_PAGE = "splash_page";

    private AnalyticsPages() {
    }
}
