// Stands in for the Realm library (io.realm): a plain annotation read by the in-memory store in io.realm.Realm.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code RealmResults<X>} back-link field. After each transaction the store fills it, on every stored object,
 * with the stored X objects whose field named {@link #value()} (a RealmList or a single link) holds that object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
