/*
 * Stand-in for androidx.media3.extractor.mp4.KidExtractor of the vendor fork of media3
 * (not served). Written from com.telrorix.shield.downloads.dash.DashManifestHelper: the key ids
 * (KIDs) of a PSSH box, as 32 lower-case hex digits, for the X-DRM-INFO license header.
 */
package androidx.media3.extractor.mp4;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class KidExtractor {

  /** Field number of key_id in the WidevinePsshData protobuf. */
  private static final int WIDEVINE_FIELD_KEY_ID = 2;
  private static final int KID_LENGTH = 16;

  private KidExtractor() {}

  /**
   * Returns the key ids of a PSSH box: the KID list of a version 1 box, else the key_id fields of
   * the Widevine PSSH data of a version 0 Widevine box.
   *
   * @param psshAtom a whole pssh box.
   * @return the key ids, or null when the box is not a PSSH box or names none.
   */
  @Nullable
  public static String[] extractKidList(@Nullable byte[] psshAtom) {
    if (psshAtom == null) {
      return null;
    }
    PsshAtomUtil.PsshAtom atom = PsshAtomUtil.parsePsshAtom(psshAtom);
    if (atom == null) {
      return null;
    }
    List<String> kids = new ArrayList<>();
    if (atom.keyIds != null) {
      for (UUID keyId : atom.keyIds) {
        kids.add(toHex(ByteBuffer.allocate(KID_LENGTH)
            .putLong(keyId.getMostSignificantBits())
            .putLong(keyId.getLeastSignificantBits())
            .array()));
      }
    } else if (C.WIDEVINE_UUID.equals(atom.uuid)) {
      readWidevineKeyIds(atom.schemeData, kids);
    }
    return kids.isEmpty() ? null : kids.toArray(new String[0]);
  }

  private static void readWidevineKeyIds(byte[] psshData, List<String> kids) {
    ParsableByteArray data = new ParsableByteArray(psshData);
    try {
      while (data.bytesLeft() > 0) {
        long tag = data.readUnsignedLeb128ToLong();
        int wireType = (int) (tag & 7);
        int field = (int) (tag >>> 3);
        switch (wireType) {
          case 0: // varint
            data.readUnsignedLeb128ToLong();
            break;
          case 1: // 64-bit
            data.skipBytes(8);
            break;
          case 2: // length-delimited
            int length = data.readUnsignedLeb128ToInt();
            if (length < 0 || length > data.bytesLeft()) {
              return;
            }
            byte[] value = new byte[length];
            data.readBytes(value, 0, length);
            if (field == WIDEVINE_FIELD_KEY_ID && length == KID_LENGTH) {
              kids.add(toHex(value));
            }
            break;
          case 5: // 32-bit
            data.skipBytes(4);
            break;
          default:
            return;
        }
      }
    } catch (RuntimeException e) {
      // Truncated protobuf: keep the ids read so far.
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      hex.append(String.format(Locale.US, "%02x", b & 0xFF));
    }
    return hex.toString();
  }
}
