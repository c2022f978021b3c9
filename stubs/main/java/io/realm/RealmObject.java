// Stand-in for Realm Java (io.realm:realm-android-library): its native core and build-time bytecode
// transformer can't run on the JVM hosts of this project. A managed object is the stored instance itself.
package io.realm;

public abstract class RealmObject {

    transient Realm realm;

    public boolean isManaged() {
        return realm != null;
    }

    public Realm getRealm() {
        return realm;
    }
}
