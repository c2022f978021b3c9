/*
 * Stand-in for Realm Java (io.realm), which needs Android native code and Gradle's bytecode
 * transformer and so cannot run here. Written from com.telrorix.shield.downloads.AssetDataManager
 * and entity.AssetData: an in-memory object store with real queries, write transactions (rolled
 * back when they throw) and copies. A managed object is the stored instance itself, so its plain
 * setters write to the store. Data lives as long as the process, per app files folder.
 */
package io.realm;

import androidx.annotation.NonNull;

import java.util.AbstractList;
import java.util.List;

/** The objects a query found. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

  private final Realm realm;
  private final List<E> objects;

  RealmResults(Realm realm, List<E> objects) {
    this.realm = realm;
    this.objects = objects;
  }

  @Override
  public E get(int index) {
    return objects.get(index);
  }

  @Override
  public int size() {
    return objects.size();
  }

  /**
   * Deletes the first object of the results from the Realm; only inside a write transaction.
   *
   * @return false when the results are empty.
   */
  public boolean deleteFirstFromRealm() {
    realm.checkInTransaction();
    if (objects.isEmpty()) {
      return false;
    }
    E object = objects.remove(0);
    realm.store().delete(object);
    return true;
  }

  @NonNull
  @Override
  public String toString() {
    return objects.toString();
  }
}
