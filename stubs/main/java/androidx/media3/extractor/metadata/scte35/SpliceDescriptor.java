/*
 * Stand-in for androidx.media3.extractor.metadata.scte35.SpliceDescriptor of the vendor fork of
 * media3 (not served). Stock media3 1.8.0 parses the splice command of a splice_info_section but
 * not its descriptor loop, which the fork kept in TimeSignalCommand.descriptorList; here
 * parseDescriptorList reads that loop from the section bytes (SCTE 35, section 9.8).
 * Written from com.alletec.doris.internal.ManifestScte35Handler.
 */
package androidx.media3.extractor.metadata.scte35;

import androidx.annotation.Nullable;
import androidx.media3.common.util.ParsableBitArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpliceDescriptor {

  /** splice_descriptor_tag of a segmentation_descriptor. */
  public static final int TAG_SEGMENTATION_DESCRIPTOR = 0x02;

  private static final int COMMAND_SPLICE_NULL = 0x00;
  private static final int COMMAND_TIME_SIGNAL = 0x06;
  private static final int COMMAND_BANDWIDTH_RESERVATION = 0x07;
  private static final int UNKNOWN_COMMAND_LENGTH = 0xFFF;

  public final int spliceDescriptorTag;
  /** The 32-bit identifier, "CUEI" (0x43554549) for SCTE 35 descriptors. */
  public final long identifier;

  protected SpliceDescriptor(int spliceDescriptorTag, long identifier) {
    this.spliceDescriptorTag = spliceDescriptorTag;
    this.identifier = identifier;
  }

  public boolean isSegmentationDescriptor() {
    return false;
  }

  /**
   * Parses the descriptor loop of a splice_info_section.
   *
   * @param section the whole splice_info_section (starting with table_id 0xFC).
   * @return the descriptors, empty when there are none or the section is encrypted or malformed.
   */
  public static List<SpliceDescriptor> parseDescriptorList(@Nullable byte[] section) {
    if (section == null || section.length < 14) {
      return Collections.emptyList();
    }
    try {
      ParsableBitArray bits = new ParsableBitArray(section);
      bits.skipBits(8 + 1 + 1 + 2 + 12 + 8); // table_id .. section_length, protocol_version
      boolean encrypted = bits.readBit();
      bits.skipBits(6 + 33 + 8 + 12); // encryption_algorithm, pts_adjustment, cw_index, tier
      int commandLength = bits.readBits(12);
      int commandType = bits.readBits(8);
      if (encrypted) {
        return Collections.emptyList();
      }
      if (commandLength == UNKNOWN_COMMAND_LENGTH) {
        if (commandType == COMMAND_TIME_SIGNAL) {
          commandLength = bits.readBit() ? 5 : 1;
          bits.setPosition(bits.getPosition() - 1);
        } else if (commandType == COMMAND_SPLICE_NULL
            || commandType == COMMAND_BANDWIDTH_RESERVATION) {
          commandLength = 0;
        } else {
          return Collections.emptyList();
        }
      }
      bits.skipBytes(commandLength);
      int loopLength = bits.readBits(16);
      int loopEnd = bits.getBytePosition() + loopLength;
      List<SpliceDescriptor> descriptors = new ArrayList<>();
      while (bits.getBytePosition() + 2 <= loopEnd) {
        int tag = bits.readBits(8);
        int length = bits.readBits(8);
        int end = bits.getBytePosition() + length;
        if (end > loopEnd || length < 4) {
          break;
        }
        long identifier = bits.readBitsToLong(32);
        byte[] data = new byte[length - 4];
        bits.readBytes(data, 0, data.length);
        descriptors.add(tag == TAG_SEGMENTATION_DESCRIPTOR
            ? SegmentationDescriptor.parse(identifier, data)
            : new SpliceDescriptor(tag, identifier));
      }
      return descriptors;
    } catch (IllegalStateException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      return Collections.emptyList();
    }
  }
}
