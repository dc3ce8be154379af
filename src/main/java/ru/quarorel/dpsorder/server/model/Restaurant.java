package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

/**
 * A restaurant (pickup point). google_pay enables Google Pay there, with its own gateway and
 * merchant; empty ones fall back to the app settings.
 */
public class Restaurant implements Serializable {
    public int id;
    public String name;
    public String address;
    public boolean google_pay;
    public String google_pay_gateway;
    public String google_pay_merchant;
}
