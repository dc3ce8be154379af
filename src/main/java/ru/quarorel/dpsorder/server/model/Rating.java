package ru.quarorel.dpsorder.server.model;

/**
 * A service rating sent to the server; field names are the JSON keys. Stars are 1..5. brand is
 * set only in multibrand builds, order_id when the rating is about one order.
 */
public class Rating {
    public String app_version;
    public int stars_service;
    public int stars_kitchen;
    public String text;
    public String platform;
    public int rest_id;
    public int type;
    public int source;
    public Integer brand;
    public String phone;
    public String name;
    public Integer order_id;
}
