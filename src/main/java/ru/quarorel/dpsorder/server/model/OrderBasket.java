/*
 * Plain Gson-serialized order line, not stored in Realm. It carries a product id and count, chosen
 * ingredients, an optional cooking option id, and selected modifier ids grouped under each
 * modifier group id.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderBasket {

    public int id;

    public int count;

    @SerializedName("ingrs")
    public List<OrderIngrs> ingredients;

    @SerializedName("cooking_option_id")
    public Integer cookingOptionId;

    @SerializedName("group_modifiers")
    public List<OrderModifiers> groupModifiers;

    /**
     * Starts both lists empty, so Gson writes them as empty arrays; null fields would be left out
     * by Gson's default settings.
     */
    public OrderBasket() {
        this.ingredients = new ArrayList<>();
        this.groupModifiers = new ArrayList<>();
    }

    public static class OrderIngrs {
        public int id;
        public int count;

        /**
         * Each ingredient entry starts with a count of 1.
         */
        public OrderIngrs(int id) {
            this.id = id;
            this.count = 1;
        }
    }

    public static class OrderModifiers {
        public int id;
        public List<Integer> modifiers;

        /**
         * Keeps the given list reference as is; later changes to that list show up here.
         */
        public OrderModifiers(int id, List<Integer> modifiers) {
            this.id = id;
            this.modifiers = modifiers;
        }
    }

}
