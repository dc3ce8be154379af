// Stands in for Google Analytics' ecommerce product (com.google.android.gms:play-services-analytics): a value holder;
// the app's own analytics code logs it.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Product setId(String value) {
        values.put("id", value);
        return this;
    }

    public Product setName(String value) {
        values.put("name", value);
        return this;
    }

    public Product setCategory(String value) {
        values.put("category", value);
        return this;
    }

    public Product setPrice(double value) {
        values.put("price", value);
        return this;
    }

    public Product setQuantity(int value) {
        values.put("quantity", value);
        return this;
    }

    /** The values set so far, e.g. {id=5_12, name=5, quantity=2, price=350.0}. */
    @Override
    public String toString() {
        return values.toString();
    }
}
