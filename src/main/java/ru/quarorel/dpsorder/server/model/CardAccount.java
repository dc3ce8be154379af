package ru.quarorel.dpsorder.server.model;

/**
 * Loyalty card state. balance is in hundredths (150000 = 1500.00) and is null without a card.
 */
public class CardAccount {
    public boolean success;
    public Integer balance;
}
