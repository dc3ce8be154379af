package ru.quarorel.dpsorder.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A cuisine (brand tile). background and logo are image paths; an empty or null label hides the
 * delivery badge; description is the hashtag line.
 */
public class Cuisine extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String background;
    private String logo;
    private String label;
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBackground() {
        return background;
    }

    public String getLogo() {
        return logo;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
