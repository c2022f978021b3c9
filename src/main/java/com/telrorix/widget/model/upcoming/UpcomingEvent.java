/*
 * Parses one widget event from a JavaScript map. fromMap checks the id and both dates first and
 * returns null when any of them is unusable, then builds the immutable event. Dates end up as
 * epoch milliseconds, whether they arrived as numbers or as ISO-8601 strings with an offset. Two
 * events are equal when their ids match, whatever their other fields hold.
 */
package com.telrorix.widget.model.upcoming;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Objects;

public class UpcomingEvent {
    private final String id;
    private final String title;
    private final String thumbnailUrl;
    private final long startDate;
    private final long endDate;
    private final boolean isLive;

    public UpcomingEvent(String id, String title, String thumbnailUrl, long startDate, long endDate, boolean isLive) {
        this.id = id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.isLive = isLive;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public boolean isLiveEvent() {
        return isLive;
    }

    /**
     * @return the event, or null when the map has no id or no readable start and end dates
     * (epoch milliseconds or ISO-8601 strings).
     */
    public static UpcomingEvent fromMap(ReadableMap map) {
        if (map == null || !map.hasKey("id") || map.isNull("id")) {
            return null;
        }
        Long startDate = readDate(map, "startDate");
        Long endDate = readDate(map, "endDate");
        if (startDate == null || endDate == null) {
            return null;
        }
        // A numeric id is truncated to a whole number, so 42.0 and 42.7 both become "42"; string
        // ids are kept as they are.
        String id = map.getType("id") == ReadableType.Number ? String.valueOf((long) map.getDouble("id")) : map.getString("id");
        return new UpcomingEvent(
                id,
                map.hasKey("title") ? map.getString("title") : null,
                map.hasKey("thumbnailUrl") ? map.getString("thumbnailUrl") : null,
                startDate,
                endDate,
                map.hasKey("isLive") && !map.isNull("isLive") && map.getBoolean("isLive"));
    }

    private static Long readDate(ReadableMap map, String key) {
        if (!map.hasKey(key) || map.isNull(key)) {
            return null;
        }
        if (map.getType(key) == ReadableType.Number) {
            // Numbers are taken as epoch milliseconds, with any fraction dropped.
            return (long) map.getDouble(key);
        }
        try {
            // OffsetDateTime needs an explicit offset or Z. A local date-time string without one
            // throws here, and the whole event is then dropped.
            return OffsetDateTime.parse(map.getString(key)).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the id is compared, matching hashCode, so two copies of an event with different
        // titles or times are still equal.
        return Objects.equals(id, ((UpcomingEvent) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "UpcomingEvent{id='" + id + "', title='" + title + "', startDate=" + startDate
                + ", endDate=" + endDate + ", isLive=" + isLive + '}';
    }
}
