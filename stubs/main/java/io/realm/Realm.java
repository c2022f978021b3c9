/*
 * Stand-in for Realm Java (io.realm), which needs Android native code and Gradle's bytecode
 * transformer and so cannot run here. Written from com.telrorix.shield.downloads.AssetDataManager
 * and entity.AssetData: an in-memory object store with real queries, write transactions (rolled
 * back when they throw) and copies. A managed object is the stored instance itself, so its plain
 * setters write to the store. Data lives as long as the process, per app files folder.
 */
package io.realm;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Nullable;

import io.realm.annotations.Ignore;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** A Realm: the objects stored under one configuration name. */
public class Realm implements Closeable {

  /** The work of a write transaction. */
  public interface Transaction {
    void execute(Realm realm);
  }

  @Nullable private static Context applicationContext;
  @Nullable private static RealmConfiguration defaultConfiguration;
  private static final Map<String, Store> STORES = new HashMap<>();

  private final RealmConfiguration configuration;
  private final Store store;

  private Realm(RealmConfiguration configuration, Store store) {
    this.configuration = configuration;
    this.store = store;
  }

  public static synchronized void init(Context context) {
    Context appContext = context.getApplicationContext();
    applicationContext = appContext != null ? appContext : context;
  }

  public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
    if (configuration == null) {
      throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
    }
    defaultConfiguration = configuration;
  }

  public static synchronized Realm getDefaultInstance() {
    if (applicationContext == null) {
      throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
    }
    if (defaultConfiguration == null) {
      throw new IllegalStateException("No default RealmConfiguration was found.");
    }
    RealmConfiguration configuration = defaultConfiguration;
    // Keyed like the Realm file would be: by the app's files folder and the Realm's name.
    String path = applicationContext.getFilesDir() + "/" + configuration.getRealmFileName();
    Store store = STORES.get(path);
    if (store == null) {
      store = new Store();
      STORES.put(path, store);
    }
    return new Realm(configuration, store);
  }

  public RealmConfiguration getConfiguration() {
    return configuration;
  }

  /** An instance holds nothing of its own to release: the store lives as long as the process. */
  @Override
  public void close() {
  }

  /**
   * Runs the transaction as one write: other writers wait, and when it throws every change it
   * made to the stored objects (created, deleted and changed fields) is undone.
   */
  public void executeTransaction(Transaction transaction) {
    if (!configuration.isAllowWritesOnUiThread() && Looper.getMainLooper() != null
        && Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Running transactions on the UI thread has been disabled."
          + " It can be enabled by setting 'RealmConfiguration.Builder.allowWritesOnUiThread(true)'.");
    }
    if (store.writeLock.isHeldByCurrentThread()) {
      throw new IllegalStateException("The Realm is already in a write transaction.");
    }
    store.writeLock.lock();
    try {
      Snapshot snapshot = store.snapshot();
      try {
        transaction.execute(this);
      } catch (RuntimeException | Error e) {
        store.restore(snapshot);
        throw e;
      }
    } finally {
      store.writeLock.unlock();
    }
  }

  /** Creates and stores a new object of the class; only inside a write transaction. */
  public <E extends RealmObject> E createObject(Class<E> clazz) {
    checkInTransaction();
    E object = newInstance(clazz);
    object.realm = this;
    store.add(object);
    return object;
  }

  public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
    return new RealmQuery<>(this, clazz);
  }

  /** Returns an unmanaged copy of the stored fields of a managed object. */
  public <E extends RealmObject> E copyFromRealm(E realmObject) {
    if (realmObject == null || !realmObject.isManaged()) {
      throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
    }
    @SuppressWarnings("unchecked")
    Class<E> clazz = (Class<E>) realmObject.getClass();
    E copy = newInstance(clazz);
    for (Field field : storedFields(clazz)) {
      write(field, copy, read(field, realmObject));
    }
    return copy;
  }

  void checkInTransaction() {
    if (!store.writeLock.isHeldByCurrentThread()) {
      throw new IllegalStateException(
          "Changing Realm data can only be done from inside a transaction.");
    }
  }

  Store store() {
    return store;
  }

  static Field storedField(Class<?> clazz, String fieldName) {
    for (Field field : storedFields(clazz)) {
      if (field.getName().equals(fieldName)) {
        return field;
      }
    }
    throw new IllegalArgumentException(
        "Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
  }

  /** Fields Realm stores: not static, transient or @Ignore, up to RealmObject. */
  static List<Field> storedFields(Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
            || field.isAnnotationPresent(Ignore.class)) {
          continue;
        }
        field.setAccessible(true);
        fields.add(field);
      }
    }
    return fields;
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

  private static <E> E newInstance(Class<E> clazz) {
    try {
      Constructor<E> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(
          "Could not create an instance of " + clazz.getName() + ": a no-arg constructor is needed", e);
    }
  }

  /** The stored objects of one Realm name, in creation order. */
  static final class Store {

    final ReentrantLock writeLock = new ReentrantLock();
    private final List<RealmObject> objects = new ArrayList<>();

    synchronized void add(RealmObject object) {
      objects.add(object);
    }

    synchronized void delete(RealmObject object) {
      for (int i = 0; i < objects.size(); i++) {
        if (objects.get(i) == object) {
          objects.remove(i);
          return;
        }
      }
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
      List<E> result = new ArrayList<>();
      for (RealmObject object : objects) {
        if (object.getClass() == clazz) {
          result.add((E) object);
        }
      }
      return result;
    }

    synchronized Snapshot snapshot() {
      Map<RealmObject, Object[]> values = new IdentityHashMap<>();
      for (RealmObject object : objects) {
        List<Field> fields = storedFields(object.getClass());
        Object[] fieldValues = new Object[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
          fieldValues[i] = read(fields.get(i), object);
        }
        values.put(object, fieldValues);
      }
      return new Snapshot(new ArrayList<>(objects), values);
    }

    synchronized void restore(Snapshot snapshot) {
      objects.clear();
      objects.addAll(snapshot.objects);
      for (Map.Entry<RealmObject, Object[]> entry : snapshot.values.entrySet()) {
        List<Field> fields = storedFields(entry.getKey().getClass());
        for (int i = 0; i < fields.size(); i++) {
          write(fields.get(i), entry.getKey(), entry.getValue()[i]);
        }
      }
    }
  }

  /** The stored objects and their field values when a transaction began. */
  static final class Snapshot {

    final List<RealmObject> objects;
    final Map<RealmObject, Object[]> values;

    Snapshot(List<RealmObject> objects, Map<RealmObject, Object[]> values) {
      this.objects = objects;
      this.values = values;
    }
  }
}
