// Stands in for the Realm library (io.realm): the base of the stored model classes of the in-memory store (see Realm).
package io.realm;

/**
 * Base class of the objects the store keeps.
 */
public abstract class RealmObject {

    /** The store holding this object, or null while it is not stored. Transient, so Gson leaves it out. */
    transient Object realm;
}
