/*
 * Holds one ingredient chosen for a basket line: its id and a price copied from the ingredient
 * that RealmManager looks up when the object is built. Equality and hashing both use id and price,
 * so ingredient lists can be matched by value.
 */
package ru.quarorel.dpsorder.model;

import androidx.annotation.Nullable;

import java.util.Objects;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;

public class BasketProductIngredientModel {

    private Double price;
    private int id;

    public BasketProductIngredientModel(int id) {
        this.id = id;
        MenuItemIngredient menuItemIngredient = RealmManager.getInstance()
                .getMenuItemIngredient(id);
        // The price stays null when the lookup finds nothing; setPrice can fill it in later.
        if (menuItemIngredient != null) {
            this.price = menuItemIngredient.getPrice();
        }
    }

    private BasketProductIngredientModel() {
    }

    public int getId() {
        return id;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof BasketProductIngredientModel)) {
            return false;
        }
        BasketProductIngredientModel other = (BasketProductIngredientModel) obj;
        // Entries match only when ids are equal and prices are both null or equal, e.g. id 4 at
        // 30.0 differs from id 4 with no price.
        if (id != other.id) {
            return false;
        }
        if (price == null && other.price != null) {
            return false;
        }
        if (price != null && other.price == null) {
            return false;
        }
        return price == null || price.equals(other.price);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, price);
    }
}
