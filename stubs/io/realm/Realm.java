// Stand-in for Realm (served only with native libraries for Android devices and a Gradle bytecode step; it can't load here):
// objects kept per class and written with Java serialization to filesDir/default.realm at the end of each transaction.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Realm {

    private static final String FILE_NAME = "default.realm";

    private static Realm instance;

    private final File file;
    private final Map<Class<?>, List<RealmObject>> objects = new LinkedHashMap<>();
    private boolean inTransaction;

    private Realm(File file) {
        this.file = file;
    }

    // Opens the store in the app's files dir, reading what the last transaction wrote there.
    public static synchronized void init(Context context) {
        Realm realm = new Realm(new File(context.getFilesDir(), FILE_NAME));
        realm.load();
        instance = realm;
    }

    public static synchronized Realm getDefaultInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call Realm.init(Context) before Realm.getDefaultInstance().");
        }
        return instance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    // Runs the body and then writes the whole store to the file. If the body throws, its
    // changes are dropped, nothing is written and the exception propagates.
    public synchronized void executeTransaction(Transaction transaction) {
        if (inTransaction) {
            throw new IllegalStateException("A transaction is already running.");
        }
        Map<Class<?>, List<RealmObject>> before = copyOfObjects();
        inTransaction = true;
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            objects.clear();
            objects.putAll(before);
            throw e;
        } finally {
            inTransaction = false;
        }
        save();
    }

    public synchronized void deleteAll() {
        checkInTransaction();
        objects.clear();
    }

    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        add(object);
        return object;
    }

    private void add(RealmObject object) {
        List<RealmObject> list = objects.get(object.getClass());
        if (list == null) {
            list = new ArrayList<>();
            objects.put(object.getClass(), list);
        }
        list.add(object);
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        List<RealmObject> list = objects.get(clazz);
        return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private Map<Class<?>, List<RealmObject>> copyOfObjects() {
        Map<Class<?>, List<RealmObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new StoreInputStream(new FileInputStream(file))) {
            @SuppressWarnings("unchecked")
            List<RealmObject> all = (List<RealmObject>) in.readObject();
            for (RealmObject object : all) {
                add(object);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not read the Realm store " + file, e);
        }
    }

    // Writes every object to a temporary file, then puts it in place of the store.
    private void save() {
        List<RealmObject> all = new ArrayList<>();
        for (List<RealmObject> list : objects.values()) {
            all.addAll(list);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(all);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the Realm store " + temp, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Could not replace the Realm store " + file);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    // Finds the stored classes through the loader that loaded Realm (under Robolectric, its own
    // loader holds the app's classes).
    private static final class StoreInputStream extends ObjectInputStream {

        StoreInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
