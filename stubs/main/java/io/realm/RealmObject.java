/*
 * Stand-in for Realm Java (io.realm), which needs Android native code and Gradle's bytecode
 * transformer and so cannot run here. Written from com.telrorix.shield.downloads.AssetDataManager
 * and entity.AssetData: an in-memory object store with real queries, write transactions (rolled
 * back when they throw) and copies. A managed object is the stored instance itself, so its plain
 * setters write to the store. Data lives as long as the process, per app files folder.
 */
package io.realm;

import androidx.annotation.Nullable;

/** Base class of stored classes. Its fields are transient, so Gson leaves them out. */
public abstract class RealmObject {

  @Nullable transient Realm realm;

  /** Whether this object is the stored instance (else a plain or copied object). */
  public final boolean isManaged() {
    return realm != null;
  }

  /** The Realm that stores this object, or null when it is not managed. */
  @Nullable
  public final Realm getRealm() {
    return realm;
  }
}
