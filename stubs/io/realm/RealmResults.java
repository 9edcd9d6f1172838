// Stand-in for Realm's RealmResults (Realm is served only with native libraries for Android devices): the stored objects of one class.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    RealmResults(List<E> objects) {
        super(objects);
    }
}
