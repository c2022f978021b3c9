/*
 * Stand-in for Realm Java (io.realm), which needs Android native code and Gradle's bytecode
 * transformer and so cannot run here. Written from com.telrorix.shield.downloads.AssetDataManager
 * and entity.AssetData: an in-memory object store with real queries, write transactions (rolled
 * back when they throw) and copies. A managed object is the stored instance itself, so its plain
 * setters write to the store. Data lives as long as the process, per app files folder.
 */
package io.realm;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** A query on the stored objects of one class: its conditions are joined by AND. */
public class RealmQuery<E extends RealmObject> {

  private final Realm realm;
  private final Class<E> clazz;
  private final List<Predicate<E>> conditions = new ArrayList<>();

  RealmQuery(Realm realm, Class<E> clazz) {
    this.realm = realm;
    this.clazz = clazz;
  }

  /** Objects whose field equals the value (null matches a null field). */
  public RealmQuery<E> equalTo(String fieldName, @Nullable String value) {
    Field field = Realm.storedField(clazz, fieldName);
    conditions.add(object -> Objects.equals(Realm.read(field, object), value));
    return this;
  }

  /** Objects whose field equals one of the values. */
  public RealmQuery<E> in(String fieldName, String[] values) {
    Field field = Realm.storedField(clazz, fieldName);
    List<String> accepted = Arrays.asList(values);
    conditions.add(object -> accepted.contains(Realm.read(field, object)));
    return this;
  }

  /** The stored objects that match, in the order they were created. */
  public RealmResults<E> findAll() {
    List<E> matches = new ArrayList<>();
    for (E object : realm.store().objectsOf(clazz)) {
      boolean match = true;
      for (Predicate<E> condition : conditions) {
        if (!condition.test(object)) {
          match = false;
          break;
        }
      }
      if (match) {
        matches.add(object);
      }
    }
    return new RealmResults<>(realm, matches);
  }
}
