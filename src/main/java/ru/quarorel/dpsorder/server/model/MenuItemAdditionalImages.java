/*
 * Realm-stored extra picture for a dish, an id plus a src path, kept in MenuCategoryItem's
 * additionalImages list without a primary key.
 */
package ru.quarorel.dpsorder.server.model;

import io.realm.RealmObject;

public class MenuItemAdditionalImages extends RealmObject {

    private int id;
    private String src;

    public int getId() {
        return id;
    }

    public String getSrc() {
        return src;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
