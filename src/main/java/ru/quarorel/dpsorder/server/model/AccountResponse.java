package ru.quarorel.dpsorder.server.model;

/**
 * Answer to the anonymous sign-in. On success api_key is set; otherwise reason names the failure
 * ("NOT_ENOUGH_PARAMS", "WRONG_CITY_ID").
 */
public class AccountResponse {
    public boolean success;
    public String reason;
    public String api_key;
}
