package ru.quarorel.dpsorder.server.model;

/**
 * Answer to a sent order. order_id is the numeric order number. For card payments orderId and
 * formUrl lead to the bank form; for Google Pay data.orderId is the payment order. On failure
 * reason ("ONLY_PICKUP_ITEM", "PAYMENT_NOT_POSSIBLE" or free text) or bankErrorMessage explains
 * why.
 */
public class OrderResponse {
    public boolean success;
    public String order_id;
    public String orderId;
    public String formUrl;
    public Data data;
    public String reason;
    public BankError bankErrorMessage;

    public static class Data {
        public String orderId;
    }

    /**
     * code "5" is a user error, "7" a system error, "10" a developer error.
     */
    public static class BankError {
        public String code;
        public String message;
    }
}
