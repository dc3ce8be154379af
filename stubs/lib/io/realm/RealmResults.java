// Stands in for the Realm library (io.realm): a read-only list of query results and back-links of the in-memory store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Read-only results: a snapshot taken when the query ran or the transaction that filled the back-link ended.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * A new sorted copy, ascending by the named Java field of the elements, nulls last.
     */
    public RealmResults<E> sort(String fieldName) {
        return sorted(rows, fieldName);
    }

    /**
     * Stable sort by the field read through reflection; values compare by their natural order.
     */
    static <E> RealmResults<E> sorted(Collection<E> items, final String fieldName) {
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(new Comparator<E>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public int compare(E a, E b) {
                Comparable x = (Comparable) Realm.read(Realm.field(a.getClass(), fieldName), a);
                Comparable y = (Comparable) Realm.read(Realm.field(b.getClass(), fieldName), b);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                return x.compareTo(y);
            }
        });
        return new RealmResults<>(sorted);
    }
}
