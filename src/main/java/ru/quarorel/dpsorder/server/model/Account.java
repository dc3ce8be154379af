package ru.quarorel.dpsorder.server.model;

/**
 * The signed-in user's account as the server returns it. Field names are the JSON keys. An empty
 * or null card_number means the user has no loyalty card yet.
 */
public class Account {
    public boolean success;
    public int id;
    public String first_name;
    public String last_name;
    public String phone;
    public String email;
    public String card_number;
    /**
     * Loyalty balance in hundredths; null when the user has no card.
     */
    public Integer balance;
}
