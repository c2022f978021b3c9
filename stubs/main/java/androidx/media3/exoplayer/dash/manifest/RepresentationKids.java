/*
 * Stand-in for the field Representation.defaultKids that the vendor fork of media3 added. Stock
 * media3 1.8.0 keeps the cenc:default_KID values of a representation's ContentProtection as a
 * version 1 PSSH box with the common system id in the format's DrmInitData; this reads them back.
 * Written from com.alletec.doris.internal.MultiKeyTracksHandler.
 */
package androidx.media3.exoplayer.dash.manifest;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class RepresentationKids {

  private RepresentationKids() {}

  /** Returns the default key ids of the representation, or null when it declares none. */
  @Nullable
  public static List<UUID> defaultKids(Representation representation) {
    DrmInitData drmInitData = representation.format.drmInitData;
    if (drmInitData == null) {
      return null;
    }
    List<UUID> kids = null;
    for (int i = 0; i < drmInitData.schemeDataCount; i++) {
      DrmInitData.SchemeData schemeData = drmInitData.get(i);
      if (!C.COMMON_PSSH_UUID.equals(schemeData.uuid) || schemeData.data == null) {
        continue;
      }
      PsshAtomUtil.PsshAtom atom = PsshAtomUtil.parsePsshAtom(schemeData.data);
      if (atom == null || atom.keyIds == null) {
        continue;
      }
      for (UUID keyId : atom.keyIds) {
        if (kids == null) {
          kids = new ArrayList<>();
        }
        if (!kids.contains(keyId)) {
          kids.add(keyId);
        }
      }
    }
    return kids;
  }
}
