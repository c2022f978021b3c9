/*
 * Stand-in for Realm Java (io.realm), which needs Android native code and Gradle's bytecode
 * transformer and so cannot run here. Written from com.telrorix.shield.downloads.AssetDataManager
 * and entity.AssetData: an in-memory object store with real queries, write transactions (rolled
 * back when they throw) and copies. A managed object is the stored instance itself, so its plain
 * setters write to the store. Data lives as long as the process, per app files folder.
 */
package io.realm;

/** Configuration of a Realm: its name and whether writes may run on the UI thread. */
public class RealmConfiguration {

  public static final String DEFAULT_REALM_NAME = "default.realm";

  private final String realmFileName;
  private final boolean allowWritesOnUiThread;

  private RealmConfiguration(Builder builder) {
    this.realmFileName = builder.realmFileName;
    this.allowWritesOnUiThread = builder.allowWritesOnUiThread;
  }

  public String getRealmFileName() {
    return realmFileName;
  }

  public boolean isAllowWritesOnUiThread() {
    return allowWritesOnUiThread;
  }

  public static class Builder {

    private String realmFileName = DEFAULT_REALM_NAME;
    private boolean allowWritesOnUiThread;

    public Builder() {}

    public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
      this.allowWritesOnUiThread = allowWritesOnUiThread;
      return this;
    }

    public RealmConfiguration build() {
      return new RealmConfiguration(this);
    }
  }
}
