// Stand-in for KidExtractor of the vendor fork of media3 (not in any published media3): reads the key ids
// out of a PSSH atom, as used for the X-DRM-INFO header of licence requests.
package androidx.media3.extractor.mp4;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class KidExtractor {

    private static final int TYPE_PSSH = 0x70737368;
    private static final int WIDEVINE_KEY_ID_FIELD = 2;

    private KidExtractor() {
    }

    /**
     * @param psshAtom a whole 'pssh' box
     * @return key ids as 32 lower-case hex digits: the box's KID list (version 1), or the key_id fields of
     * Widevine's PSSH data (version 0); null if there are none or the box can't be read
     */
    @Nullable
    public static String[] extractKidList(@Nullable byte[] psshAtom) {
        if (psshAtom == null) {
            return null;
        }
        try {
            ByteBuffer box = ByteBuffer.wrap(psshAtom);
            int size = box.getInt();
            if (size != psshAtom.length || box.getInt() != TYPE_PSSH) {
                return null;
            }
            int version = box.get() & 0xFF;
            box.position(box.position() + 3); // flags
            UUID systemId = new UUID(box.getLong(), box.getLong());
            List<String> kids = new ArrayList<>();
            if (version == 1) {
                int kidCount = box.getInt();
                for (int i = 0; i < kidCount; i++) {
                    byte[] kid = new byte[16];
                    box.get(kid);
                    kids.add(toHex(kid));
                }
            } else if (C.WIDEVINE_UUID.equals(systemId)) {
                byte[] data = new byte[box.getInt()];
                box.get(data);
                readWidevineKeyIds(ByteBuffer.wrap(data), kids);
            }
            return kids.isEmpty() ? null : kids.toArray(new String[0]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // WidevinePsshData protobuf: key_id is field 2, length-delimited.
    private static void readWidevineKeyIds(ByteBuffer data, List<String> kids) {
        while (data.hasRemaining()) {
            long tag = readVarint(data);
            int field = (int) (tag >>> 3);
            int wireType = (int) (tag & 7);
            switch (wireType) {
                case 0:
                    readVarint(data);
                    break;
                case 1:
                    data.position(data.position() + 8);
                    break;
                case 2:
                    byte[] value = new byte[(int) readVarint(data)];
                    data.get(value);
                    if (field == WIDEVINE_KEY_ID_FIELD && value.length == 16) {
                        kids.add(toHex(value));
                    }
                    break;
                case 5:
                    data.position(data.position() + 4);
                    break;
                default:
                    return;
            }
        }
    }

    private static long readVarint(ByteBuffer data) {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = data.get();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return result;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
