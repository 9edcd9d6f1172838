// Stand-in for Realm's RealmObject (Realm is served only with native libraries for Android devices): base of stored classes, written to the store file by Java serialization.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
