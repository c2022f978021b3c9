// Stand-in for the device's Widevine CDM behind android.media.MediaDrm, which Robolectric does not have
// (its MediaDrm opens no session and makes no key request). As a Robolectric shadow it opens sessions and
// makes key requests, so that media3's DRM sessions send them to the licence server. It holds no keys and
// makes no licences: a licence only ever comes from a licence server (here, one that refuses).
package com.telrorix.shield.testserver;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaDrm.class)
public class ShadowWidevineMediaDrm {

    private static final AtomicInteger SESSIONS = new AtomicInteger();

    @Implementation
    protected byte[] openSessionNative(int securityLevel) {
        return ("session-" + SESSIONS.incrementAndGet()).getBytes(StandardCharsets.US_ASCII);
    }

    /** The key request: "key-request:" followed by the init data (the PSSH box) it was made from. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        byte[] prefix = "key-request:".getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[prefix.length + (init == null ? 0 : init.length)];
        System.arraycopy(prefix, 0, data, 0, prefix.length);
        if (init != null) {
            System.arraycopy(init, 0, data, prefix.length, init.length);
        }
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", data);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }
}
