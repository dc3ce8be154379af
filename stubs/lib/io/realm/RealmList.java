// Stands in for the Realm library (io.realm): a plain ArrayList used for the list fields of stored models.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list field of a model. It is managed while the object holding it is stored.
 */
public class RealmList<E> extends ArrayList<E> {

    boolean managed;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    public boolean isManaged() {
        return managed;
    }

    /**
     * A new sorted copy, ascending by the named Java field of the elements, nulls last; the list itself keeps its order.
     */
    public RealmResults<E> sort(String fieldName) {
        return RealmResults.sorted(this, fieldName);
    }
}
