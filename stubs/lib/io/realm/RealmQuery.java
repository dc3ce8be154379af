// Stands in for the Realm library (io.realm): a query over one class of the in-memory store (see Realm.where).
package io.realm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects of one class whose named Java fields equal the given values (all conditions must hold).
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        conditions.put(fieldName, value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        conditions.put(fieldName, value);
        return this;
    }

    /** Matching objects in the order they were first stored. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm.find(clazz, conditions));
    }

    /** The first matching object, or null. */
    public E findFirst() {
        List<E> rows = realm.find(clazz, conditions);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
