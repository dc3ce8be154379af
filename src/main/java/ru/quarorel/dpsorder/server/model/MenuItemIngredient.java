package ru.quarorel.dpsorder.server.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An extra ingredient that can be added to a dish; price is in roubles and may be null.
 */
public class MenuItemIngredient extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private Double price;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getPrice() {
        return price;
    }
}
