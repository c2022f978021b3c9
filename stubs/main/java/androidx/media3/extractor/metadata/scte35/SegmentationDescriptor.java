/*
 * Stand-in for androidx.media3.extractor.metadata.scte35.SegmentationDescriptor of the vendor
 * fork of media3 (not served): a segmentation_descriptor (SCTE 35, section 10.3.3), parsed by
 * SpliceDescriptor.parseDescriptorList. Written from com.alletec.doris.internal.ManifestScte35Handler.
 */
package androidx.media3.extractor.metadata.scte35;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableBitArray;

public final class SegmentationDescriptor extends SpliceDescriptor {

  /** segmentation_type_id values (SCTE 35, table 22). */
  public enum SegmentationType {
    BREAK_START(0x22),
    BREAK_END(0x23),
    PROVIDER_ADVERTISEMENT_START(0x30),
    PROVIDER_ADVERTISEMENT_END(0x31),
    DISTRIBUTOR_ADVERTISEMENT_START(0x32),
    DISTRIBUTOR_ADVERTISEMENT_END(0x33),
    PROVIDER_PLACEMENT_OPPORTUNITY_START(0x34),
    PROVIDER_PLACEMENT_OPPORTUNITY_END(0x35),
    DISTRIBUTOR_PLACEMENT_OPPORTUNITY_START(0x36),
    DISTRIBUTOR_PLACEMENT_OPPORTUNITY_END(0x37),
    /** Any other type id, or a cancelled segmentation event (it carries no type). */
    OTHER(-1);

    public final int id;

    SegmentationType(int id) {
      this.id = id;
    }

    public static SegmentationType fromId(int id) {
      for (SegmentationType type : values()) {
        if (type.id == id) {
          return type;
        }
      }
      return OTHER;
    }
  }

  public final long segmentationEventId;
  public final boolean segmentationEventCancelIndicator;
  /** segmentation_duration in microseconds, or {@link C#TIME_UNSET}. */
  public final long segmentationDurationUs;
  public final int segmentationTypeId;
  public final SegmentationType segmentationType;

  private SegmentationDescriptor(long identifier, long segmentationEventId, boolean cancelled,
      long segmentationDurationUs, int segmentationTypeId) {
    super(TAG_SEGMENTATION_DESCRIPTOR, identifier);
    this.segmentationEventId = segmentationEventId;
    this.segmentationEventCancelIndicator = cancelled;
    this.segmentationDurationUs = segmentationDurationUs;
    this.segmentationTypeId = segmentationTypeId;
    this.segmentationType = SegmentationType.fromId(segmentationTypeId);
  }

  @Override
  public boolean isSegmentationDescriptor() {
    return true;
  }

  /** Parses the descriptor body that follows the identifier. */
  static SegmentationDescriptor parse(long identifier, byte[] data) {
    ParsableBitArray bits = new ParsableBitArray(data);
    long eventId = bits.readBitsToLong(32);
    boolean cancelled = bits.readBit();
    bits.skipBits(7); // segmentation_event_id_compliance_indicator, reserved
    if (cancelled) {
      return new SegmentationDescriptor(identifier, eventId, true, C.TIME_UNSET, SegmentationType.OTHER.id);
    }
    boolean programSegmentation = bits.readBit();
    boolean hasDuration = bits.readBit();
    bits.skipBits(6); // delivery_not_restricted_flag and its flags or reserved bits
    if (!programSegmentation) {
      int componentCount = bits.readBits(8);
      bits.skipBytes(componentCount * 6); // component_tag, reserved, pts_offset
    }
    long durationUs = C.TIME_UNSET;
    if (hasDuration) {
      durationUs = bits.readBitsToLong(40) * 1000 / 90; // 90 kHz ticks
    }
    bits.skipBits(8); // segmentation_upid_type
    int upidLength = bits.readBits(8);
    bits.skipBytes(upidLength);
    int typeId = bits.readBits(8);
    return new SegmentationDescriptor(identifier, eventId, false, durationUs, typeId);
  }
}
