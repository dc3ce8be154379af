// Stands in for the Realm library (io.realm): the real one needs native libraries and a bytecode transformer. This is
// a small in-memory store of RealmObject instances, one table per class, that works through reflection on the models'
// Java fields (@PrimaryKey, @Ignore, @LinkingObjects, RealmList and RealmObject fields).
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

/**
 * A handle on the store. All reads and writes hold one lock, so the store can be used from any thread; a transaction
 * holds it from start to end. Objects are stored as they are (not copied): a stored object is managed, and so are the
 * RealmLists it holds.
 */
public class Realm {

    /** The work of one write transaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Object LOCK = new Object();

    /** The store Realm.init started: per class, primary key (or a token when the class has none) -> object. */
    private static volatile Map<Class<?>, Map<Object, RealmObject>> defaultStore;

    private final Map<Class<?>, Map<Object, RealmObject>> store;

    private Realm(Map<Class<?>, Map<Object, RealmObject>> store) {
        this.store = store;
    }

    /** Starts a fresh, empty store. */
    public static void init(Context context) {
        defaultStore = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm(defaultStore);
    }

    /** Releases the handle: it holds nothing of its own, since every handle works on the one store. */
    public void close() {
    }

    /** Runs the transaction under the store lock, then fills the @LinkingObjects back-links of every stored object. */
    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            try {
                transaction.execute(this);
            } finally {
                updateBacklinks();
            }
        }
    }

    /**
     * Stores the object and every object reached through its RealmObject and RealmList fields. When an object with the
     * same primary key is stored already, that one takes the new field values and stays the stored instance: links and
     * list entries are pointed at it. Returns the stored instance.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return save(object, new IdentityHashMap<RealmObject, RealmObject>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        Map<RealmObject, RealmObject> saved = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            result.add(save(object, saved));
        }
        return result;
    }

    /** Removes every object of the class; they become unmanaged and their back-links are cleared. */
    public void delete(Class<? extends RealmObject> clazz) {
        Map<Object, RealmObject> table = store.remove(clazz);
        if (table == null) {
            return;
        }
        for (RealmObject row : table.values()) {
            row.realm = null;
            for (Field link : fields(clazz, true)) {
                write(link, row, null);
            }
            for (Field field : fields(clazz, false)) {
                Object value = read(field, row);
                if (value instanceof RealmList) {
                    ((RealmList<?>) value).managed = false;
                }
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Stored objects of the class whose named fields equal the values, in the order they were first stored. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> find(Class<E> clazz, Map<String, Object> conditions) {
        synchronized (LOCK) {
            List<E> rows = new ArrayList<>();
            Map<Object, RealmObject> table = store.get(clazz);
            if (table == null) {
                return rows;
            }
            Map<Field, Object> fieldValues = new LinkedHashMap<>();
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                fieldValues.put(field(clazz, condition.getKey()), condition.getValue());
            }
            for (RealmObject row : table.values()) {
                boolean matches = true;
                for (Map.Entry<Field, Object> condition : fieldValues.entrySet()) {
                    matches = matches && Objects.equals(read(condition.getKey(), row), condition.getValue());
                }
                if (matches) {
                    rows.add((E) row);
                }
            }
            return rows;
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E save(E object, Map<RealmObject, RealmObject> saved) {
        RealmObject done = saved.get(object);
        if (done != null) {
            return (E) done;
        }
        Class<?> clazz = object.getClass();
        Map<Object, RealmObject> table = store.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            store.put(clazz, table);
        }
        RealmObject target = object;
        Field primaryKey = primaryKey(clazz);
        if (primaryKey != null) {
            Object key = read(primaryKey, object);
            RealmObject old = table.get(key);
            if (old != null && old != object) {
                for (Field field : fields(clazz, false)) {
                    write(field, old, read(field, object));
                }
                target = old;
            } else if (old == null) {
                // a stored object whose key was changed moves to its new key
                table.values().removeIf(row -> row == object);
                table.put(key, object);
            }
        } else if (object.realm != store) {
            table.put(new Object(), object);
        }
        target.realm = store;
        saved.put(object, target);
        saved.put(target, target);

        for (Field field : fields(clazz, false)) {
            Object value = read(field, target);
            if (value instanceof RealmObject) {
                write(field, target, save((RealmObject) value, saved));
            } else if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof RealmObject) {
                        list.set(i, save((RealmObject) list.get(i), saved));
                    }
                }
                list.managed = true;
            }
        }
        return (E) target;
    }

    /** Sets each @LinkingObjects field of each stored object to the stored objects that link to it. */
    private void updateBacklinks() {
        for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : store.entrySet()) {
            for (Field link : fields(table.getKey(), true)) {
                Class<?> source = (Class<?>) ((ParameterizedType) link.getGenericType()).getActualTypeArguments()[0];
                Field sourceField = field(source, link.getAnnotation(LinkingObjects.class).value());
                Map<Object, List<RealmObject>> parents = new IdentityHashMap<>();
                Map<Object, RealmObject> sourceTable = store.get(source);
                for (RealmObject parent : sourceTable == null ? Collections.<RealmObject>emptyList() : sourceTable.values()) {
                    Object value = read(sourceField, parent);
                    if (value == null) {
                        continue;
                    }
                    for (Object child : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
                        List<RealmObject> list = parents.get(child);
                        if (list == null) {
                            list = new ArrayList<>();
                            parents.put(child, list);
                        }
                        if (list.isEmpty() || list.get(list.size() - 1) != parent) {
                            list.add(parent);
                        }
                    }
                }
                for (RealmObject row : table.getValue().values()) {
                    List<RealmObject> list = parents.get(row);
                    write(link, row, new RealmResults<>(list == null ? new ArrayList<RealmObject>() : list));
                }
            }
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz, false)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Fields declared below RealmObject: the @LinkingObjects ones (links), else the instance fields the store keeps (not
     * static, transient, @Ignore or @LinkingObjects).
     */
    private static List<Field> fields(Class<?> clazz, boolean links) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                boolean link = field.isAnnotationPresent(LinkingObjects.class);
                if (links ? link : !link && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The Java field of that name in the class or its superclasses. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field found = c.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
