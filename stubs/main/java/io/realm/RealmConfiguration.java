// Stand-in for Realm Java (io.realm:realm-android-library): its native core and build-time bytecode
// transformer can't run on the JVM hosts of this project.
package io.realm;

public class RealmConfiguration {

    static final String DEFAULT_REALM_NAME = "default.realm";

    final String name;
    final boolean allowWritesOnUiThread;

    private RealmConfiguration(String name, boolean allowWritesOnUiThread) {
        this.name = name;
        this.allowWritesOnUiThread = allowWritesOnUiThread;
    }

    public static class Builder {
        private boolean allowWritesOnUiThread;

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(DEFAULT_REALM_NAME, allowWritesOnUiThread);
        }
    }
}
