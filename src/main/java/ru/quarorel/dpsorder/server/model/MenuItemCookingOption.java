package ru.quarorel.dpsorder.server.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A way to cook a dish; main marks the default one.
 */
public class MenuItemCookingOption extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private Boolean main;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getMain() {
        return main;
    }
}
