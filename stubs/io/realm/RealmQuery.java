// Stand-in for Realm's RealmQuery (Realm is served only with native libraries for Android devices): asks the store for one class.
package io.realm;

public final class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm.objectsOf(clazz));
    }
}
