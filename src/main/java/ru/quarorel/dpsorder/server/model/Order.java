/*
 * Plain request body with public fields that the caller sets directly before it is serialized;
 * nothing here checks or fills in any value.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

import ru.quarorel.dpsorder.model.OrderPromotion;
import ru.quarorel.dpsorder.model.PaymentMethodsModel;

/**
 * The order request body; field names are the JSON keys. Amounts in points are hundredths,
 * flags are 1/0.
 */
public class Order {
    /**
     * Enum value whose JSON text is whatever Gson produces for that constant.
     */
    public PaymentMethodsModel.METHOD payment_type;
    public List<OrderBasket> basket;
    public String phone;
    public String change_from;
    /**
     * Worked example: 25.50 points are sent as 2550.
     */
    public int points;
    public int is_delivery;
    public String pickup_time;
    public String street;
    public String house_number;
    public String apartment;
    public String corpus;
    public String rest_name;
    public Integer city;
    public String comment;
    public String name;
    public int cutlery;
    public String codeword;
    public int is_call_back;
    public String payment_binding_id;
    public String appVersion;
    public List<OrderPromotion> actions;
}
