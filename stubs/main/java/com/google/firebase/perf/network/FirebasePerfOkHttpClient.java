/*
 * Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient of Firebase Performance
 * (firebase-perf is not served). Written from com.telrorix.shield.downloads.DownloadProviderImpl:
 * the real class times the call for Firebase; this one hands it on to call.execute().
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class FirebasePerfOkHttpClient {

  private FirebasePerfOkHttpClient() {}

  public static Response execute(Call call) throws IOException {
    return call.execute();
  }
}
